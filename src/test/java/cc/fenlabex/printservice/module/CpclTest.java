/*
 * Pins the exact bytes that CpclCommand and CpclHelper produce. Each command is a CPCL text line
 * ending in CR LF and encoded in GBK, and graphics are a header followed by packed black-and-white
 * rows. Links with the printserver: scheme map onto these commands, with defaults filling in
 * missing values.
 */
package cc.fenlabex.printservice.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import cc.fenlabex.library.command.CpclCommand;
import cc.fenlabex.library.command.CpclCommand.ALIGNMENT;
import cc.fenlabex.library.command.CpclCommand.BARCODERATIO;
import cc.fenlabex.library.command.CpclCommand.BARCODETYPE;
import cc.fenlabex.library.command.CpclCommand.COMMAND;
import cc.fenlabex.library.command.CpclCommand.MODE;
import cc.fenlabex.library.command.CpclCommand.QRCODE_LEVEL;
import cc.fenlabex.library.command.CpclCommand.TEXT_FONT;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CpclTest {

    private static final Charset GBK = Charset.forName("GBK");

    private static byte[] bytes(Vector<Byte> command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each Byte is unboxed and written as one byte, keeping the command's order.
        command.forEach(out::write);
        return out.toByteArray();
    }

    private static String link(String url) {
        return new String(bytes(new CpclHelper(url).getCommand()), GBK);
    }

    @Test
    public void commandsAreCpclLinesInGbk() {
        CpclCommand cpcl = new CpclCommand();
        cpcl.addInitializePrinter(10, 300, 2);
        cpcl.addText270(TEXT_FONT.FONT_55, 0, 1, 2, "中文");
        cpcl.addBarcode(COMMAND.VBARCODE, BARCODETYPE.EAN_13, 2, BARCODERATIO.TpointZ2, 40, 3, 4, "1234567890128");
        cpcl.addVBQrcode(QRCODE_LEVEL.H, MODE.M, 5, 6, 2, 8, "https://x");
        cpcl.addJustification(ALIGNMENT.RIGHT);
        cpcl.addSetbold(CpclCommand.BOLD.ON);
        // The expected text shows the init form "! offset 200 200 height copies" and the QR form,
        // where level H and mode M become the letters before the comma of the data line.
        assertArrayEquals(("! 10 200 200 300 2\r\nTEXT270 55 0 1 2 中文\r\nVBARCODE EAN13 2 20 40 3 4 1234567890128\r\n"
                + "VB QR 5 6 M 2 U 8\r\nHM,https://x\r\nENDQR\r\nRIGHT\r\nSETBOLD 1\r\n").getBytes(GBK), bytes(cpcl.getCommand()));
    }

    @Test
    public void graphicsAreTheScaledBitmapInDots() {
        Bitmap bitmap = Bitmap.createBitmap(32, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        CpclCommand cpcl = new CpclCommand();
        // The 32 x 8 bitmap is scaled to 16 dots wide, so it becomes 8 x 16 / 32 = 4 rows of 2
        // bytes. Each byte packs 8 dots, so the black left half gives 0xff and the white right
        // half gives 0 in every row.
        cpcl.addCGraphics(3, 4, 16, 128, bitmap);
        byte[] row = {(byte) 0xff, 0};
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.writeBytes("CG 2 4 3 4 ".getBytes(GBK));
        for (int y = 0; y < 4; y++) {
            expected.writeBytes(row);
        }
        expected.writeBytes("\r\n".getBytes(GBK));
        assertArrayEquals(expected.toByteArray(), bytes(cpcl.getCommand()));

        // brightness lifts the black half above the middle grey: all white
        cpcl = new CpclCommand();
        cpcl.addCGraphics(0, 0, 16, 1f, 200, bitmap);
        byte[] white = new byte[8];
        byte[] got = bytes(cpcl.getCommand());
        // Only the image bytes are compared: slicing off the header text and the trailing CR LF
        // leaves 2 x 4 = 8 bytes, and all of them must be zero.
        assertArrayEquals(white, java.util.Arrays.copyOfRange(got, "CG 2 4 0 0 ".length(), got.length - 2));
    }

    @Test
    public void linksFollowTheHelperRules() {
        // These show the defaults of offset 0, height 400 and copies 1; only the first link, which
        // gives all three values, prints its own height.
        assertEquals("! 5 200 200 300 2\r\n", link("printserver:init?height=300&offset=5&copies=2"));
        assertEquals("! 0 200 200 400 3\r\n", link("printserver:init?copies=3"));
        assertEquals("! 0 200 200 400 1\r\n", link("printserver:init?height=300"));
        // The orizontal parameter, as spelled, selects VBARCODE; the output fields are type,
        // width, ratio, height, x, y and value, with type 128 and ratio 2 as the defaults.
        assertEquals("VBARCODE 128 1 2 30 2 3 99\r\n",
                link("printserver:barcode?orizontal=Vertical&width=1&height=30&x=2&y=3&value=99"));
        assertEquals("SETBOLD 0\r\n", link("printserver:setblod?"));
        assertEquals("PAGE-WIDTH 576\r\n", link("printserver:page-width?value=wide"));
        // Values are URL-decoded, so + becomes a space and %26 becomes an ampersand.
        assertEquals("TEXT90 1 1 0 0 a b&c\r\n", link("printserver:text90?value=a+b%26c"));
        // A bare QR link places the code at x 0 and y 0, uses 2 and 6 for the M and U fields, and
        // sets level L with mode A.
        assertEquals("B QR 0 0 M 2 U 6\r\nLA,q\r\nENDQR\r\n", link("printserver:qrcode?value=q"));
        // A hex link sends its value as raw bytes; an odd digit count or a non-hex digit gives an
        // empty command.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, bytes(new CpclHelper("printserver:hex?value=0AFF").getCommand()));
        assertEquals("", link("printserver:hex?value=0AF"));
        assertEquals("", link("printserver:hex?value=0G"));
    }
}
