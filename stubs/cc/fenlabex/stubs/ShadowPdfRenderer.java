// Stand-in for the host's PDF renderer: android.graphics.pdf.PdfRenderer needs a native library that Robolectric lacks; this shadow renders with Apache PDFBox instead.
package cc.fenlabex.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Only what cc.fenlabex.printservice.tool.Pdf calls: open, page count, open page, close. Sizes are
 * in points, as the platform gives them.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ShadowPage shadow = Shadow.extract(page);
        shadow.renderer = new PDFRenderer(document);
        shadow.index = index;
        shadow.box = document.getPage(index).getCropBox();
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private PDFRenderer renderer;
        private int index;
        private PDRectangle box;

        @Implementation
        protected int getWidth() {
            return (int) box.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box.getHeight();
        }

        /**
         * Only the form Pdf uses: no clip and no transform, so the page fills the bitmap, drawn
         * over what the bitmap holds.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            // This stub does not check the bitmap config, while the platform's render throws
            // IllegalArgumentException unless the destination is ARGB_8888. destClip, transform
            // and renderMode are ignored here.
            int width = destination.getWidth();
            int height = destination.getHeight();
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(new java.awt.Color(0, 0, 0, 0));
            graphics.transform(AffineTransform.getScaleInstance(width / box.getWidth(), height / box.getHeight()));
            renderer.renderPageToGraphics(index, graphics, 1f);
            graphics.dispose();
            image.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        /**
         * Closing a page does nothing, and openPage never checks for an already open page, unlike
         * the platform, which throws IllegalStateException if a page is opened before the previous
         * one is closed.
         */
        @Implementation
        protected void close() {
        }
    }
}
