/*
 * Carries the image-processing parameters for a document page and moves them across a Parcel. The
 * parameters are page size, a fit flag, auto-detected and user-selected rectangles, four lists of
 * edge lines, a user rotation, and color and enhancement types. Rectangles and lines are
 * themselves Parcelable, so they are nested inside the same Parcel. The Parcel constructor must
 * read values in the exact order writeToParcel writes them.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;

import java.util.ArrayList;
import java.util.List;

public class PSDocumentProcessInfo implements Parcelable {
    public float width;
    public float height;
    public boolean fixToFitImage;
    public PSRect autoDetectRect;
    public PSRect userSelectRect;
    public List<PSLine> leftLines;
    public List<PSLine> topLines;
    public List<PSLine> bottomLines;
    public List<PSLine> rightLines;
    public float userRotateDegree;
    public PSGlobal.PSColorType colorType;
    public PSGlobal.PSEnhanceType enhanceType;

    /**
     * Only enhanceType gets a default; colorType, both rectangles and all four line lists start as
     * null.
     */
    public PSDocumentProcessInfo() {
        enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
        dest.writeByte(this.fixToFitImage ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.autoDetectRect, flags);
        dest.writeParcelable(this.userSelectRect, flags);
        // Each line list is written with its element Parcelables in list order.
        dest.writeList(this.leftLines);
        dest.writeList(this.topLines);
        dest.writeList(this.bottomLines);
        dest.writeList(this.rightLines);
        dest.writeFloat(this.userRotateDegree);
        // enhanceType is written before colorType, which is the reverse of their declaration
        // order, and the constructor reads them in this same order.
        dest.writeInt(this.enhanceType == null ? -1 : this.enhanceType.ordinal());
        dest.writeInt(this.colorType == null ? -1 : this.colorType.ordinal());
    }

    protected PSDocumentProcessInfo(Parcel in) {
        this.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined;
        this.width = in.readFloat();
        this.height = in.readFloat();
        this.fixToFitImage = in.readByte() != 0;
        // PSRect's class loader is needed so the nested Parcelable can be rebuilt; a rectangle
        // written as null reads back as null.
        this.autoDetectRect = in.readParcelable(PSRect.class.getClassLoader());
        this.userSelectRect = in.readParcelable(PSRect.class.getClassLoader());
        // A new ArrayList is created before each readList, because readList appends into the list
        // it is given.
        this.leftLines = new ArrayList<PSLine>();
        in.readList(this.leftLines, PSLine.class.getClassLoader());
        this.topLines = new ArrayList<PSLine>();
        in.readList(this.topLines, PSLine.class.getClassLoader());
        this.bottomLines = new ArrayList<PSLine>();
        in.readList(this.bottomLines, PSLine.class.getClassLoader());
        this.rightLines = new ArrayList<PSLine>();
        in.readList(this.rightLines, PSLine.class.getClassLoader());
        this.userRotateDegree = in.readFloat();
        int tmpEnhanceType = in.readInt();
        // -1 stands for a null enum, mirroring writeToParcel, so a parceled null comes back null
        // rather than as the Undefined default.
        this.enhanceType = tmpEnhanceType == -1 ? null : PSGlobal.PSEnhanceType.values()[tmpEnhanceType];
        int tmpColorType = in.readInt();
        this.colorType = tmpColorType == -1 ? null : PSGlobal.PSColorType.values()[tmpColorType];
    }

    public static final Creator<PSDocumentProcessInfo> CREATOR = new Creator<PSDocumentProcessInfo>() {
        @Override
        public PSDocumentProcessInfo createFromParcel(Parcel source) {
            return new PSDocumentProcessInfo(source);
        }

        @Override
        public PSDocumentProcessInfo[] newArray(int size) {
            return new PSDocumentProcessInfo[size];
        }
    };
}
