/*
 * loadPdf keeps the renderer open and fills pdfList with one bitmap per page. getPdfList returns
 * that same list. closePdf closes the renderer, recycles every bitmap and clears the list, so
 * bitmaps taken earlier must not be used afterwards. On an IOException, the pages rendered before
 * it stay in the list.
 */
package cc.fenlabex.printservice.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders every page of a PDF file to a bitmap on white, at the display's density.
 */
public class Pdf {

    private PdfRenderer renderer;
    private final List<Bitmap> pdfList = new ArrayList<>();

    public void loadPdf(Context context, File file) {
        float density = context.getResources().getDisplayMetrics().density;
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Page sizes are in points (1/72 inch), so a 595-point-wide page at density 2
                // becomes 1190 pixels.
                Bitmap bitmap = Bitmap.createBitmap((int) (page.getWidth() * density),
                        (int) (page.getHeight() * density), Bitmap.Config.ARGB_8888);
                // render does not paint a background, so the bitmap is filled white first.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next one opens.
                page.close();
                pdfList.add(bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<Bitmap> getPdfList() {
        return pdfList;
    }

    public void closePdf() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        for (Bitmap bitmap : pdfList) {
            bitmap.recycle();
        }
        pdfList.clear();
    }
}
