/*
 * Replaces PdfDocument under Robolectric. startPage hands out a canvas over a fresh bitmap of the
 * page size and records the page, and writeTo later serializes every recorded bitmap as a minimal
 * PDF. In that PDF, each page becomes three numbered objects: a page dictionary, a content stream
 * and a JPEG image. Object numbers come from the order of writes, and the offsets list that
 * assigns them also builds the cross-reference table. finishPage and close do nothing, so the
 * bitmaps stay alive as long as the instance does.
 */
package com.selvefen.glo3d.docscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * PdfDocument for tests (Robolectric has no native PDF writer): each page is drawn on a bitmap of the
 * page's size and written as one JPEG image per page of a plain PDF.
 */
@Implements(PdfDocument.class)
public class PdfPages {
    /**
     * Parallel lists: entry i of each belongs to the same page.
     */
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        infos.add(info);
        pages.add(page);
        // Page has no public constructor, so it is built by reflection. Whatever the caller draws
        // on this canvas lands in the recorded bitmap.
        Constructor<PdfDocument.Page> c = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        c.setAccessible(true);
        return c.newInstance(new Canvas(page), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return infos;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Numbering: 1 is the catalog and 2 the page tree; page i uses 3+3i for its dictionary,
        // 4+3i for its contents and 5+3i for its image. With two pages the kids are "3 0 R 6 0 R".
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        text(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            // The image is object 5+3i, and its content stream is the object just before it, image
            // - 1.
            int w = page.getWidth(), h = page.getHeight(), image = 5 + 3 * i;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /P "
                    + image + " 0 R >> >> /Contents " + (image - 1) + " 0 R >>");
            // The cm operator scales the unit image square to the full page. A 595 x 842 page
            // gives "q 595 0 0 842 0 0 cm /P Do Q".
            String draw = "q " + w + " 0 0 " + h + " 0 0 cm /P Do Q";
            // The character count equals the byte count here, because the stream is plain ASCII
            // written as ISO-8859-1.
            object(pdf, offsets, "<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // Written by hand rather than through object() because the body is binary JPEG. The
            // offset is still recorded first, so offsets.size() is this object's number.
            offsets.add(pdf.size());
            text(pdf, offsets.size() + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n");
            jpeg.writeTo(pdf);
            text(pdf, "\nendstream\nendobj\n");
        }
        int xref = pdf.size();
        // Entry 0 is the free head, followed by one entry per object. Every entry line, including
        // the formatted ones below, is exactly 20 bytes, as the xref layout requires.
        text(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) text(pdf, String.format("%010d 00000 n \n", offset));
        // startxref gives the byte offset at which the "xref" keyword was written.
        text(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    /**
     * The object number is the object's position in offsets after the add, so objects must be
     * written in the order the references in writeTo assume.
     */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        text(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void text(ByteArrayOutputStream pdf, String s) {
        // ISO-8859-1 maps each character to one byte, which keeps pdf.size() a true byte offset
        // for the xref table.
        pdf.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
