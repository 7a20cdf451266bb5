/*
 * Collects a CPCL label as raw bytes in one Vector, in call order. Most add methods format a
 * single line ending in CR LF. A QR code takes three lines, and an image takes a CG line whose
 * binary dot rows sit between its header and the CR LF. Since nothing reorders the lines, the
 * caller adds the header first, then the content, then PRINT or POPRINT. getCommand hands out the
 * live vector, which is then sent as it stands.
 */
package cc.fenlabex.library.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Builds CPCL: one command a line, each ending in CR LF, text in GBK.
 */
public class CpclCommand {

    /**
     * The single charset used for every command line and every text or data value.
     */
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * Header height in dots used when only the copy count is given.
     */
    private static final int DEFAULT_HEIGHT = 400;

    /**
     * Boxed bytes, appended one by one. getCommand returns this very object, so later adds show up
     * in what a caller already holds.
     */
    private final Vector<Byte> command = new Vector<>();

    /**
     * Each value is the font number written into TEXT, TEXT90/180/270 and BKT lines; there is no
     * font 6.
     */
    public enum TEXT_FONT {
        FONT_0(0), FONT_1(1), FONT_2(2), FONT_3(3), FONT_4(4), FONT_5(5), FONT_7(7), FONT_8(8),
        FONT_20(20), FONT_24(24), FONT_28(28), FONT_55(55), FONT_56(56), FONT_57(57),
        FONT_88(88), FONT_89(89), FONT_90(90), FONT_91(91);

        private final int value;

        TEXT_FONT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ALIGNMENT {
        LEFT, CENTER, RIGHT
    }

    /**
     * Wide to narrow bar ratio: OpointF is 1.5:1, TpointZ1 2.0:1 ... ThpointF 3.5:1; codes 20 to
     * 30 are the CPCL ratio codes of the same number.
     */
    public enum BARCODERATIO {
        OpointF(0), TpointZ1(1), TpointF1(2), ThpointZ1(3), ThpointF(4), TpointZ2(20), TpointO(21),
        TpointT(22), TpointTh(23), TpointFo(24), TpointF2(25), TpointS(26), TpointSe(27), TpointE(28),
        TpointN(29), ThpointZ2(30);

        private final int value;

        BARCODERATIO(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BARCODETYPE {
        /**
         * The string is the token written into the BARCODE line, so CODE39 is written as "39" and
         * UPC_A as "UPCA".
         */
        UPC_A("UPCA"), UPC_E("UPCE"), EAN_13("EAN13"), EAN_8("EAN8"), CODE39("39"), CODE93("93"),
        CODABAR("CODABAR"), CODE128("128");

        private final String value;

        BARCODETYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum BOLD {
        OFF(0), ON(1);

        private final int value;

        BOLD(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The enum name is written as the first word of the barcode line, unchanged.
     */
    public enum COMMAND {
        BARCODE, VBARCODE
    }

    /**
     * Written straight after the QR level in the data line, for example M and A give "MA,".
     */
    public enum MODE {
        A, M
    }

    public enum QRCODE_LEVEL {
        L, M, Q, H
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    /**
     * Appends bytes with no terminator; used as is for the image payload.
     */
    public void addUserCommand(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /**
     * Every formatted command passes through here, so each gets CR LF before GBK encoding.
     */
    private void addCommandLine(String line) {
        addUserCommand((line + "\r\n").getBytes(GBK));
    }

    /**
     * The label header: ! offset 200 200 height copies.
     */
    public void addInitializePrinter(int offset, int height, int copies) {
        addCommandLine("! " + offset + " 200 200 " + height + " " + copies);
    }

    public void addInitializePrinter(int copies) {
        addInitializePrinter(0, DEFAULT_HEIGHT, copies);
    }

    /**
     * Writes "! 0 200 200 400 1": offset 0, default height 400, one copy.
     */
    public void addInitializePrinter() {
        addInitializePrinter(1);
    }

    public void addPageWidth(int width) {
        addCommandLine("PAGE-WIDTH " + width);
    }

    private void addText(String name, TEXT_FONT font, int size, int x, int y, String text) {
        // For example addText(FONT_4, 0, 30, 40, "Hi") writes "TEXT 4 0 30 40 Hi".
        addCommandLine(name + " " + font.getValue() + " " + size + " " + x + " " + y + " " + text);
    }

    public void addText(TEXT_FONT font, int size, int x, int y, String text) {
        addText("TEXT", font, size, x, y, text);
    }

    public void addText90(TEXT_FONT font, int size, int x, int y, String text) {
        addText("TEXT90", font, size, x, y, text);
    }

    public void addText180(TEXT_FONT font, int size, int x, int y, String text) {
        addText("TEXT180", font, size, x, y, text);
    }

    public void addText270(TEXT_FONT font, int size, int x, int y, String text) {
        addText("TEXT270", font, size, x, y, text);
    }

    /**
     * Background (watermark) text of grey level n.
     */
    public void addWatermarkText(TEXT_FONT font, int size, int x, int y, int n, String text) {
        // For example font FONT_4, size 0, x 10, y 20, n 50 and "A" give "BKT 4 0 10 20 50 A".
        addCommandLine("BKT " + font.getValue() + " " + size + " " + x + " " + y + " " + n + " " + text);
    }

    public void addCount(String count) {
        addCommandLine("COUNT " + count);
    }

    public void addSetmag(int w, int h) {
        addCommandLine("SETMAG " + w + " " + h);
    }

    public void addSetbold(BOLD bold) {
        addCommandLine("SETBOLD " + bold.getValue());
    }

    public void addBarcode(COMMAND command, BARCODETYPE type, int width, BARCODERATIO ratio, int height, int x, int y, String data) {
        // For example BARCODE, CODE128, width 1, OpointF, height 50, x 10, y 20, "123" give
        // "BARCODE 128 1 0 50 10 20 123".
        addCommandLine(command + " " + type.getValue() + " " + width + " " + ratio.getValue() + " " + height + " " + x + " " + y + " " + data);
    }

    /**
     * Prints the data under the following barcodes in font, offset dots below them.
     */
    public void addBarcodeText(int font, int offset) {
        // The middle field is always written as 0.
        addCommandLine("BARCODE-TEXT " + font + " 0 " + offset);
    }

    public void addBQrcode(QRCODE_LEVEL level, MODE mode, int x, int y, int m, int u, String data) {
        addQrcode("B", level, mode, x, y, m, u, data);
    }

    public void addVBQrcode(QRCODE_LEVEL level, MODE mode, int x, int y, int m, int u, String data) {
        addQrcode("VB", level, mode, x, y, m, u, data);
    }

    private void addQrcode(String name, QRCODE_LEVEL level, MODE mode, int x, int y, int m, int u, String data) {
        // For level M, mode A, x 10, y 20, m 2, u 6 and data "abc", this writes "B QR 10 20 M 2 U
        // 6", then "MA,abc", then "ENDQR".
        addCommandLine(name + " QR " + x + " " + y + " M " + m + " U " + u);
        addCommandLine(level.name() + mode.name() + "," + data);
        addCommandLine("ENDQR");
    }

    public void addBox(int x0, int y0, int x1, int y1, int width) {
        addCommandLine("BOX " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    public void addLine(int x0, int y0, int x1, int y1, int width) {
        addCommandLine("LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    public void addInverseLine(int x0, int y0, int x1, int y1, int width) {
        addCommandLine("INVERSE-LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    public void addJustification(ALIGNMENT alignment) {
        // Writes the bare name, such as "CENTER".
        addCommandLine(alignment.name());
    }

    public void addJustification(ALIGNMENT alignment, int end) {
        // String concatenation uses the enum name too, so CENTER with 300 writes "CENTER 300".
        addCommandLine(alignment + " " + end);
    }

    public void addPrint() {
        addCommandLine("PRINT");
    }

    public void addPoPrint() {
        addCommandLine("POPRINT");
    }

    /**
     * The bitmap scaled to width dots at its own aspect; a dot is black where its grey is below
     * threshold.
     */
    public void addCGraphics(int x, int y, int width, int threshold, Bitmap bitmap) {
        addCGraphics(x, y, width, 1f, 0, threshold, bitmap);
    }

    /**
     * Grey levels are first set to grey * contrast + brightness, then cut at the middle grey.
     */
    public void addCGraphics(int x, int y, int width, float contrast, int brightness, Bitmap bitmap) {
        addCGraphics(x, y, width, contrast, brightness, 128, bitmap);
    }

    private void addCGraphics(int x, int y, int width, float contrast, int brightness, int threshold, Bitmap bitmap) {
        // Scaling is filtered and never dithered, and transparent dots count as white.
        BitImage image = new BitImage(bitmap, width, true, contrast, brightness, threshold, false);
        // The width is given in bytes, not dots; for example 203 dots need (203+7)/8 = 26 bytes.
        // The binary rows may contain CR or LF bytes, so the printer has to take their length from
        // these counts.
        addUserCommand(("CG " + image.widthBytes + " " + image.height + " " + x + " " + y + " ").getBytes(GBK));
        addUserCommand(image.data);
        // The closing CR LF comes only after all widthBytes*height data bytes.
        addUserCommand("\r\n".getBytes(GBK));
    }
}
