/*
 * Writes a shared document out as a PDF of its page images or as a text file of its recognized
 * text, and sets up share intents for email apps. exportToPDF reads layout settings from the
 * document and its paper size row, may re-encode each page image through compressJPG at a quality
 * chosen by getImageCompressionLevel, and places each image inside the margins. The email helpers
 * copy the address and subject settings into an intent, but only for listed email packages or
 * SENDTO actions.
 */
package com.elvotia.app.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draekko.libharu.PdfDocument;
import com.draekko.libharu.PdfImage;
import com.draekko.libharu.PdfPage;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.bean.PSShareDocumentBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

public class ExportUtil {

    /**
     * Creates one PDF page per PSPage, all with the same size, orientation and margins. When
     * overwriteExistingFile is false, the name gets a numeric suffix until it is unused.
     */
    public static File exportToPDF(File dir, PSShareDocumentBean shareDocumentBean, PSGlobal.PSShareFileSize size, boolean overwriteExistingFile)
            throws PSException {
        String pdfFileName = shareDocumentBean.outputFileNameWithOutExtention + ".pdf";
        File pdfFilePath = new File(dir, pdfFileName);
        if (!overwriteExistingFile) {
            // Example: if "Scan.pdf" and "Scan_1.pdf" exist, the loop settles on "Scan_2.pdf".
            int namecount = 0;
            while (pdfFilePath.exists()) {
                pdfFileName = shareDocumentBean.outputFileNameWithOutExtention + "_" + (++namecount) + ".pdf";
                pdfFilePath = new File(dir, pdfFileName);
            }
        }
        PSDocument document = shareDocumentBean.document;
        List<PSPage> pageList = shareDocumentBean.pageList;

        int paperSizeID = shareDocumentBean.document.paperSizeID;

        // The paper size row is looked up by the document's id, and getSize maps it to a library
        // page size.
        PSPaperSize paperSize = DBService.sharedInstance().selectPSPaperSizeByID(paperSizeID);
        PdfDocument pdfDocument = new PdfDocument();
        pdfDocument.setCompressionMode(PdfDocument.CompressionMode.COMP_ALL);
        PdfPage.PageSize pdfPageSize = getSize(paperSize);
        PdfPage.PageDirection direction = PdfPage.PageDirection.PORTRAIT;
        if (document.pageOrientation == PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape) {
            direction = PdfPage.PageDirection.LANDSCAPE;
        }
        PSGlobal.PSDocumentPageContentMode pageContentMode = document.pageContentMode;
        float pageMarginLeft = document.pageMarginLeft;
        float pageMarginTop = document.pageMarginTop;
        float pageMarginBottom = document.pageMarginBottom;
        float pageMarginRight = document.pageMarginRight;

        try {
            PdfPage pdfPage;
            for (int i = 0; i < pageList.size(); i++) {
                PSPage page = pageList.get(i);
                pdfPage = pdfDocument.addPage();
                if (pdfDocument == null) {
                    throw new PSException("Failed to create PDF document");
                }
                pdfPage.setSize(pdfPageSize, direction);
                float pageWidth = pdfPage.getWidth();
                float pageHeight = pdfPage.getHeight();
                System.out.println("xxx:" + pageWidth + "," + pageHeight);
                String imagePath = page.absoluteResultImagePath().getAbsolutePath();
                // For any size other than Actual, the page image is re-encoded as JPEG at a lower
                // quality into a temp file, and that file is what gets embedded.
                if (size != PSGlobal.PSShareFileSize.kPSShareFileSizeActual) {
                    File temp = FileUtil.pathForTempCompressJPGFile();
                    compressJPG(page.absoluteResultImagePath(), temp, getImageCompressionLevel(size, page.jpgQuality));
                    imagePath = temp.getAbsolutePath();
                }
                // Without aspect fit, the image is stretched to fill the whole area inside the
                // margins.
                float originToDrawX = pageMarginLeft;
                float originToDrawY = pageMarginTop;
                float drawableSizeWidth = pageWidth - originToDrawX - pageMarginRight;
                float drawableSizeHeight = pageHeight - originToDrawY - pageMarginBottom;
                float sizeToDrawWidth = drawableSizeWidth;
                float sizeToDrawHeight = drawableSizeHeight;

                if (pageContentMode == PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit) {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // Only the image dimensions are read here; no pixel memory is allocated.
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, bmOptions);
                    int imageSizeWidth = bmOptions.outWidth;
                    int imageSizeHeight = bmOptions.outHeight;
                    float scaleX = drawableSizeWidth / imageSizeWidth;
                    float scaleY = drawableSizeHeight / imageSizeHeight;
                    // Example: a 500 x 700 drawable area and a 1000 x 2000 image give scaleX 0.5
                    // and scaleY 0.35. Height is then the limit: 700 high by 350 wide, and the
                    // image is centered with originX = left margin + 75.
                    if (scaleX < scaleY) {
                        sizeToDrawWidth = drawableSizeWidth;
                        sizeToDrawHeight = imageSizeHeight * scaleX;
                    } else {
                        sizeToDrawHeight = drawableSizeHeight;
                        sizeToDrawWidth = imageSizeWidth * scaleY;
                    }
                    originToDrawX = pageMarginLeft + (drawableSizeWidth - sizeToDrawWidth) / 2;
                    originToDrawY = pageMarginTop + (drawableSizeHeight - sizeToDrawHeight) / 2;
                }

                PdfImage image = new PdfImage(pdfDocument, imagePath, false);
                image.drawImage(originToDrawX, originToDrawY, sizeToDrawWidth, sizeToDrawHeight);
            }
            // The file is written only after every page has been added.
            pdfDocument.saveToFile(pdfFilePath.getAbsolutePath());

            // The temp JPEG from the size reduction is removed once the PDF is saved.
            File temp = FileUtil.pathForTempCompressJPGFile();
            if (temp.exists()) {
                temp.delete();
            }

            return pdfFilePath;

        } catch (Exception ex) {
            // Any exception, including a PSException raised above, is wrapped in a new
            // PSException.
            throw new PSException(ex);
        }
    }

    /**
     * Unlike the PDF export, this always picks an unused name by adding _1, _2 and so on, and
     * never overwrites.
     */
    public static File exportToTXT(File dir, PSShareDocumentBean shareDocumentBean) throws PSException {
        String txtFileName = shareDocumentBean.outputFileNameWithOutExtention + ".txt";
        File txtFilePath = new File(dir, txtFileName);
        int namecount = 0;
        while (txtFilePath.exists()) {
            txtFileName = shareDocumentBean.outputFileNameWithOutExtention + "_" + (++namecount) + ".txt";
            txtFilePath = new File(dir, txtFileName);
        }
        PrintWriter fileWriter = null;
        try {
            try {
                fileWriter = new PrintWriter(new FileOutputStream(txtFilePath));
                fileWriter.print(shareDocumentBean.getOCRText());
                fileWriter.flush();
                // PrintWriter keeps write errors to itself until asked.
                if (fileWriter.checkError()) {
                    throw new IOException("Could not write " + txtFilePath);
                }
            } catch (Exception e) {
                // Write failures surface as PSException, and the outer catch closes the writer
                // before rethrowing.
                throw new PSException(e);
            }
            // Close errors are only printed, so a successful write still returns the file.
            try {
                fileWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable th) {
            try {
                fileWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            throw th;
        }
        return txtFilePath;
    }

    /**
     * Maps stored paper size ids to library page sizes; any id not listed falls back to A4.
     */
    private static PdfPage.PageSize getSize(PSPaperSize docPaperSize) {
        PdfPage.PageSize pageSize;
        switch (docPaperSize.paperSizeID) {
            case 5:
                pageSize = PdfPage.PageSize.A4;
                break;
            case 6:
                pageSize = PdfPage.PageSize.A5;
                break;
            case 14:
                pageSize = PdfPage.PageSize.B4;
                break;
            case 15:
                pageSize = PdfPage.PageSize.B5;
                break;
            case 35:
                pageSize = PdfPage.PageSize.LETTER;
                break;
            case 36:
                pageSize = PdfPage.PageSize.LEGAL;
                break;
            case 37:
                pageSize = PdfPage.PageSize.LEDGER;
                break;
            case 38:
                pageSize = PdfPage.PageSize.TABLIOD;
                break;
            case 39:
                pageSize = PdfPage.PageSize.EXECUTIVE;
                break;
            case 40:
                pageSize = PdfPage.PageSize.ANSI_C;
                break;
            case 41:
                pageSize = PdfPage.PageSize.ANSI_D;
                break;
            case 42:
                pageSize = PdfPage.PageSize.ANSI_E;
                break;
            case 62:
                pageSize = PdfPage.PageSize.BUSINESS_CARD;
                break;
            default:
                pageSize = PdfPage.PageSize.A4;
                break;
        }
        return pageSize;
    }

    /**
     * The intent is changed only when its explicit component's package is in PSGlobal.EMAIL_APPS;
     * an intent without a component is left as is.
     */
    public static void checkForePrepareIntentForEmail(Intent intent) {
        String packagename = null;
        if (intent.getComponent() != null) {
            packagename = intent.getComponent().getPackageName();
        }
        if (packagename != null) {
            List<String> emailList = Arrays.asList(PSGlobal.EMAIL_APPS);
            if (emailList.indexOf(packagename) >= 0) {
                prepareIntentForEmail(intent);
            }
        }
    }

    /**
     * Turns a SENDTO intent into SEND with the message/rfc822 type; intents with any other action
     * are not changed.
     */
    public static void fixIntentForEmail(Intent intent) {
        if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
        }
    }

    /**
     * Each setting is applied only when it is non-blank after trimming. Address lists are split on
     * ';', so "first;second" becomes two recipients.
     */
    public static void prepareIntentForEmail(Intent intent) {
        PSSettings settings = PSSettings.sharedInstance();
        if (settings.emailTo.trim().length() > 0) {
            intent.putExtra(Intent.EXTRA_EMAIL, Arrays.asList(settings.emailTo.split(";")).toArray());
        }
        if (settings.emailCc.trim().length() > 0) {
            intent.putExtra(Intent.EXTRA_CC, Arrays.asList(settings.emailCc.split(";")).toArray());
        }
        if (settings.emailBcc.trim().length() > 0) {
            intent.putExtra(Intent.EXTRA_BCC, Arrays.asList(settings.emailBcc.split(";")).toArray());
        }
        if (settings.emailSubject.trim().length() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, settings.emailSubject);
        }
    }

    /**
     * Example: an image saved at quality 100 exported Small gets 60; the same size at any other
     * original quality gets 40. Actual size, or any size not listed, keeps 100.
     */
    public static int getImageCompressionLevel(PSGlobal.PSShareFileSize size, int fromQuality) {
        int toQuality;
        if (fromQuality == 100) {
            if (size == PSGlobal.PSShareFileSize.kPSShareFileSizeMedium) {
                toQuality = 80;
            } else if (size == PSGlobal.PSShareFileSize.kPSShareFileSizeSmall) {
                toQuality = 60;
            } else if (size == PSGlobal.PSShareFileSize.kPSShareFileSizeSmallest) {
                toQuality = 40;
            } else {
                toQuality = 100;
            }
        } else if (size == PSGlobal.PSShareFileSize.kPSShareFileSizeMedium) {
            toQuality = 60;
        } else if (size == PSGlobal.PSShareFileSize.kPSShareFileSizeSmall) {
            toQuality = 40;
        } else if (size == PSGlobal.PSShareFileSize.kPSShareFileSizeSmallest) {
            toQuality = 20;
        } else {
            toQuality = 100;
        }
        return toQuality;
    }

    /**
     * Decodes the full image as ARGB_8888, writes it to out as JPEG at jpgQuality, and then
     * releases the bitmap. Failures are rethrown as PSException, and the stream is closed on both
     * paths with close errors ignored.
     */
    public static void compressJPG(File in, File out, int jpgQuality) throws PSException {
        FileOutputStream outputStream = null;
        try {
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inPurgeable = true;
                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(in.getAbsolutePath(), bmOptions);
                outputStream = new FileOutputStream(out);
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpgQuality, outputStream);
                PSImageUtil.safeRecycledBitmap(bitmap);
            } catch (Exception e) {
                throw new PSException(e);
            }
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        } catch (Throwable th) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            throw th;
        }
    }
}
