/*
 * Holds one row of the "paper_size_group" table, an ID and a name, read by position from a Cursor
 * and written back by column name.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

public class PSPaperSizeGroup {
    public static final String TABLE_NAME = "paper_size_group";
    public static int columnCount = 2;
    public int paperSizeGroupID;
    public String paperSizeGroupName;

    public PSPaperSizeGroup() {

    }
    public PSPaperSizeGroup(Cursor cursor) {
        this(cursor, 0);
    }
    /**
     * Reads the ID at column start and the name at start + 1; for example, start 8 reads columns 8
     * and 9.
     */
    public PSPaperSizeGroup(Cursor cursor, int start) {
        int index = start;
        paperSizeGroupID = cursor.getInt(index++);
        paperSizeGroupName = cursor.getString(index++);
    }

    public ContentValues getContentValue() {
        ContentValues contents = new ContentValues();
        contents.put("i_paper_size_group_id", paperSizeGroupID);
        contents.put("c_paper_size_group_name", paperSizeGroupName);
        return contents;
    }

    /**
     * Groups are equal when their IDs match, and hashCode returns that ID.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if(obj instanceof  PSPaperSizeGroup) {
            return this.paperSizeGroupID == ((PSPaperSizeGroup)obj).paperSizeGroupID;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.paperSizeGroupID;
    }
}
