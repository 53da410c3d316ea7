/*
 * Exercises the PDF, JPG and TXT export tasks end to end under Robolectric. Each test builds its
 * own document through the persistence service, adding each page as a camera capture and then
 * storing a bitmap as that page's final image. It wraps the document's stored pages in a share
 * object and runs one generate task on the immediate scheduler into a new share folder. It then
 * idles the main looper so callbacks delivered there run, and checks the files: PDFs are loaded
 * with PDFBox and their image placement read back through a stream engine, and TXT contents are
 * compared with the stored OCR text.
 */
package com.elvotia.app;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.task.io.PSJPGGenerateTask;
import com.elvotia.app.task.io.PSPDFGenerateTask;
import com.elvotia.app.task.io.PSTXTGenerateTask;
import com.elvotia.app.task.ocr.OCRTask;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.schedulers.Schedulers;

import static com.elvotia.app.Fixtures.cameraPage;
import static com.elvotia.app.Fixtures.idle;
import static com.elvotia.app.Fixtures.printedWords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final PSPersistenceService persistence = PSPersistenceService.sharedInstance();

    /**
     * Adds no members of its own; it lets the inherited succeeded and error fields record an
     * OCRTask's listener callbacks.
     */
    static class OcrOutcome extends Fixtures.Outcome implements OCRTask.OCRTaskListenner {
    }

    /** A document whose pages are processed as the filter screen saves them, one per result. */
    private PSDocument document(String title, Bitmap... results) throws Exception {
        PSDocument document = persistence.persistNewDocument(title, null);
        // For each bitmap, cameraPage first adds a page with its original photo, and
        // persistFinalImage then stores the bitmap as that page's result; a call with no bitmaps
        // gives an empty document.
        for (Bitmap result : results) {
            persistence.persistFinalImage(result, cameraPage(document));
        }
        return document;
    }

    /** The share object as DocumentActivity.createShareObject builds it for a whole document. */
    private PSShareObject share(PSDocument document, PSGlobal.PSShareFileSize size) throws PSException {
        PSShareDocumentBean bean = new PSShareDocumentBean();
        bean.document = document;
        // Pages are read back from the database, so their order and stored fields, such as ocr,
        // are the persisted ones and not the in-memory objects.
        bean.pageList = DBService.sharedInstance().selectAllPageInDocument(document.documentID);
        PSShareObject shareObject = new PSShareObject();
        shareObject.shareDocumentBeanList = new ArrayList<>(Collections.singletonList(bean));
        shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeIntent;
        shareObject.shareFileSize = size;
        return shareObject;
    }

    /** Runs a generate task into a fresh share folder, as doSharePDF/JPG/TXT do; returns its files. */
    private List<File> generate(PSShareObject shareObject, String type) throws PSException {
        // nanoTime keeps folder names apart when one test calls generate several times, as the
        // share-size loop does, so the file count checked below only sees this run's output.
        File folder = FileUtil.createTempShareFolder("" + System.nanoTime());
        List<File> files = new ArrayList<>();
        class Listener implements PSPDFGenerateTask.PSPDFGenerateTaskListenner, PSTXTGenerateTask.PSTXTGenerateTaskListenner,
                PSJPGGenerateTask.PSJPGGenerateTaskListenner {
            public void onSucceed(ArrayList fileList) {
                // Entries may be Uri or File: a Uri becomes a File through its path, and anything
                // else is cast to File.
                for (Object o : fileList) files.add(o instanceof Uri ? new File(((Uri) o).getPath()) : (File) o);
            }

            public void onFailed(PSException ex) {
                // Turns a reported failure into a test failure raised from inside the callback.
                throw new AssertionError(ex);
            }
        }
        // The immediate scheduler runs the task on the calling thread; idle() below then runs
        // whatever it posted to the main looper. A type other than these three strings starts no
        // task, and the list stays empty.
        if (type.equals("pdf")) new PSPDFGenerateTask(shareObject, folder, new Listener()).goWithScheduler(Schedulers.immediate());
        if (type.equals("jpg")) new PSJPGGenerateTask(shareObject, folder, new Listener()).goWithScheduler(Schedulers.immediate());
        if (type.equals("txt")) new PSTXTGenerateTask(shareObject, folder, new Listener()).goWithScheduler(Schedulers.immediate());
        idle();
        // The folder is new, so equal counts mean the listener reported exactly as many files as
        // were written.
        assertEquals(files.size(), folder.list().length);
        return files;
    }

    /** Where each image of a PDF page is drawn: x, y (from the bottom), width, height. */
    private static List<float[]> imageBoxes(PDPage page) throws IOException {
        List<float[]> boxes = new ArrayList<>();
        // Records one box per "Do" operator, which draws an XObject such as an image. For an image
        // drawn into the unit square, the current matrix's translation is its lower-left corner
        // and its scaling factors are its width and height in page units.
        PDFStreamEngine engine = new PDFStreamEngine() {
            @Override
            protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                if (operator.getName().equals("Do")) {
                    Matrix m = getGraphicsState().getCurrentTransformationMatrix();
                    boxes.add(new float[]{m.getTranslateX(), m.getTranslateY(), m.getScalingFactorX(), m.getScalingFactorY()});
                }
                // The base class handles the operator through a registered processor; "Do" has
                // none here, so drawn objects are recorded but not parsed.
                super.processOperator(operator, operands);
            }
        };
        // A bare PDFStreamEngine registers no operators; without cm, q and Q the transformation
        // matrix would stay the identity and every box would read 0, 0, 1, 1.
        engine.addOperator(new Concatenate(engine));
        engine.addOperator(new Save(engine));
        engine.addOperator(new Restore(engine));
        engine.processPage(page);
        return boxes;
    }

    @Test
    public void twoProcessedPagesExportToTwoLandscapeA4PagesWithTheImageInsideTheMargins() throws Exception {
        PSDocument document = document("pdf export", Fixtures.pagePhoto(300, 420), Fixtures.pagePhoto(420, 300));
        document.paperSizeID = 5;
        document.pageOrientation = PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape;
        // Every margin is different, so each assertion can tell its side apart: left 30 and right
        // 40 bound x, while bottom 60 and top 20 bound y, since PDF y grows upward.
        document.pageMarginTop = 20;
        document.pageMarginLeft = 30;
        document.pageMarginBottom = 60;
        document.pageMarginRight = 40;
        // Stores the changed layout, so the database copy agrees with the object the share bean
        // holds.
        DBService.sharedInstance().updatePSDocument(document);

        List<File> files = generate(share(document, PSGlobal.PSShareFileSize.kPSShareFileSizeActual), "pdf");
        assertEquals("pdf export.pdf", files.get(0).getName());
        try (PDDocument pdf = Loader.loadPDF(files.get(0))) {
            assertEquals(2, pdf.getNumberOfPages());
            for (PDPage page : pdf.getPages()) {
                PDRectangle box = page.getMediaBox();
                // Landscape swaps the sides: the width must match A4's height (about 842) and the
                // height A4's width (about 595), within half a unit.
                assertEquals(PDRectangle.A4.getHeight(), box.getWidth(), 0.5);
                assertEquals(PDRectangle.A4.getWidth(), box.getHeight(), 0.5);
                float[] image = imageBoxes(page).get(0);
                // x must lie within 30 .. width-40 (about 802), and y within 60 .. height-20
                // (about 575); 0.01 absorbs float rounding.
                assertTrue(image[0] >= 30 - 0.01 && image[0] + image[2] <= box.getWidth() - 40 + 0.01);
                assertTrue(image[1] >= 60 - 0.01 && image[1] + image[3] <= box.getHeight() - 20 + 0.01);
            }
            // The first page is taller than wide: it fills the height between the top and bottom margins.
            float[] first = imageBoxes(pdf.getPage(0)).get(0);
            // Traced with a 300 x 420 result: the space inside the margins is about 772 x 515, and
            // scaling to a height of 515 gives a width of about 368, which fits. The image is
            // therefore limited by height and its bottom edge sits on the 60 margin.
            assertEquals(60, first[1], 0.01);
        }
    }

    @Test
    public void eachShareSizeWritesASmallerPdfThanTheOneBefore() throws Exception {
        PSDocument document = document("pdf sizes", Fixtures.pagePhoto(600, 800));
        // Starting at Long.MAX_VALUE lets the first size pass. Each following size must then give
        // a strictly smaller file, so the enum's declaration order is the order being checked.
        long previous = Long.MAX_VALUE;
        for (PSGlobal.PSShareFileSize size : PSGlobal.PSShareFileSize.values()) {
            long length = generate(share(document, size), "pdf").get(0).length();
            assertTrue(size + " " + length + " < " + previous, length < previous);
            previous = length;
        }
    }

    @Test
    public void theJpgTaskWritesOneFilePerProcessedPageNamedByPageNumber() throws Exception {
        PSDocument document = document("jpg export", Fixtures.pagePhoto(300, 400), Fixtures.pagePhoto(300, 400));
        // This third page has an original but no stored result, so the JPG task must skip it.
        cameraPage(document); // not processed: no file
        List<String> names = new ArrayList<>();
        for (File file : generate(share(document, PSGlobal.PSShareFileSize.kPSShareFileSizeMedium), "jpg")) {
            names.add(file.getName());
        }
        // Names are the title, an underscore and the 1-based page number, in the order the
        // listener reported them.
        assertEquals(List.of("jpg export_1.jpg", "jpg export_2.jpg"), names);
    }

    @Test
    public void ocrStoresThePrintedWordsAndTheTxtTaskWritesThem() throws Exception {
        PSDocument document = document("ocr export", printedWords("HELLO WORLD", "PAPER SCANNER", "SMALL PRINT"));
        List<PSPage> pages = DBService.sharedInstance().selectAllPageInDocument(document.documentID);
        OcrOutcome outcome = new OcrOutcome();
        // OCR writes its text into these same PSPage objects; the database copy is checked
        // separately below.
        new OCRTask(pages, outcome).goWithScheduler(Schedulers.immediate());
        idle();
        assertNull(outcome.error);
        assertTrue(outcome.succeeded);
        // Lines may be separated by any whitespace, and trailing whitespace is allowed; the actual
        // text serves as the failure message.
        assertTrue(pages.get(0).ocr, pages.get(0).ocr.matches("(?s)HELLO WORLD\\s+PAPER SCANNER\\s+SMALL PRINT\\s*"));
        PSPage stored = DBService.sharedInstance().selectAllPageInDocument(document.documentID).get(0);
        assertEquals(pages.get(0).ocr, stored.ocr);

        List<File> files = generate(share(document, PSGlobal.PSShareFileSize.kPSShareFileSizeActual), "txt");
        // The TXT file holds the OCR text trimmed, read back as UTF-8.
        assertEquals(pages.get(0).ocr.trim(), FileUtils.readFileToString(files.get(0), "UTF-8"));
    }

    @Test
    public void pagesWithoutOcrTextGiveNoTxtFile() throws Exception {
        PSDocument document = document("no ocr", Fixtures.pagePhoto(300, 400));
        // A page with no OCR text yields no file at all, and generate has already checked that the
        // folder is empty too.
        assertTrue(generate(share(document, PSGlobal.PSShareFileSize.kPSShareFileSizeActual), "txt").isEmpty());
    }
}
