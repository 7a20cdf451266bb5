package cc.fenlabex.library.command;

import android.graphics.Bitmap;

/**
 * A bitmap as printer dots: scaled to a width at its own aspect, then packed a row at a time,
 * eight dots a byte, the leftmost dot in the high bit, 1 for black.
 */
class BitImage {

    final int widthBytes;
    final int height;
    final byte[] data;

    /**
     * A dot's grey (transparent counts as white) becomes grey * contrast + brightness; it is black
     * below threshold. With dither the error of each dot is spread to the next (Floyd-Steinberg).
     */
    BitImage(Bitmap bitmap, int width, boolean filter, float contrast, int brightness, int threshold, boolean dither) {
        height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        widthBytes = (width + 7) / 8;
        data = new byte[widthBytes * height];
        int[] pixels = new int[width * height];
        Bitmap.createScaledBitmap(bitmap, width, height, filter).getPixels(pixels, 0, width, 0, 0, width, height);
        float[] grey = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int alpha = p >>> 24;
            int g = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
            grey[i] = (g * alpha + 255 * (255 - alpha)) / 255f * contrast + brightness;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                boolean black = grey[i] < threshold;
                if (black) {
                    data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
                if (dither) {
                    float error = grey[i] - (black ? 0 : 255);
                    if (x + 1 < width) grey[i + 1] += error * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) grey[i + width - 1] += error * 3 / 16;
                        grey[i + width] += error * 5 / 16;
                        if (x + 1 < width) grey[i + width + 1] += error / 16;
                    }
                }
            }
        }
    }
}
