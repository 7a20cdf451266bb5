package cc.fenlabex.library.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Builds ESC/POS commands; text in GBK.
 */
public class EscCommand {

    private static final Charset GBK = Charset.forName("GBK");
    /** addRasterBitImageWithMethod: black where the grey is below the middle. */
    public static final int METHOD_THRESHOLD = 1;
    /** addRasterBitImageWithMethod: Floyd-Steinberg error diffusion, for photos and shades. */
    public static final int METHOD_DITHER = 2;
    /** addRasterBitImageWithMethod: nearest-neighbour scaling, for sharp text and lines. */
    public static final int SCALE_NEAREST = 1;
    /** addRasterBitImageWithMethod: filtered scaling. */
    public static final int SCALE_FILTER = 2;

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    public void addUserCommand(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    public void addText(String text) {
        addUserCommand(text.getBytes(GBK));
    }

    /**
     * ESC d n: prints the buffer and feeds n lines.
     */
    public void addPrintAndFeedLines(byte n) {
        addUserCommand(new byte[]{0x1b, 0x64, n});
    }

    /**
     * GS v 0: the bitmap scaled to width dots at its own aspect (scale: SCALE_NEAREST or
     * SCALE_FILTER), made black and white by method (METHOD_THRESHOLD or METHOD_DITHER).
     */
    public void addRasterBitImageWithMethod(Bitmap bitmap, int width, int method, int scale) {
        BitImage image = new BitImage(bitmap, width, scale == SCALE_FILTER, 1f, 0, 128, method == METHOD_DITHER);
        addUserCommand(new byte[]{0x1d, 0x76, 0x30, 0x00, (byte) image.widthBytes, (byte) (image.widthBytes >> 8),
                (byte) image.height, (byte) (image.height >> 8)});
        addUserCommand(image.data);
    }
}
