/*
 * Stand-in for Google Play services' vision Line (com.google.android.gms.vision.text.Line): one
 * recognised line, its text and its box in the bitmap's pixels.
 */
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class Line implements Text {
    private final String value;
    private final Rect boundingBox;

    Line(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    public String getValue() {
        return value;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
