/*
 * Makes a gallery image parcelable by its MediaStore id and file path, so that PickerActivity can
 * return a list of them in an intent.
 */
package com.elvotia.app.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image of the device's gallery, handed back to the caller by its file path.
 */
public class ImageEntry implements Parcelable {
    public final long imageId;
    public String path;

    public ImageEntry(long imageId, String path) {
        this.imageId = imageId;
        this.path = path;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, the long id first and then the
     * path; changing one order without the other garbles the entry.
     */
    protected ImageEntry(Parcel in) {
        imageId = in.readLong();
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(imageId);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageEntry> CREATOR = new Creator<ImageEntry>() {
        @Override
        public ImageEntry createFromParcel(Parcel in) {
            return new ImageEntry(in);
        }

        @Override
        public ImageEntry[] newArray(int size) {
            return new ImageEntry[size];
        }
    };
}
