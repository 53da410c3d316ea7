/*
 * Holds one row of the "paper_size" table: a named page size in points, flags for built-in sizes
 * and for list visibility, and a group ID. The Cursor constructor reads eight columns by position
 * and getContentValue writes them back by column name. Equality rests on paperSizeID alone.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

public class PSPaperSize {
    public int paperSizeID;
    public String paperSizeName;
    public int widthInPoint;
    public int heightInPoint;
    public boolean isBuiltin;
    public boolean isShowInSelectList;
    public int paperSizeGroupID;
    public String unitDisplay;

    public static final String TABLE_NAME = "paper_size";
    public static int columnCount = 8;

    public PSPaperSize() {

    }
    public PSPaperSize(Cursor cursor) {
        this(cursor, 0);
    }
    /**
     * Reads from column start in the order ID, name, width, height, built-in flag, list flag,
     * group ID and unit text, so the query must return columns in that order. An integer flag
     * counts as true for any nonzero value.
     */
    public PSPaperSize(Cursor cursor, int start) {
        int index = start;
        paperSizeID = cursor.getInt(index++);
        paperSizeName = cursor.getString(index++);
        widthInPoint = cursor.getInt(index++);
        heightInPoint = cursor.getInt(index++);
        isBuiltin = cursor.getInt(index++) == 0 ? false : true;
        isShowInSelectList = cursor.getInt(index++) == 0 ? false : true;
        paperSizeGroupID = cursor.getInt(index++);
        unitDisplay = cursor.getString(index++);
    }

    public ContentValues getContentValue() {
        ContentValues contents = new ContentValues();
        contents.put("i_paper_size_id", paperSizeID);
        contents.put("c_paper_size_name", paperSizeName);
        contents.put("i_width_in_point", widthInPoint);
        contents.put("i_height_in_point", heightInPoint);
        contents.put("b_is_builtin", isBuiltin);
        contents.put("b_is_show_in_select_list", isShowInSelectList);
        contents.put("i_paper_size_group_id", paperSizeGroupID);
        contents.put("c_unit_display", unitDisplay);
        return contents;
    }

    /**
     * equals and hashCode use paperSizeID only, so two sizes with the same ID but different
     * dimensions count as one.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if(obj instanceof  PSPaperSize) {
            return this.paperSizeID == ((PSPaperSize)obj).paperSizeID;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.paperSizeID;
    }


}
