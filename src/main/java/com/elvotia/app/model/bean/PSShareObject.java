/*
 * Describes one share request: its type, file format and size, the document beans to share, and a
 * temporary folder. New instances take format, size and overwrite flag from the app settings.
 * getOCRDocument builds, once, the sub-list of beans that have OCR text, along with their joined
 * text and its encoded byte length; allOCRDocument goes through it. Everything, including that
 * cached state, is written to and restored from a Parcel.
 */
package com.elvotia.app.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

public class PSShareObject implements Parcelable {
    public PSGlobal.PSShareType shareType;
    public PSGlobal.PSShareFileType shareFileType;
    public PSGlobal.PSShareFileSize shareFileSize;
    public ArrayList<PSShareDocumentBean> shareDocumentBeanList;
    public File tempShareFolder;

    //Lazily filled by getOCRDocument()
    public ArrayList<PSShareDocumentBean> shareDocumentOcrList = null;
    public long shareDocumentOcrSize = 0;
    public String allOCRText = "";
    public boolean overwriteExistingFile;

    public PSShareObject() {
        // Only the no-argument constructor reads settings; the Parcel constructor restores the
        // values that were written.
        shareFileType = PSSettings.sharedInstance().defaultShareFileType;
        shareFileSize = PSSettings.sharedInstance().defaultShareFileSize;
        overwriteExistingFile = PSSettings.sharedInstance().overwriteExistingFile;
    }

    public int allDocumentCount()
    {
        return shareDocumentBeanList.size();
    }

    public int allPageCount()
    {
        int pages = 0;
        for (PSShareDocumentBean bean : shareDocumentBeanList)
        {
            // Sums pages across all beans, so each bean needs a non-null pageList.
            pages += bean.pageList.size();
        }
        return pages;
    }

    public ArrayList<PSShareDocumentBean> getOCRDocument()
    {
        // A null list means not built yet. Once built, later changes to shareDocumentBeanList are
        // not reflected.
        if (shareDocumentOcrList == null) {
            //Create an internal list of only those that have OCR
            shareDocumentOcrList = new ArrayList<>();
            StringBuffer buf = new StringBuffer();
            buf.append("");
            for (PSShareDocumentBean bean : shareDocumentBeanList) {
                if (bean.hasOCRText())
                {
                    shareDocumentOcrList.add(bean);
                    buf.append(bean.getOCRText());
                    buf.append("\n");
                }
            }
            // Each document's text is followed by a newline and trim removes the last one, so
            // texts X and Y give "X\nY".
            allOCRText = buf.toString().trim();
            //Get the allOCRText size
            try {
                // Measures the text in bytes of PrintWriter's default charset rather than in
                // characters, so with Android's UTF-8 default "é" counts as 2.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintWriter wout = new PrintWriter(baos);
                wout.print(allOCRText);
                wout.flush();
                wout.close();
                baos.close();
                shareDocumentOcrSize = baos.size();
            } catch (Exception ex) {
                // On failure the size keeps its previous value, 0 unless restored from a Parcel.
                ex.printStackTrace();
            }
        }
        return shareDocumentOcrList;
    }

    public int allOCRDocument()
    {
        return getOCRDocument().size();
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
        // Enums travel as ordinals with -1 for null, so reordering an enum's constants changes
        // what a written Parcel decodes to.
        dest.writeInt(this.shareType == null ? -1 : this.shareType.ordinal());
        dest.writeInt(this.shareFileType == null ? -1 : this.shareFileType.ordinal());
        dest.writeInt(this.shareFileSize == null ? -1 : this.shareFileSize.ordinal());
        dest.writeTypedList(this.shareDocumentBeanList);
        dest.writeSerializable(this.tempShareFolder);
        // A null OCR list is written as a null marker and read back as null, so the lazy build
        // still runs after unparcelling.
        dest.writeTypedList(this.shareDocumentOcrList);
        dest.writeLong(this.shareDocumentOcrSize);
        dest.writeString(this.allOCRText);
        dest.writeByte(this.overwriteExistingFile ? (byte) 1 : (byte) 0);
    }

    protected PSShareObject(Parcel in) {
        int tmpShareType = in.readInt();
        this.shareType = tmpShareType == -1 ? null : PSGlobal.PSShareType.values()[tmpShareType];
        int tmpShareFileType = in.readInt();
        this.shareFileType = tmpShareFileType == -1 ? null : PSGlobal.PSShareFileType.values()[tmpShareFileType];
        int tmpShareFileSize = in.readInt();
        this.shareFileSize = tmpShareFileSize == -1 ? null : PSGlobal.PSShareFileSize.values()[tmpShareFileSize];
        this.shareDocumentBeanList = in.createTypedArrayList(PSShareDocumentBean.CREATOR);
        this.tempShareFolder = (File) in.readSerializable();
        this.shareDocumentOcrList = in.createTypedArrayList(PSShareDocumentBean.CREATOR);
        this.shareDocumentOcrSize = in.readLong();
        this.allOCRText = in.readString();
        // Any nonzero byte reads as true.
        this.overwriteExistingFile = in.readByte() != 0;
    }

    public static final Parcelable.Creator<PSShareObject> CREATOR = new Parcelable.Creator<PSShareObject>() {
        @Override
        public PSShareObject createFromParcel(Parcel source) {
            return new PSShareObject(source);
        }

        @Override
        public PSShareObject[] newArray(int size) {
            return new PSShareObject[size];
        }
    };
}
