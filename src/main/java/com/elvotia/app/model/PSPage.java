/*
 * Holds one page's row from the "page" table and moves it between SQLite, Android parcels and the
 * page's files on disk. The Cursor constructor reads 18 columns in a fixed order, getContentValue
 * writes them back by column name, and the Parcel constructor and writeToParcel must keep the same
 * field order as each other. The file helpers build every path from storagePath under the document
 * folder. readDetectPageBorderInfo fills documentProcessInfo from the JSON file kept there, and
 * that field travels through parcels but not through the database.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class PSPage implements Parcelable{
    public int pageID;
    public String storagePath;
    public Date dateCreate;
    public Date dateModify;
    public String searchKeyword;
    public int pageIndex;
    public int documentID;
    public boolean isProcessCompleted;
    public String originalFileName;
    public long resultFileSize;
    public int resultImageWidth;
    public int resultImageHeight;
    public String note;
    public String ocr;
    public Date dateOCR;
    public Date dateNote;
    public String title;
    public int jpgQuality;

    public static final String TABLE_NAME = "page";
    /**
     * Number of columns the Cursor constructor consumes, counted from pageID through jpgQuality; a
     * caller reading a joined row can add it to a start offset to reach the columns that follow.
     */
    public static int columnCount = 18;

    /**
     * Set only by readDetectPageBorderInfo or from a parcel; getContentValue and the Cursor
     * constructor leave it out.
     */
    public PSDocumentProcessInfo documentProcessInfo;

    /**
     * Text fields start empty rather than null, so isOcrDone and isNoteDone give false before any
     * value is set; dates, paths and IDs stay unset.
     */
    public PSPage() {
        searchKeyword = "";
        isProcessCompleted = false;
        resultFileSize = 0;
        resultImageWidth= 0;
        resultImageHeight = 0;
        note = "";
        ocr = "";
        title = "";
    }

    public PSPage(Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Reads the cursor's current row from column start in the exact order pageID, storagePath,
     * dateCreate, dateModify, searchKeyword, pageIndex, isProcessCompleted, documentID,
     * originalFileName, size, width, height, ocr, note, dateOCR, dateNote, title, jpgQuality. For
     * example, start 5 puts pageID at column 5 and jpgQuality at column 22. The query must return
     * columns in this order, because nothing is looked up by name.
     */
    public PSPage(Cursor cursor, int start) {
        searchKeyword = "";
        isProcessCompleted = false;
        resultFileSize = 0;
        resultImageWidth= 0;
        resultImageHeight = 0;
        note = "";
        ocr = "";
        title = "";
        int index = start;
        pageID = cursor.getInt(index++);
        storagePath = cursor.getString(index++);
        dateCreate = new Date(cursor.getLong(index++));
        dateModify = new Date(cursor.getLong(index++));
        searchKeyword = cursor.getString(index++);
        pageIndex = cursor.getInt(index++);
        // The flag is stored as an integer, so any nonzero value counts as completed.
        isProcessCompleted = cursor.getInt(index++) == 0 ? false : true;
        documentID = cursor.getInt(index++);
        originalFileName = cursor.getString(index++);
        resultFileSize = cursor.getLong(index++);
        resultImageWidth = cursor.getInt(index++);
        resultImageHeight = cursor.getInt(index++);
        // The cursor holds ocr before note; only the column order here matters, not the put order
        // in getContentValue.
        ocr = cursor.getString(index++);
        note = cursor.getString(index++);
        // The OCR and note dates are nullable, so a SQL NULL leaves the field null instead of
        // becoming a Date at epoch 0; the index still advances in both cases, which keeps title
        // and jpgQuality aligned.
        if(!cursor.isNull(index)) {
            dateOCR = new Date(cursor.getLong(index));
        }
        index++;

        if(!cursor.isNull(index)) {
            dateNote = new Date(cursor.getLong(index));
        }
        index++;
        title = cursor.getString(index++);
        jpgQuality = cursor.getInt(index++);

    }

    /**
     * Maps each field to its column name for an insert or update; dateCreate and dateModify must
     * be non-null or getTime throws. documentProcessInfo is not stored.
     */
    public ContentValues getContentValue() {
        ContentValues contents = new ContentValues();
        contents.put("i_page_id", pageID);
        contents.put("c_storage_path", storagePath);
        contents.put("i_date_create", dateCreate.getTime());
        contents.put("i_date_modify", dateModify.getTime());
        contents.put("c_search_keyword", searchKeyword);
        contents.put("i_page_index", pageIndex);
        contents.put("b_is_process_completed", isProcessCompleted);
        contents.put("i_document_id", documentID);
        contents.put("c_original_file_name", originalFileName);
        contents.put("i_result_file_size", resultFileSize);
        contents.put("i_result_image_width", resultImageWidth);
        contents.put("i_result_image_height", resultImageHeight);
        contents.put("c_note", note);
        contents.put("c_ocr", ocr);
        // A null OCR or note date leaves its key out, so an update keeps the column's old value
        // and an insert gets the column default instead of an explicit NULL.
        if(dateOCR != null) {
            contents.put("i_date_ocr", dateOCR.getTime());
        }

        if(dateNote != null) {
            contents.put("i_date_note", dateNote.getTime());
        }
        contents.put("c_title", title);
        contents.put("i_jpg_quality", jpgQuality);

        return contents;
    }

    /**
     * Builds a new page through the default constructor and copies each stored field. The Date
     * objects are shared by reference, and documentProcessInfo stays null on the copy.
     */
    @Override
    public PSPage clone() {
        PSPage page = new PSPage();
        page.pageID = this.pageID;
        page.storagePath = this.storagePath;
        page.dateCreate = this.dateCreate;
        page.dateModify = this.dateModify;
        page.searchKeyword = this.searchKeyword;
        page.pageIndex = this.pageIndex;
        page.documentID = this.documentID;
        page.isProcessCompleted = this.isProcessCompleted;
        page.originalFileName = this.originalFileName;
        page.resultFileSize = this.resultFileSize;
        page.resultImageWidth = this.resultImageWidth;
        page.resultImageHeight = this.resultImageHeight;
        page.note = this.note;
        page.ocr = this.ocr;
        page.dateOCR = this.dateOCR;
        page.dateNote = this.dateNote;
        page.title = this.title;
        page.jpgQuality = this.jpgQuality;

        return page;
    }

    /**
     * Two pages are equal when their pageID matches, whatever their other fields, and hashCode
     * returns that same ID, so pages work consistently as set or map keys.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if(obj instanceof  PSPage) {
            return this.pageID == ((PSPage)obj).pageID;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.pageID;
    }

    /**
     * storagePath is resolved relative to the shared document folder, so it holds a relative path,
     * not an absolute one.
     */
    public File absoluteStoragePath() {
        return new File(FileUtil.pathForDocumentFolder(), storagePath);
    }

    /**
     * A name without a leading "/" means the original image is kept in the app's own folder, and a
     * name starting with "/" points to a file elsewhere. originalFileName must be non-null.
     */
    public boolean isPrivateKeepOriginalImage() {
        return !originalFileName.startsWith("/");
    }

    /**
     * For example, "img1.jpg" resolves to the hidden ".original" folder inside the document
     * folder, while "/sdcard/DCIM/img1.jpg" is used unchanged.
     */
    public File absoluteOriginalImagePath() {
        File file = null;
        if(isPrivateKeepOriginalImage()) {
            File originalFolder = new File(FileUtil.pathForDocumentFolder(), ".original");
            file = new File(originalFolder, originalFileName);
        }else {
            file = new File(originalFileName);

        }
        return file;
    }

    public boolean isOriginalImageExist() {
        return this.absoluteOriginalImagePath().exists();
    }

    public boolean isResultImageExist() {
        return this.absoluteResultImagePath().exists();
    }

    /**
     * The thumbnail, the result image and process.info use fixed file names inside the page's
     * storage folder, so each page needs its own storagePath.
     */
    public File absoluteThumbnailImagePath() {
        return new File(absoluteStoragePath(), "thumbnail.jpg");
    }

    public File absoluteResultImagePath() {
        return new File(absoluteStoragePath(), "result.jpg");
    }

    /**
     * OCR or a note counts as done once its text is non-empty by StringUtil.isEmpty, whether or
     * not its date is set.
     */
    public boolean isOcrDone() {
        return !StringUtil.isEmpty(ocr);
    }

    public boolean isNoteDone() {
        return !StringUtil.isEmpty(note);
    }
    public File absoluteDetectBorderInfoPath() {
        return new File(absoluteStoragePath(), "process.info");
    }

    /**
     * Checks only that process.info exists and does not parse it, so a file that is present but
     * unreadable still counts.
     */
    public boolean isAlreadyDetectBorder() {
        return this.absoluteDetectBorderInfoPath().exists();
    }

    /**
     * Parses process.info as JSON into documentProcessInfo and returns whether that produced an
     * object. Any failure, such as a missing file or bad JSON, reaches the caller as a
     * PSException: an existing PSException is rethrown as it is and anything else is wrapped. The
     * reader is closed in every case, and closeQuietly also accepts the null reader that remains
     * when opening the file fails.
     */
    public boolean readDetectPageBorderInfo() throws PSException {
        Reader reader = null;
        try {
            Gson gson = new Gson();
            reader = new InputStreamReader(new FileInputStream(absoluteDetectBorderInfoPath()));
            this.documentProcessInfo = gson.fromJson(reader,PSDocumentProcessInfo.class);
        }catch (Exception ex) {
            if(ex instanceof PSException) {
                throw (PSException)ex;
            }else {
                throw new PSException(ex);
            }
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return this.documentProcessInfo != null;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, including documentProcessInfo, in the order the Parcel constructor reads
     * them, so both must change together. A null date is written as -1 because a long cannot be
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.pageID);
        dest.writeString(this.storagePath);
        dest.writeLong(this.dateCreate != null ? this.dateCreate.getTime() : -1);
        dest.writeLong(this.dateModify != null ? this.dateModify.getTime() : -1);
        dest.writeString(this.searchKeyword);
        dest.writeInt(this.pageIndex);
        dest.writeInt(this.documentID);
        // The flag travels as one byte, 1 or 0, and is read back as true when nonzero.
        dest.writeByte(this.isProcessCompleted ? (byte) 1 : (byte) 0);
        dest.writeString(this.originalFileName);
        dest.writeLong(this.resultFileSize);
        dest.writeInt(this.resultImageWidth);
        dest.writeInt(this.resultImageHeight);
        dest.writeString(this.note);
        dest.writeString(this.ocr);
        dest.writeLong(this.dateOCR != null ? this.dateOCR.getTime() : -1);
        dest.writeLong(this.dateNote != null ? this.dateNote.getTime() : -1);
        dest.writeString(this.title);
        dest.writeInt(this.jpgQuality);
        dest.writeParcelable(this.documentProcessInfo, flags);
    }

    /**
     * Reads the fields back in writeToParcel's order and turns a -1 date back into null. The class
     * loader of PSDocumentProcessInfo is passed so that readParcelable can find that class.
     */
    protected PSPage(Parcel in) {
        this.pageID = in.readInt();
        this.storagePath = in.readString();
        long tmpDateCreate = in.readLong();
        this.dateCreate = tmpDateCreate == -1 ? null : new Date(tmpDateCreate);
        long tmpDateModify = in.readLong();
        this.dateModify = tmpDateModify == -1 ? null : new Date(tmpDateModify);
        this.searchKeyword = in.readString();
        this.pageIndex = in.readInt();
        this.documentID = in.readInt();
        this.isProcessCompleted = in.readByte() != 0;
        this.originalFileName = in.readString();
        this.resultFileSize = in.readLong();
        this.resultImageWidth = in.readInt();
        this.resultImageHeight = in.readInt();
        this.note = in.readString();
        this.ocr = in.readString();
        long tmpDateOCR = in.readLong();
        this.dateOCR = tmpDateOCR == -1 ? null : new Date(tmpDateOCR);
        long tmpDateNote = in.readLong();
        this.dateNote = tmpDateNote == -1 ? null : new Date(tmpDateNote);
        this.title = in.readString();
        this.jpgQuality = in.readInt();
        this.documentProcessInfo = in.readParcelable(PSDocumentProcessInfo.class.getClassLoader());
    }

    /**
     * Lets Android rebuild pages, and arrays of pages, from a parcel.
     */
    public static final Creator<PSPage> CREATOR = new Creator<PSPage>() {
        @Override
        public PSPage createFromParcel(Parcel source) {
            return new PSPage(source);
        }

        @Override
        public PSPage[] newArray(int size) {
            return new PSPage[size];
        }
    };
}
