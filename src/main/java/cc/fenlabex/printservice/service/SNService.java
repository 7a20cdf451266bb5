/*
 * Runs as an Android started service that turns each start intent into printer output over a
 * Bluetooth connection. onStartCommand picks one of three paths from the intent's data. A
 * non-printserver URI is treated as a PDF, copied into the cache and rendered to ESC raster
 * images. A printserver link without the cpcl prefix is handed whole to CpclHelper, and a
 * printserver:cpcl link carries base64 JSON that is mapped tag by tag onto a CpclCommand. Each
 * printing path ends in connect, which reuses or opens the shared DeviceConnFactoryManager
 * connection and then runs a callback that sends the built bytes; onDestroy closes that same
 * connection.
 */
package cc.fenlabex.printservice.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import cc.fenlabex.library.command.CpclCommand;
import cc.fenlabex.library.command.EscCommand;
import cc.fenlabex.printservice.callback.Callback;
import cc.fenlabex.printservice.module.CpclHelper;
import cc.fenlabex.printservice.module.JSPrintModel;
import cc.fenlabex.printservice.tool.AppExecutors;
import cc.fenlabex.printservice.tool.DeviceConnFactoryManager;
import cc.fenlabex.printservice.tool.GpUtils;
import cc.fenlabex.printservice.tool.Pdf;
import cc.fenlabex.printservice.tool.SPUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PrintService
 *
 */
public class SNService extends Service {
    private final static String TAG = "SNService";
    /**
     * Connection singleton last fetched by connect; it stays null until the first connect call,
     * and is read by the PDF send callback and by onDestroy.
     */
    private DeviceConnFactoryManager deviceConnFactoryManager;
    /**
     * Created in onCreate; pdf hands its copy-and-render work to this object's network IO
     * executor.
     */
    private AppExecutors executors;
    private ReentrantLock reentrantLock = new ReentrantLock();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        executors = new AppExecutors();
    }

    private void parsingInstruction(String instruction) {
    }

    /**
     * Returns START_STICKY on every path, including the early returns, so the system may recreate
     * the service after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");
        // a sticky restart after the service was killed delivers no intent
        if (intent == null) {
            return Service.START_STICKY;
        }
        Log.i(TAG, "intent - " + intent.toString());
        Log.d(TAG, "intent data - " + intent.getData());

        /**
         *  log extras
         */
        Log.d(TAG, "font - " + intent.getIntExtra("font", 0));
        Log.d(TAG, "x - " + intent.getIntExtra("x", 0));
        Log.d(TAG, "y - " + intent.getIntExtra("y", 0));

        // The branches are tried in order, so any data URI whose scheme is not printserver goes to
        // pdf; an intent with no data matches no branch and prints nothing.
        if (intent.getData() != null && !"printserver".equals(intent.getScheme())) {
            // a content: or file: PDF
            pdf(intent);
        } else if (intent.getData() != null && !intent.getDataString().startsWith("printserver:cpcl?")) {
            // The send happens inside parsing, so it is wrapped in connect and runs only once a
            // connection is confirmed or being opened.
            connect(() -> parsing(intent, intent.getDataString()));
        } else if (intent.getData() != null) {
            try {
                Gson gson = new Gson();
                // Only this exact prefix is removed; everything after it, including any further
                // query text, is treated as base64.
                String base64Str = intent.getData().toString().replace("printserver:cpcl?content=", "");

                if (base64Str != null && !base64Str.isEmpty()) {
                    Log.i(TAG, "value - " + base64Str);

                    // Malformed base64 can make decode throw IllegalArgumentException, which the
                    // catch below turns into a printed stack trace and no output.
                    byte[] bytes = Base64.decode(base64Str, Base64.DEFAULT);
                    // The decoded bytes are read as UTF-8 so that non-ASCII label text survives
                    // into the JSON values.
                    String content = new String(bytes, "utf-8");

                    Log.i(TAG, "content - " + content);

                    // The JSON must be an array of objects; each object becomes one JSPrintModel
                    // whose tag selects the command added below.
                    List<JSPrintModel> items = gson.fromJson(content, new TypeToken<List<JSPrintModel>>() {}.getType());
                    // Base64 skips characters it can't read, so bad base64 can leave no JSON at all
                    if (items == null) {
                        return Service.START_STICKY;
                    }
                    // Commands accumulate in this one builder in the array's order, so the JSON
                    // order is the order the printer receives them; nothing is sent until the loop
                    // ends.
                    CpclCommand cpcl = new CpclCommand();

                    for (JSPrintModel item : items) {
                        // Tags are matched case-sensitively, and an unknown tag is skipped without
                        // error.
                        if (item.getTag().equals("INIT")) {
                            cpcl.addInitializePrinter(item.getOffset(), item.getHeight(), item.getCopies());
                        } else if (item.getTag().equals("TEXT")) {
                            Log.i(TAG, "font - " + item.getFont());
                            // The four TEXT tags share getFont for the font number and pass 1 as
                            // the second argument; only the add method called differs between
                            // them.
                            cpcl.addText(getFont(item.getFont()), 1, item.getX(), item.getY(), item.getValue());
                        } else if (item.getTag().equals("TEXT90")) {
                            cpcl.addText90(getFont(item.getFont()), 1, item.getX(), item.getY(), item.getValue());
                        } else if (item.getTag().equals("TEXT180")) {
                            cpcl.addText180(getFont(item.getFont()), 1, item.getX(), item.getY(), item.getValue());
                        } else if (item.getTag().equals("TEXT270")) {
                            cpcl.addText270(getFont(item.getFont()), 1, item.getX(), item.getY(), item.getValue());
                        } else if (item.getTag().equals("COUNT")) {
                            cpcl.addCount(item.getValue());
                        } else if (item.getTag().equals("SETMAG")) {
                            cpcl.addSetmag(item.getW(), item.getH());
                        } else if (item.getTag().equals("BARCODE")) {
                            // BARCODE and VBARCODE differ only in the COMMAND constant. Type and
                            // ratio strings go through getBarcodeType and getBarcodeRatio, so a
                            // lower-case type such as "ean13" falls back to CODE128.
                            cpcl.addBarcode(CpclCommand.COMMAND.BARCODE, getBarcodeType(item.getType()), item.getWidth(),
                                    getBarcodeRatio(item.getRatio()), item.getHeight(), item.getX(), item.getY(), item.getValue());
                        } else if (item.getTag().equals("VBARCODE")) {
                            cpcl.addBarcode(CpclCommand.COMMAND.VBARCODE, getBarcodeType(item.getType()), item.getWidth(),
                                    getBarcodeRatio(item.getRatio()), item.getHeight(), item.getX(), item.getY(), item.getValue());
                        } else if (item.getTag().equals("BARCODE-TEXT")) {
                            // Unlike the text tags, this passes the font number raw, without going
                            // through getFont.
                            cpcl.addBarcodeText(item.getFont(), item.getOffset());
                        } else if (item.getTag().equals("QRCODE")) {
                            // Level and mode strings are mapped by getLevel and getMode; unknown
                            // values become L and A.
                            cpcl.addBQrcode(getLevel(item.getLevel()), getMode(item.getMode()), item.getX(),
                                    item.getY(), item.getM(), item.getU(), item.getValue());
                        } else if (item.getTag().equals("VBQRCODE")) {
                            // vBqrcode
                            cpcl.addVBQrcode(getLevel(item.getLevel()), getMode(item.getMode()), item.getX(),
                                    item.getY(), item.getM(), item.getU(), item.getValue());
                        } else if (item.getTag().equals("BITMAP")) {
                            String src = item.getValue();
                            if (src != null && !src.isEmpty()) {
                                String[] array = src.split(",");
                                Bitmap bitmap;
                                // A value with exactly one comma, such as header,payload, keeps
                                // only the part after the comma. A value with no comma or with
                                // more than one comma is passed whole to stringToBitmap.
                                if (array.length == 2) {
                                    bitmap = GpUtils.stringToBitmap(array[1]);
                                } else {
                                    bitmap = GpUtils.stringToBitmap(src);
                                }
                                cpcl.addCGraphics(item.getX(), item.getY(), item.getWidth(), item.getThreshold(), bitmap);
                            }
                        } else if (item.getTag().equals("BITMAP-METHOD")) {
                            String src = item.getValue();
                            if (src != null && !src.isEmpty()) {
                                // addCGraphics with method
                                Bitmap bitmap = GpUtils.stringToBitmap(item.getValue());
                                cpcl.addCGraphics(item.getX(), item.getY(), item.getWidth(), item.getContrastRatio(),
                                        item.getBrightness(), bitmap);
                            }
                        } else if (item.getTag().equals("BOX")) {
                            // xEnd, yEnd
                            cpcl.addBox(item.getX(), item.getY(), item.getxEnd(), item.getyEnd(), item.getWidth());
                        } else if (item.getTag().equals("LINE")) {
                            // xEnd, yEnd
                            cpcl.addLine(item.getX(), item.getY(), item.getxEnd(), item.getyEnd(), item.getWidth());
                        } else if (item.getTag().equals("INVERSE-LINE")) {
                            // xEnd, yEnd
                            cpcl.addInverseLine(item.getX(), item.getY(), item.getxEnd(), item.getyEnd(), item.getWidth());
                        } else if (item.getTag().equals("JUSTIFICATION")) {
                            // The item's end value is passed through unchanged.
                            cpcl.addJustification(getAlignment(item.getAlign()), item.getEnd());
                        } else if (item.getTag().equals("BKT")) {
                            cpcl.addWatermarkText(getFont(item.getFont()), item.getSize(), item.getX(), item.getY(),
                                    item.getN(), item.getValue());
                        } else if (item.getTag().equals("PAGE-WIDTH")) {
                            cpcl.addPageWidth(item.getWidth());
                        } else if (item.getTag().equals("POPRINT")) {
                            cpcl.addPoPrint();
                        } else if (item.getTag().equals("PRINT")) {
                            cpcl.addPrint();
                        }
                    }

                    // The finished command is sent only from this callback, after connect has
                    // checked or opened the connection. The send goes through the singleton
                    // directly rather than through the field.
                    connect(new Callback() {
                        @Override
                        public void callback() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManager().sendDataImmediately(cpcl.getCommand());
                        }
                    });
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException | JsonParseException e) {
                // bad base64 or JSON in the link prints nothing
                e.printStackTrace();
            }
        }

        // 缓存中被杀死后重启
        return Service.START_STICKY;
    }

    /**
     * Matches the alignment name exactly and case-sensitively; LEFT and anything else, such as
     * "center", give LEFT.
     */
    private CpclCommand.ALIGNMENT getAlignment(String src) {
        switch (src) {
            case "CENTER":
                return CpclCommand.ALIGNMENT.CENTER;
            case "RIGHT":
                return CpclCommand.ALIGNMENT.RIGHT;
            case "LEFT":
            default:
                return CpclCommand.ALIGNMENT.LEFT;
        }
    }

    /**
     * Only the exact string "M" selects MODE.M; every other string, including "m", gives MODE.A.
     */
    private CpclCommand.MODE getMode(String src) {
        switch (src) {
            case "M":
                return CpclCommand.MODE.M;
            case "A":
            default:
                return CpclCommand.MODE.A;
        }
    }

    /**
     * Only the exact letters H, Q and M select those levels; L and any other string give L, so "h"
     * prints at level L.
     */
    private CpclCommand.QRCODE_LEVEL getLevel(String src) {
        switch (src) {
            case "H":
                return CpclCommand.QRCODE_LEVEL.H;
            case "Q":
                return CpclCommand.QRCODE_LEVEL.Q;
            case "M":
                return CpclCommand.QRCODE_LEVEL.M;
            case "L":
            default:
                return CpclCommand.QRCODE_LEVEL.L;
        }
    }

    /**
     * 条形码码制
     */
    private CpclCommand.BARCODETYPE getBarcodeType(String src) {
        // Seven names map to their own type; CODE128 and every unmatched name, for example
        // "EAN-13", give CODE128.
        switch (src) {
            case "UPCA":
                return CpclCommand.BARCODETYPE.UPC_A;
            case "UPCE":
                return CpclCommand.BARCODETYPE.UPC_E;
            case "EAN13":
                return CpclCommand.BARCODETYPE.EAN_13;
            case "EAN8":
                return CpclCommand.BARCODETYPE.EAN_8;
            case "CODE39":
                return CpclCommand.BARCODETYPE.CODE39;
            case "CODE93":
                return CpclCommand.BARCODETYPE.CODE93;
            case "CODABAR":
                return CpclCommand.BARCODETYPE.CODABAR;
            case "CODE128":
            default:
                return CpclCommand.BARCODETYPE.CODE128;
        }
    }

    /**
     * Ratio codes are compared as exact strings, so "1.0" or "01" do not match "1"; those values,
     * "0.5" and any other unmatched string all give OpointF.
     */
    private CpclCommand.BARCODERATIO getBarcodeRatio(String src) {
        switch (src) {
            case "1":
                return CpclCommand.BARCODERATIO.TpointZ1;
            case "2":
                return CpclCommand.BARCODERATIO.TpointF1;
            case "3":
                return CpclCommand.BARCODERATIO.ThpointZ1;
            case "4":
                return CpclCommand.BARCODERATIO.ThpointF;
            case "20":
                return CpclCommand.BARCODERATIO.TpointZ2;
            case "21":
                return CpclCommand.BARCODERATIO.TpointO;
            case "22":
                return CpclCommand.BARCODERATIO.TpointT;
            case "23":
                return CpclCommand.BARCODERATIO.TpointTh;
            case "24":
                return CpclCommand.BARCODERATIO.TpointFo;
            case "25":
                return CpclCommand.BARCODERATIO.TpointF2;
            case "26":
                return CpclCommand.BARCODERATIO.TpointS;
            case "27":
                return CpclCommand.BARCODERATIO.TpointSe;
            case "28":
                return CpclCommand.BARCODERATIO.TpointE;
            case "29":
                return CpclCommand.BARCODERATIO.TpointN;
            case "30":
                return CpclCommand.BARCODERATIO.ThpointZ2;
            case "0.5":
            default:
                return CpclCommand.BARCODERATIO.OpointF;
        }
    }

    /**
     * Listed numbers return directly. 0, gap values such as 6, and any other number fall through
     * the empty default and return FONT_0 after the switch.
     */
    private CpclCommand.TEXT_FONT getFont(int font) {
        switch (font) {
            case 1:
                return CpclCommand.TEXT_FONT.FONT_1;
            case 2:
                return CpclCommand.TEXT_FONT.FONT_2;
            case 3:
                return CpclCommand.TEXT_FONT.FONT_3;
            case 4:
                return CpclCommand.TEXT_FONT.FONT_4;
            case 5:
                return CpclCommand.TEXT_FONT.FONT_5;
            case 7:
                return CpclCommand.TEXT_FONT.FONT_7;
            case 8:
                return CpclCommand.TEXT_FONT.FONT_8;
            case 20:
                return CpclCommand.TEXT_FONT.FONT_20;
            case 24:
                return CpclCommand.TEXT_FONT.FONT_24;
            case 28:
                return CpclCommand.TEXT_FONT.FONT_28;
            case 55:
                return CpclCommand.TEXT_FONT.FONT_55;
            case 56:
                return CpclCommand.TEXT_FONT.FONT_56;
            case 57:
                return CpclCommand.TEXT_FONT.FONT_57;
            case 88:
                return CpclCommand.TEXT_FONT.FONT_88;
            case 89:
                return CpclCommand.TEXT_FONT.FONT_89;
            case 90:
                return CpclCommand.TEXT_FONT.FONT_90;
            case 91:
                return CpclCommand.TEXT_FONT.FONT_91;
            case 0:
            default:
        }
        return CpclCommand.TEXT_FONT.FONT_0;
    }

    /**
     * Runs inside connect's callback; CpclHelper builds its commands from the whole data string,
     * scheme included, and they are sent at once.
     */
    private void parsing(final Intent intent, String content) {
        CpclHelper cpclHelper = new CpclHelper(intent.getData().toString());

        DeviceConnFactoryManager.getDeviceConnFactoryManager().sendDataImmediately(cpclHelper.getCommand());
    }

    /**
     * Returning null means clients cannot bind, so the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind()");
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // The port is closed only if connect has run at least once and the connection reports
        // itself open; before any print the field is still null.
        if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()) {
            deviceConnFactoryManager.closePort();
        }
    }

    private void pdf(Intent intent) {

        if (intent.getData() == null)
            return;

        // Copying, rendering and the connect call all run on this executor thread, not on
        // onStartCommand's thread.
        executors.getNetworkIO().execute(new Runnable() {
            @Override
            public void run() {
                // The cache file is named after the last path segment of the data URI, so two
                // documents with the same file name share one cache entry.
                File file = new File(getApplication().getCacheDir(), new File(intent.getData().getPath()).getName());

                // An existing cache file is reused as it is; only a missing one is copied from the
                // content resolver.
                if (!file.exists()) {
                    try {
                        // EXTRA_STREAM takes precedence over the intent data when both are
                        // present.
                        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                        if (uri == null && intent.getData() != null) {
                            uri = intent.getData();
                        }

                        if (uri == null)
                            return;

                        InputStream inputStream = getContentResolver().openInputStream(uri);

                        FileOutputStream fileOutputStream = new FileOutputStream(file);

                        // Copies in 1024-byte chunks until read returns -1; an exception is only
                        // logged, and the code goes on to load the file below.
                        byte[] bytes = new byte[1024];

                        int len;
                        while ((len = inputStream.read(bytes)) != -1) {
                            fileOutputStream.write(bytes, 0, len);
                        }

                        inputStream.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                final Pdf pdf = new Pdf();

                // loadPdf fills the page bitmaps that the send callback later walks through
                // getPdfList.
                pdf.loadPdf(getApplication(), file);

                connect(new Callback() {
                    @Override
                    public void callback() {
                        // 打印图片指令

                        EscCommand esc = new EscCommand();
                        // 27, 64 is ESC @, the ESC/POS initialize command, sent first so that
                        // earlier settings do not carry into this job.
                        esc.addUserCommand(new byte[]{27, 64});

                        /**
                         * 80 mm -> 72mm -> 576 点
                         */

                        int printWidthPixel = (int) SPUtils.get(getApplication(), "receipt_width", 80) == 58 ? 48 : 72;

                        for (Bitmap bitmap : pdf.getPdfList()) {
                            // Each PDF page becomes one raster image in page order, dithered and
                            // filtered as it is scaled.
                            esc.addRasterBitImageWithMethod(bitmap, printWidthPixel * 8, EscCommand.METHOD_DITHER, EscCommand.SCALE_FILTER);
                        }
                        esc.addPrintAndFeedLines((byte) 3);

                        /**
                         * 打印
                         */

                        deviceConnFactoryManager.sendDataImmediately(esc.getCommand());

                        // 清除
                        esc.getCommand().clear();
                    }
                });
            }
        });
    }

    /**
     * Runs the callback on a working connection, opening one if needed; the callback either runs
     * right away on this thread or is handed to openPort.
     */
    private void connect(Callback callback) {
        Log.e(TAG, "connect()");

        deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManager();

        if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()) {
            Log.i(TAG, "已连接");

            try {
                // Writing zero bytes and calling available() probe the open streams. If either
                // call throws, the port is closed and connect starts again from the top, which
                // checks the state anew.
                deviceConnFactoryManager.getIo().getOutputStream().write(new byte[0]);
                deviceConnFactoryManager.getIo().getInputStream().available();
                callback.callback();
            } catch (Exception e) {
                deviceConnFactoryManager.closePort();
                connect(callback);
            }
        } else {
            Log.i(TAG, "未连接");
            // Configures the singleton for Bluetooth with the name and MAC saved in preferences,
            // using empty strings when none are saved, then passes the callback to openPort.
            deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManager()
                    .setContext(this)
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    .setName((String) SPUtils.get(this, "bluetooth_name", ""))
                    .setMacAddress((String) SPUtils.get(this, "bluetooth_mac", ""));
            deviceConnFactoryManager.openPort(callback);
        }
    }
}
