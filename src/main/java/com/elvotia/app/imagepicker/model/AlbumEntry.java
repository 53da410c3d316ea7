package com.elvotia.app.imagepicker.model;

import java.util.ArrayList;

/**
 * A gallery album (MediaStore bucket) and its images, in the picker's sort order.
 */
public class AlbumEntry {
    public final long id;
    public final String name;
    public final ArrayList<ImageEntry> imageList = new ArrayList<>();

    public AlbumEntry(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
