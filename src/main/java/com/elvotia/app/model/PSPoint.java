/*
 * Holds a mutable 2D point with float coordinates that defaults to the origin, can be copied with
 * clone, and can be passed between Android components as a Parcelable.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PSPoint implements Parcelable {
    public PSPoint() {
        this(0.0f, 0.0f);
    }
    public PSPoint(float fx, float fy) {
        x= fx;
        y = fy;
    }

    @Override
    public PSPoint clone() {
        return new PSPoint(this.x, this.y);
    }

    public float x;
    public float y;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes x and then y, so the Parcel constructor must read them in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
    }

    protected PSPoint(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
    }

    public static final Creator<PSPoint> CREATOR = new Creator<PSPoint>() {
        @Override
        public PSPoint createFromParcel(Parcel source) {
            return new PSPoint(source);
        }

        @Override
        public PSPoint[] newArray(int size) {
            return new PSPoint[size];
        }
    };
}
