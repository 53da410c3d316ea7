/*
 * Holds one row of the document table and converts it among three forms. A Cursor row is read by
 * position, getContentValue produces named columns for database writes, and writeToParcel with the
 * Parcel constructor passes the object between Android components. The cursor constructor,
 * getContentValue, clone and the Parcel pair must all handle the same fields in the same order, so
 * a new field has to be added to every one of them. Identity for equals and hashCode rests on
 * documentID alone.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.util.StringUtil;

import java.util.Date;

/**
 * This class is the container holding a document instance.
 */
public class PSDocument implements Parcelable {
    public static final String TABLE_NAME = "document";
    /**
     * Equals the number of columns the cursor constructor consumes, so with j = 5 it reads columns
     * 5 through 19.
     */
    public static int columnCount = 15;

    /**
     * The default constructor leaves this at 0, so two documents that were never given an ID
     * compare equal under equals.
     */
    public int documentID;
    public String documentTitle;
    public Date dateCreate;
    public Date dateModify;
    public String searchKeyword;
    public int paperSizeID;
    public int documentGroupID;
    public PSGlobal.PSDocumentPageContentMode pageContentMode;
    public PSGlobal.PSDocumentPageOrientation pageOrientation;
    public int pageMarginTop;
    public int pageMarginLeft;
    public int pageMarginBottom;
    public int pageMarginRight;

    public boolean isDirectory;
    public int directoryId;
    /**
     * Parameterless constructor to construct document object with default value.
     */
    public PSDocument() {
        // One Date instance is shared by create and modify, so a new document starts with
        // identical timestamps.
        Date now = new Date();
        documentTitle = StringUtil.defaultNewDocumentName();
        dateCreate = now;
        dateModify = now;
        searchKeyword = "";
        // The paper size is read from the shared settings at construction time, so later changes
        // to that setting do not affect existing objects.
        paperSizeID = PSSettings.sharedInstance().defaultPDFpaperSizeID;
        documentGroupID = 0;
        pageContentMode = PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit;
        pageOrientation = PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationPortrait;
        pageMarginTop = 0;
        pageMarginLeft = 0;
        pageMarginBottom = 0;
        pageMarginRight = 0;

        isDirectory = false;
        directoryId = 0;
    }

    public PSDocument(Cursor c) {
        this(c, 0);
    }

    /**
     * Constructor to construct from Cursor object.
     *
     * @param c Cursor object
     * @param j Starting index of the cursor
     */
    public PSDocument(Cursor c, int j) {
        // Columns are read positionally, so the query must select them in exactly this order
        // starting at index j.
        int i = j;
        documentID = c.getInt( i++ );
        documentTitle = c.getString( i++ );
        // Dates are stored as epoch milliseconds in a long column.
        dateCreate = new Date( c.getLong( i++ ) );
        dateModify = new Date( c.getLong( i++ ) );
        searchKeyword = c.getString( i++ );
        paperSizeID = c.getInt( i++ );
        documentGroupID = c.getInt(i++);
        // Enums are stored by ordinal: reordering the enum constants changes the meaning of
        // existing rows, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        pageContentMode = PSGlobal.PSDocumentPageContentMode.values()[c.getInt(i++)];
        pageOrientation = PSGlobal.PSDocumentPageOrientation.values()[c.getInt(i++)];
        pageMarginTop = c.getInt( i++ );
        pageMarginLeft = c.getInt( i++ );
        pageMarginBottom = c.getInt( i++ );
        pageMarginRight = c.getInt( i++ );

        // Any nonzero integer reads as true.
        isDirectory = c.getInt( i++ ) == 0 ? false : true ;
        directoryId = c.getInt(i++);
    }

    /**
     * Return ContentValues object for insertion to database.
     *
     * @return ContentValues object
     */
    public ContentValues getContentValue() {
        // Dates and both enums must be non-null here, because getTime and ordinal are called on
        // them directly.
        ContentValues contentValue = new ContentValues();
        contentValue.put("i_document_id", documentID);
        contentValue.put("c_document_title", documentTitle );
        contentValue.put("i_date_create", dateCreate.getTime() );
        contentValue.put("i_date_modify", dateModify.getTime() );
        contentValue.put("c_search_keyword", searchKeyword );
        contentValue.put("i_paper_size_id", paperSizeID );
        contentValue.put("i_document_group_id", documentGroupID);
        contentValue.put("i_page_content_mode", pageContentMode.ordinal());
        contentValue.put("i_page_orientation", pageOrientation.ordinal());
        contentValue.put("i_page_margin_top", pageMarginTop);
        contentValue.put("i_page_margin_left", pageMarginLeft);
        contentValue.put("i_page_margin_bottom", pageMarginBottom);
        contentValue.put("i_page_margin_right", pageMarginRight);

        // The Boolean is bound as 1 or 0, which the cursor constructor reads back through its
        // nonzero test.
        contentValue.put("i_is_directory", isDirectory);
        contentValue.put("i_directory_id", directoryId);

        return contentValue;
    }

    @Override
    public PSDocument clone() {
        PSDocument copiedDocument = new PSDocument();
        copiedDocument.documentID = documentID;
        copiedDocument.documentTitle = documentTitle;
        copiedDocument.dateCreate = dateCreate;
        copiedDocument.dateModify = dateModify;
        copiedDocument.searchKeyword = searchKeyword;
        copiedDocument.paperSizeID = paperSizeID;
        copiedDocument.documentGroupID = documentGroupID;
        copiedDocument.pageContentMode = pageContentMode;
        copiedDocument.pageOrientation = pageOrientation;
        copiedDocument.pageMarginTop = pageMarginTop;
        copiedDocument.pageMarginLeft = pageMarginLeft;
        copiedDocument.pageMarginBottom = pageMarginBottom;
        copiedDocument.pageMarginRight = pageMarginRight;

        copiedDocument.isDirectory = isDirectory;
        copiedDocument.directoryId = directoryId;

        return copiedDocument;
    }

    @Override
    public boolean equals(Object obj) {
        return (this == obj || ((obj instanceof PSDocument) && documentID == ((PSDocument) obj).documentID));
    }

    @Override
    public int hashCode() {
        return this.documentID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.documentID);
        dest.writeString(this.documentTitle);
        // -1 marks a null date, and the Parcel constructor turns -1 back into null.
        dest.writeLong(this.dateCreate != null ? this.dateCreate.getTime() : -1);
        dest.writeLong(this.dateModify != null ? this.dateModify.getTime() : -1);
        dest.writeString(this.searchKeyword);
        dest.writeInt(this.paperSizeID);
        dest.writeInt(this.documentGroupID);
        // -1 marks a null enum, and any other value is an ordinal.
        dest.writeInt(this.pageContentMode == null ? -1 : this.pageContentMode.ordinal());
        dest.writeInt(this.pageOrientation == null ? -1 : this.pageOrientation.ordinal());
        dest.writeInt(this.pageMarginTop);
        dest.writeInt(this.pageMarginLeft);
        dest.writeInt(this.pageMarginBottom);
        dest.writeInt(this.pageMarginRight);

        // The boolean travels as a single byte, which is read back as true when it is nonzero.
        dest.writeByte(this.isDirectory ? (byte) 1 : (byte) 0);
        dest.writeInt(this.directoryId);
    }

    /**
     * Reads must follow writeToParcel's order exactly, because a Parcel has no field names.
     */
    protected PSDocument(Parcel in) {
        this.documentID = in.readInt();
        this.documentTitle = in.readString();
        long tmpDateCreate = in.readLong();
        this.dateCreate = tmpDateCreate == -1 ? null : new Date(tmpDateCreate);
        long tmpDateModify = in.readLong();
        this.dateModify = tmpDateModify == -1 ? null : new Date(tmpDateModify);
        this.searchKeyword = in.readString();
        this.paperSizeID = in.readInt();
        this.documentGroupID = in.readInt();
        int tmpPageContentMode = in.readInt();
        this.pageContentMode = tmpPageContentMode == -1 ? null : PSGlobal.PSDocumentPageContentMode.values()[tmpPageContentMode];
        int tmpPageOrientation = in.readInt();
        this.pageOrientation = tmpPageOrientation == -1 ? null : PSGlobal.PSDocumentPageOrientation.values()[tmpPageOrientation];
        this.pageMarginTop = in.readInt();
        this.pageMarginLeft = in.readInt();
        this.pageMarginBottom = in.readInt();
        this.pageMarginRight = in.readInt();

        this.isDirectory = in.readByte() != 0;
        this.directoryId = in.readInt();
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR so the framework can
     * rebuild objects and arrays of them.
     */
    public static final Creator<PSDocument> CREATOR = new Creator<PSDocument>() {
        @Override
        public PSDocument createFromParcel(Parcel source) {
            return new PSDocument(source);
        }

        @Override
        public PSDocument[] newArray(int size) {
            return new PSDocument[size];
        }
    };
}
