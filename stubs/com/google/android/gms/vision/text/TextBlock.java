/*
 * Stand-in for Google Play services' vision TextBlock (com.google.android.gms.vision.text.TextBlock):
 * one recognised block and its lines.
 */
package com.google.android.gms.vision.text;

import java.util.ArrayList;
import java.util.List;

public class TextBlock implements Text {
    final List<Line> lines = new ArrayList<>();

    public List<? extends Text> getComponents() {
        return lines;
    }
}
