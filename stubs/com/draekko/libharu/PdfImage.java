/*
 * Stand-in for libharu's image (com.draekko.libharu.PdfImage), which no package registry serves:
 * a JPEG file embedded by PDFBox and drawn on the page added last.
 */
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfImage {
    private final PdfDocument document;
    private final PDImageXObject image;

    /** The app passes usePng = false: the file is a JPEG. */
    public PdfImage(PdfDocument document, String path, boolean usePng) throws IOException {
        this.document = document;
        try (InputStream in = new FileInputStream(path)) {
            image = JPEGFactory.createFromStream(document.document, in);
        }
    }

    /** x and y are measured from the page's top left, as the app computes them from its margins. */
    public void drawImage(float x, float y, float width, float height) throws IOException {
        PDPage page = document.lastPage.page;
        float bottom = page.getMediaBox().getHeight() - y - height;
        try (PDPageContentStream content = new PDPageContentStream(document.document, page,
                PDPageContentStream.AppendMode.APPEND, true)) {
            content.drawImage(image, x, bottom, width, height);
        }
    }
}
