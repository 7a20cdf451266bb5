/*
 * Runs SNPrintService through the print framework. A discovery session must list the saved
 * Bluetooth printer with 58 mm and 80 mm media, and queued jobs become ESC/POS pages, one set for
 * each copy. job() builds a framework PrintJob whose client hands out a given PDF. The test waits
 * for an exact byte count before parsing the output.
 */
package cc.fenlabex.printservice.service.printservice;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import cc.fenlabex.printservice.Printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SNPrintServiceTest {

    @After
    public void disconnect() {
        Printer.disconnect();
    }

    /** A queued job of the print framework whose document is data. */
    private static PrintJob job(SNPrintService service, int copies, byte[] data) {
        PrintJobInfo jobInfo = new PrintJobInfo();
        jobInfo.setId(new PrintJobId());
        jobInfo.setState(PrintJobInfo.STATE_QUEUED);
        jobInfo.setCopies(copies);
        // The service gets the document through writePrintJobData, and this stub writes the given
        // bytes into the descriptor it is passed. It wraps any failure because the interface
        // method can't throw IOException.
        IPrintServiceClient client = new IPrintServiceClient.Default() {
            @Override
            public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId printJobId) {
                try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                    out.write(data);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        // PrintJob has no public constructor, so it is built by reflection with the service as its
        // context.
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(Context.class, service),
                ClassParameter.from(PrintJobInfo.class, jobInfo), ClassParameter.from(IPrintServiceClient.class, client));
    }

    @Test
    public void listsTheSavedPrinterAndPrintsEveryPageOfEachCopy() throws Exception {
        SNPrintService service = Robolectric.buildService(SNPrintService.class).create().get();
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        // nothing saved yet: no printer to list
        session.onStartPrinterDiscovery(new ArrayList<>());
        assertEquals(0, session.getPrinters().size());

        ByteArrayOutputStream printer = Printer.saved("P1");
        session.onStartPrinterDiscovery(new ArrayList<>());
        PrinterInfo info = session.getPrinters().get(0);
        assertEquals("P1", info.getName());
        assertEquals(Printer.MAC, info.getDescription());
        List<String> sizes = new ArrayList<>();
        for (PrintAttributes.MediaSize size : info.getCapabilities().getMediaSizes()) {
            sizes.add(size.getId());
        }
        // The sizes come in this order with 80 mm as the default, which is why the pages below are
        // 72 bytes wide.
        assertEquals(List.of("58mm", "80mm"), sizes);
        assertEquals("80mm", info.getCapabilities().getDefaults().getMediaSize().getId());

        byte[] pdf = Files.readAllBytes(Printer.pdf(new File(service.getCacheDir(), "job.pdf")).toPath());
        // a second job, with an empty document, is queued before the first one is loaded
        ReentrantLock busy = ReflectionHelpers.getField(service, "reentrantLock");
        // Holding the service's own lock keeps it from handling the first job until the second
        // job, whose document is empty, is also queued.
        busy.lock();
        service.onPrintJobQueued(job(service, 2, pdf));
        service.onPrintJobQueued(job(service, 1, new byte[0]));
        busy.unlock();

        // At 80 mm a page is 72 bytes (576 dots) wide and 576 x 300 / 200 = 864 dots high; each
        // page gets its own init, and no feed follows.
        List<String> page = List.of("init", "raster 72x864 ink");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            expected.addAll(page);
        }
        // Two copies of two pages make four pages of 2 + 8 + 62208 bytes, 248872 bytes in all; the
        // empty job adds nothing.
        Printer.await(() -> printer.size() == 4 * (2 + 8 + 72 * 864));
        assertEquals(expected, Printer.escCommands(printer.toByteArray()));
    }
}
