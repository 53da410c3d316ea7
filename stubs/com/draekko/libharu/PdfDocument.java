/*
 * Stand-in for the libharu PDF library's Android binding (com.draekko.libharu), which no package
 * registry serves. It has only the members the app calls and hands the work on to Apache PDFBox.
 */
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.io.IOException;

public class PdfDocument {
    public enum CompressionMode { COMP_ALL }

    final PDDocument document = new PDDocument();
    PdfPage lastPage;

    /** PDFBox compresses every stream it writes, which is what COMP_ALL asks for. */
    public void setCompressionMode(CompressionMode mode) {
    }

    public PdfPage addPage() {
        PDPage page = new PDPage();
        document.addPage(page);
        lastPage = new PdfPage(page);
        return lastPage;
    }

    public void saveToFile(String path) throws IOException {
        try {
            document.save(new File(path));
        } finally {
            document.close();
        }
    }
}
