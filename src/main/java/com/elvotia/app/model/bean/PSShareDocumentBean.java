/*
 * Carries one document and its pages through sharing. createPDF and createTXT hand the bean to
 * ExportUtil and keep the returned output file. getOCRText joins the pages' OCR text once and
 * caches it in ocr. The bean is Parcelable, so all six fields, including the cache and output
 * files, travel between Android components.
 */
package com.elvotia.app.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.util.List;

public class PSShareDocumentBean implements Parcelable {
    public PSDocument document;
    public List<PSPage> pageList;
    public File pdfFilePath;
    public File txtFilePath;
    public String outputFileNameWithOutExtention;
    public String ocr; //Internal variable

    public void createPDF(File parentPath, PSGlobal.PSShareFileSize fileSize, boolean overwriteExistingFile) throws PSException {
        // pdfFilePath takes whatever the export returns; on PSException the earlier value stays.
        pdfFilePath = ExportUtil.exportToPDF(parentPath, this, fileSize, overwriteExistingFile);
    }

    public void createTXT(File parentPath) throws PSException {
        txtFilePath = ExportUtil.exportToTXT(parentPath, this);
    }

    //OCR
    public String getOCRText() {
        // Null means the cache is not built yet. An empty result is cached too and not rebuilt,
        // and pages added after the first call do not change it.
        if (ocr == null) {
            StringBuffer buf = new StringBuffer();
            buf.append("");
            PSPage page;
            //Create OCR
            for (int i = 0; i < pageList.size(); i++) {
                page = pageList.get(i);
                // Pages whose OCR is not done are skipped, so with page A done and page B pending
                // only A's text appears.
                if (page.isOcrDone()) {
                    buf.append(page.ocr);
                    buf.append("\n");
                }
            }
            // Trim drops the trailing newline and surrounding whitespace, so a document with no
            // OCR yields an empty string rather than null.
            ocr = buf.toString().trim();
        }
        return ocr;
    }

    public boolean hasOCRText()
    {
        // Triggers and caches the OCR build on its first call.
        return !StringUtil.isEmpty(getOCRText());
    }

    /*****************************************************************
     * Parcelable implementation
     *****************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.document, flags);
        dest.writeTypedList(this.pageList);
        dest.writeSerializable(this.pdfFilePath);
        dest.writeSerializable(this.txtFilePath);
        dest.writeString(this.outputFileNameWithOutExtention);
        dest.writeString(this.ocr);
    }

    public PSShareDocumentBean() {
    }

    protected PSShareDocumentBean(Parcel in) {
        // Fields are read in the same order writeToParcel writes them; changing one order without
        // the other corrupts every later field.
        this.document = in.readParcelable(PSDocument.class.getClassLoader());
        this.pageList = in.createTypedArrayList(PSPage.CREATOR);
        this.pdfFilePath = (File) in.readSerializable();
        this.txtFilePath = (File) in.readSerializable();
        this.outputFileNameWithOutExtention = in.readString();
        this.ocr = in.readString();
    }

    public static final Parcelable.Creator<PSShareDocumentBean> CREATOR = new Parcelable.Creator<PSShareDocumentBean>() {
        @Override
        public PSShareDocumentBean createFromParcel(Parcel source) {
            return new PSShareDocumentBean(source);
        }

        @Override
        public PSShareDocumentBean[] newArray(int size) {
            return new PSShareDocumentBean[size];
        }
    };
}
