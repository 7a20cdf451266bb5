/*
 * Drives SNService the way a link or a shared file reaches it. open() creates the activity for an
 * intent, takes the service start that activity requested and runs it by hand. CPCL links, either
 * as Base64 JSON or as single commands, must print their full GBK text at once. A PDF is rendered
 * to ESC/POS by background work, which the test waits for.
 */
package cc.fenlabex.printservice.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import cc.fenlabex.printservice.Printer;
import cc.fenlabex.printservice.tool.SPUtils;
import cc.fenlabex.printservice.ui.PrintActivity;
import cc.fenlabex.printservice.ui.pdf.PDFActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SNServiceTest {

    @After
    public void disconnect() {
        Printer.disconnect();
    }

    /** Opens activity with intent, then runs the SNService start it asks for. */
    private static void open(Class<? extends Activity> activity, Intent intent) {
        // Clearing first makes the next started service the one this activity asked for, not one
        // left over from app startup or an earlier open().
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildActivity(activity, intent).create();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand calls onStartCommand directly, so for CPCL links the bytes are already in
        // the buffer when open() returns.
        Robolectric.buildService(SNService.class, started).create().startCommand(0, 1);
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void cpclJsonLinkPrintsEveryItem() throws Exception {
        ByteArrayOutputStream printer = Printer.saved("P1");
        String json = "[{\"tag\":\"INIT\",\"offset\":0,\"height\":400,\"copies\":1},"
                + "{\"tag\":\"TEXT\",\"font\":24,\"x\":10,\"y\":20,\"value\":\"Hello\"},"
                + "{\"tag\":\"BARCODE\",\"type\":\"CODE128\",\"width\":1,\"ratio\":\"1\",\"height\":50,\"x\":10,\"y\":80,\"value\":\"12345\"},"
                + "{\"tag\":\"QRCODE\",\"level\":\"M\",\"mode\":\"A\",\"x\":5,\"y\":6,\"m\":2,\"u\":6,\"value\":\"QR\"},"
                + "{\"tag\":\"BOX\",\"x\":1,\"y\":2,\"xEnd\":100,\"yEnd\":50,\"width\":2},"
                + "{\"tag\":\"JUSTIFICATION\",\"align\":\"CENTER\",\"end\":300},"
                + "{\"tag\":\"BKT\",\"font\":55,\"size\":0,\"x\":1,\"y\":2,\"n\":3,\"value\":\"W\"},"
                + "{\"tag\":\"SETMAG\",\"w\":2,\"h\":3},{\"tag\":\"PRINT\"}]";
        open(PrintActivity.class, view("printserver:cpcl?content=" + Base64.encodeToString(json.getBytes(UTF_8), Base64.NO_WRAP)));
        // a sticky restart without an intent, and links of bad base64 or JSON, print nothing
        Robolectric.buildService(SNService.class).create().get().onStartCommand(null, 0, 2);
        open(PrintActivity.class, view("printserver:cpcl?content=%%%"));
        open(PrintActivity.class, view("printserver:cpcl?content=" + Base64.encodeToString("[{".getBytes(UTF_8), Base64.NO_WRAP)));
        // Only the first link's output appears, item by item in JSON order. INIT with offset 0,
        // height 400 and copies 1 becomes the "!" line, and QRCODE with level M and mode A becomes
        // the MA data line.
        assertEquals("! 0 200 200 400 1\r\nTEXT 24 1 10 20 Hello\r\nBARCODE 128 1 1 50 10 80 12345\r\n"
                + "B QR 5 6 M 2 U 6\r\nMA,QR\r\nENDQR\r\nBOX 1 2 100 50 2\r\nCENTER 300\r\nBKT 55 0 1 2 3 W\r\n"
                + "SETMAG 2 3\r\nPRINT\r\n", printer.toString("GBK"));
    }

    @Test
    public void oneCommandLinksPrintThatCommand() throws Exception {
        ByteArrayOutputStream printer = Printer.saved("P1");
        open(PrintActivity.class, view("printserver:text?font=FONT_24&x=10&y=20&value=Hello"));
        assertEquals("TEXT 24 1 10 20 Hello\r\n", printer.toString("GBK"));

        // A fresh buffer makes each assertion see only the next link's bytes, while the saved
        // printer stays in the preferences.
        printer = Printer.bytes();
        open(PrintActivity.class, view("printserver:text?x=10&y=20&value=Hi"));
        // Without a font, the TEXT line uses font 1.
        assertEquals("TEXT 1 1 10 20 Hi\r\n", printer.toString("GBK"));

        printer = Printer.bytes();
        open(PrintActivity.class, view("printserver:text?font=NOPE&value=Hi"));
        open(PrintActivity.class, view("printserver:print"));
        // An unknown font name sends nothing, so only the later print link's output shows.
        assertEquals("PRINT\r\n", printer.toString("GBK"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfOpenedWithTheAppPrintsEveryPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream printer = Printer.saved("P1");
        // A 58 mm receipt is 48 bytes (384 dots) wide, so the 200 x 300 pt pages scale to 384 x
        // 300 / 200 = 576 dots high.
        SPUtils.put(app, "receipt_width", 58);
        Uri pdf = Uri.fromFile(Printer.pdf(new File(app.getFilesDir(), "two.pdf")));
        open(PDFActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf"));
        // The output ends with the 3-byte feed, so the test waits until an ESC byte stands third
        // from the end; requiring a size above 3 keeps that index in range.
        Printer.await(() -> printer.size() > 3 && printer.toByteArray()[printer.size() - 3] == 0x1b);
        // One init starts the job, then both pages follow as rasters with black dots from their
        // bars, and a single feed ends it.
        assertEquals(List.of("init", "raster 48x576 ink", "raster 48x576 ink", "feed 3"), Printer.escCommands(printer.toByteArray()));

        shadowOf(app).clearStartedServices();
        // A shared PDF arrives as EXTRA_STREAM and must be forwarded as the data of the service
        // start; the service itself isn't run here.
        Robolectric.buildActivity(PDFActivity.class, new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, pdf)).create();
        assertEquals(pdf, shadowOf(app).getNextStartedService().getData());
    }
}
