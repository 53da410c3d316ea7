/*
 * A segment between two PSPoint endpoints that can be written to a Parcel. This lets
 * PSDocumentProcessInfo pass its edge-line lists through a Parcel.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PSLine implements Parcelable {
    public PSPoint p1;
    public PSPoint p2;

    public PSLine(PSPoint p1, PSPoint p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // p1 is written before p2, and the Parcel constructor reads them in that order; a null
        // endpoint reads back as null.
        dest.writeParcelable(this.p1, flags);
        dest.writeParcelable(this.p2, flags);
    }

    protected PSLine(Parcel in) {
        this.p1 = in.readParcelable(PSPoint.class.getClassLoader());
        this.p2 = in.readParcelable(PSPoint.class.getClassLoader());
    }

    public static final Creator<PSLine> CREATOR = new Creator<PSLine>() {
        @Override
        public PSLine createFromParcel(Parcel source) {
            return new PSLine(source);
        }

        @Override
        public PSLine[] newArray(int size) {
            return new PSLine[size];
        }
    };
}
