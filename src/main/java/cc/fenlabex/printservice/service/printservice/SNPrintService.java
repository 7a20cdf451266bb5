/*
 * An Android print service that turns each queued job into raster image commands for a Bluetooth
 * receipt printer. onPrintJobQueued copies the job's PDF into a file for that job and marks the
 * job complete. It then hands printing to the network executor, where a lock lets only one job's
 * run body execute at a time. That run loads the PDF into page bitmaps through Pdf and calls
 * connect. connect reuses the shared DeviceConnFactoryManager connection if a probe write
 * succeeds; otherwise it opens a Bluetooth port from the saved name and MAC and passes the print
 * callback to openPort.
 */
package cc.fenlabex.printservice.service.printservice;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import cc.fenlabex.library.command.EscCommand;
import cc.fenlabex.printservice.callback.Callback;
import cc.fenlabex.printservice.tool.AppExecutors;
import cc.fenlabex.printservice.tool.DeviceConnFactoryManager;
import cc.fenlabex.printservice.tool.Pdf;
import cc.fenlabex.printservice.tool.SPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class SNPrintService extends PrintService {
    private static final String TAG = "SNPrintService";

    /**
     * Set by connect and read by the print callback and by onDestroy; it stays null until the
     * first job connects.
     */
    private DeviceConnFactoryManager deviceConnFactoryManager;

    private AppExecutors appExecutors = new AppExecutors();

    /**
     * Shared by the executor tasks of every job on this service instance, so their bodies run one
     * after another.
     */
    private ReentrantLock reentrantLock = new ReentrantLock();

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        Log.d(TAG, "onCreatePrinterDiscoverySession()");
        // A new session is made for each discovery request; it gets the service so it can read
        // preferences and generate printer ids.
        return new SNPrinterDiscoverySession(this);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        printJob.cancel();
    }

    @Override
    protected void onPrintJobQueued(final PrintJob printJob) {
        Log.d(TAG, "onPrintJobQueued()");

        // 1. 获取打印任务
        final PrintJobInfo printJobInfo = printJob.getInfo();
        // 2. 获取PrintDocument
        final PrintDocument printDocument = printJob.getDocument();

        // 3. 告诉打印系统当前打印任务队列情况
        if (printJob.isQueued()) {
            // Moves the job from queued to started before its data is read; a job that isn't
            // queued is still copied.
            printJob.start();
        }

        // 4. 处理PDF数据，存储为pdfFile文件
        // One file per job, so a job queued before an earlier one has loaded can't replace its file.
        File outfile = new File(getFilesDir(), "docu" + printJob.getId().hashCode() + ".pdf");
        outfile.delete();
        FileInputStream inStream = new ParcelFileDescriptor.AutoCloseInputStream(printDocument.getData());
        byte[] buf = new byte[1024];
        try (FileOutputStream outStream = new FileOutputStream(outfile)) {
            int len;
            // read returns -1 at end of stream, and the loop also stops on a 0-byte read; a
            // 2500-byte document is copied as 1024, 1024 and 452 bytes.
            while ((len = inStream.read(buf)) > 0) {
                outStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            // A failed copy removes the partial file and fails the job, returning before anything
            // is handed to the executor.
            e.printStackTrace();
            outfile.delete();
            printJob.fail(e.getMessage());
            return;
        } finally {
            try {
                // Closing the AutoCloseInputStream also closes the ParcelFileDescriptor it wraps.
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 5. 告诉打印系统，文件处理完成
        printJob.complete();

        // 6. 执行打印
        appExecutors.getNetworkIO().execute(new Runnable() {
            @Override
            public void run() {
                reentrantLock.lock();
                try {
                    // Copies come from the job info captured on the queuing thread; for example, 2
                    // copies of a 3-page PDF send 6 images, with the pages in order within each
                    // copy.
                    int copies = printJobInfo.getCopies();
                    Pdf pdf = new Pdf();
                    pdf.loadPdf(getApplication(), outfile);
                    connect(() -> {
                        for (int i = 0; i < copies; i++) {
                            for (Bitmap bitmap : pdf.getPdfList()) {
                                EscCommand escCommand = new EscCommand();
                                escCommand.addUserCommand(new byte[]{0x1b, 0x40});
                                // The width is read from preferences for each page and defaults to
                                // 80; a stored 58 gives 384 dots, and any other value gives 576.
                                int width = (int) SPUtils.get(getApplication(), "receipt_width", 80);
                                escCommand.addRasterBitImageWithMethod(bitmap, width == 58 ? 384 : 576, EscCommand.METHOD_DITHER, EscCommand.SCALE_NEAREST);
                                deviceConnFactoryManager.sendDataImmediately(escCommand.getCommand());
                            }
                        }
                        // The PDF is closed only after every copy has been sent, inside the
                        // callback.
                        pdf.closePdf();
                    });
                } finally {
                    reentrantLock.unlock();
                    // Runs after the lock is released and deletes the job's file whether the run
                    // returned normally or threw.
                    outfile.delete();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes the port only if a connection was made and the manager still reports it as
        // connected.
        if (deviceConnFactoryManager!=null && deviceConnFactoryManager.getConnState()){
            deviceConnFactoryManager.closePort();
        }
        super.onDestroy();
    }

    /**
     * Runs the callback directly on a connection that passes the probe; otherwise it configures a
     * new Bluetooth connection and passes the callback to openPort.
     */
    private void connect(Callback callback) {
        deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManager();
        if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()) {
            try {
                // An empty write probes the existing connection; if it throws, the port is closed
                // and connect runs again, which reaches the opening branch once the manager no
                // longer reports a connection.
                deviceConnFactoryManager.sendDataImmediately(new byte[0]);
            }catch (Exception e){
                deviceConnFactoryManager.closePort();
                connect(callback);
                return;
            }
            // outside the try, so a failure while printing doesn't print everything again
            callback.callback();
        } else {
            // Connection settings come from preferences, as empty strings when nothing has been
            // saved.
            deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManager()
                    .setContext(this)
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    .setName((String) SPUtils.get(this, "bluetooth_name", ""))
                    .setMacAddress((String) SPUtils.get(this, "bluetooth_mac", ""));
            deviceConnFactoryManager.openPort(callback);
        }
    }
}
