/*
 * Stand-in for android.graphics.pdf.PdfDocument, whose native PDF writer Robolectric lacks. This
 * shadow gives each page a white bitmap of the page's size in points to draw on, and writeTo
 * writes the finished pages out as one PNG image, each page under the one before.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfPages {
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        pages.add(page);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {}

    @Implementation
    protected void writeTo(OutputStream output) throws IOException {
        int width = 1, height = 0;
        for (Bitmap page : pages) { width = Math.max(width, page.getWidth()); height += page.getHeight(); }
        Bitmap sheet = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        int top = 0;
        for (Bitmap page : pages) { canvas.drawBitmap(page, 0, top, null); top += page.getHeight(); }
        if (!sheet.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
    }

    @Implementation
    protected void close() { pages.clear(); }
}
