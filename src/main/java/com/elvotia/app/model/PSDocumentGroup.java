package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

/**
 * This class is the container holding a document group instance.
 */
public class PSDocumentGroup {
    public static final String TABLE_NAME = "document_group";
    /**
     * Must match the number of columns read by the Cursor constructor, for offsetting into joined
     * rows.
     */
    public static int columnCount = 5;

    public int documentGroupID;
    public String documentGroupName;
    public Date dateCreate;
    public Date dateModify;
    public int order;

    public PSDocumentGroup() {
    }

    /**
     * Reads columns from index 0.
     */
    public PSDocumentGroup(Cursor c) {
        this(c, 0);
    }

    /**
     * Constructor to construct from Cursor object.
     *
     * @param c Cursor object
     * @param j Starting index of the cursor
     */
    public PSDocumentGroup(Cursor c, int j) {
        // Column order must match the query's select order.
        int i = j;
        documentGroupID = c.getInt( i++ );
        documentGroupName = c.getString( i++ );
        dateCreate = new Date( c.getLong( i++ ) );
        dateModify = new Date( c.getLong( i++ ) );
        order = c.getInt( i++ );
    }

    /**
     * Return ContentValues object for insertion to database.
     *
     * @return ContentValues object
     */
    public ContentValues getContentValue() {
        ContentValues contentValue = new ContentValues();
        contentValue.put("i_document_group_id", documentGroupID);
        contentValue.put("c_document_group_name", documentGroupName );
        // Both dates must be set first; a default-constructed group has null dates and throws
        // here.
        contentValue.put("i_date_create", dateCreate.getTime() );
        contentValue.put("i_date_modify", dateModify.getTime() );
        contentValue.put("i_order", order );

        return contentValue;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use only the group ID, so unsaved groups with ID 0 all compare equal.
        return (this == obj || ((obj instanceof PSDocumentGroup) && documentGroupID == ((PSDocumentGroup) obj).documentGroupID));
    }

    @Override
    public int hashCode() {
        return this.documentGroupID;
    }
}
