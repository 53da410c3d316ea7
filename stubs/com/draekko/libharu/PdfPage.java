/*
 * Stand-in for libharu's page (com.draekko.libharu.PdfPage), which no package registry serves:
 * the paper sizes the app names, in points, on a PDFBox page.
 */
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PdfPage {
    public enum PageSize {
        A4(595.276f, 841.89f), A5(419.528f, 595.276f), B4(708.661f, 1000.63f), B5(498.898f, 708.661f),
        LETTER(612, 792), LEGAL(612, 1008), LEDGER(1224, 792), TABLIOD(792, 1224), EXECUTIVE(522, 756),
        ANSI_C(1224, 1584), ANSI_D(1584, 2448), ANSI_E(2448, 3168), BUSINESS_CARD(252, 144);

        final float width;
        final float height;

        PageSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum PageDirection { PORTRAIT, LANDSCAPE }

    final PDPage page;

    PdfPage(PDPage page) {
        this.page = page;
    }

    /**
     * Portrait keeps the size as listed (Ledger and Business Card are wider than tall, as in the
     * app's paper-size table); landscape swaps width and height.
     */
    public void setSize(PageSize size, PageDirection direction) {
        if (direction == PageDirection.LANDSCAPE) {
            page.setMediaBox(new PDRectangle(size.height, size.width));
        } else {
            page.setMediaBox(new PDRectangle(size.width, size.height));
        }
    }

    public float getWidth() {
        return page.getMediaBox().getWidth();
    }

    public float getHeight() {
        return page.getMediaBox().getHeight();
    }
}
