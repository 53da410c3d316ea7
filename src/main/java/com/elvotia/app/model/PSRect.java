/*
 * Holds four corner points, labelled top-left, top-right, bottom-left and bottom-right, and passes
 * them as a Parcelable. The four-point constructor works out which point is which corner from
 * their positions, while the Parcel constructor restores the corners exactly as they were written.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PSRect implements Parcelable {
    public PSRect() {

    }
    /**
     * Sorts the points by ascending y, so the two smallest y values form the top pair and the
     * other two the bottom pair, then orders each pair by x. For example, (10,0), (0,1), (10,9)
     * and (0,10) give topLeft (0,1), topRight (10,0), bottomLeft (0,10) and bottomRight (10,9).
     * The given point objects are stored, not copied.
     */
    public PSRect(PSPoint pt1, PSPoint pt2, PSPoint pt3, PSPoint pt4) {
        List<PSPoint> listPoint = new ArrayList<>();
        listPoint.add(pt1);
        listPoint.add(pt2);
        listPoint.add(pt3);
        listPoint.add(pt4);
        Collections.sort(listPoint, new Comparator<PSPoint>() {
            @Override
            public int compare(PSPoint lhs, PSPoint rhs) {
                float offset = lhs.y - rhs.y;
                return offset > 0 ? 1 : -1;
            }
        });

        PSPoint s1 = listPoint.get(0);
        PSPoint s2 = listPoint.get(1);;
        PSPoint s3 = listPoint.get(2);;
        PSPoint s4 = listPoint.get(3);;
        // When both points of a pair share the same x, the second point of the pair becomes the
        // left corner.
        if(s1.x < s2.x) {
            topLeft = s1;
            topRight = s2;
        }else {
            topLeft = s2;
            topRight = s1;
        }

        if(s3.x < s4.x) {
            bottomLeft= s3;
            bottomRight= s4;
        }else {
            bottomLeft= s4;
            bottomRight= s3;
        }
    }

    public static PSRect rectFromPoint(PSPoint pt1, PSPoint pt2, PSPoint pt3, PSPoint pt4) {
        return new PSRect(pt1, pt2, pt3, pt4);
    }

    public PSPoint topLeft;
    public PSPoint topRight;
    public PSPoint bottomLeft;
    public PSPoint bottomRight;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.topLeft, flags);
        dest.writeParcelable(this.topRight, flags);
        dest.writeParcelable(this.bottomLeft, flags);
        dest.writeParcelable(this.bottomRight, flags);
    }

    /**
     * Reads the corners in writeToParcel's order, top-left, top-right, bottom-left, bottom-right,
     * using PSPoint's class loader.
     */
    protected PSRect(Parcel in) {
        this.topLeft = in.readParcelable(PSPoint.class.getClassLoader());
        this.topRight = in.readParcelable(PSPoint.class.getClassLoader());
        this.bottomLeft = in.readParcelable(PSPoint.class.getClassLoader());
        this.bottomRight = in.readParcelable(PSPoint.class.getClassLoader());
    }

    public static final Creator<PSRect> CREATOR = new Creator<PSRect>() {
        @Override
        public PSRect createFromParcel(Parcel source) {
            return new PSRect(source);
        }

        @Override
        public PSRect[] newArray(int size) {
            return new PSRect[size];
        }
    };
}
