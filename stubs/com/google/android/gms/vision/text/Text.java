/*
 * Stand-in for Google Play services' vision Text (com.google.android.gms.vision.text.Text): the
 * type TextBlock.getComponents lists, which the app casts to Line.
 */
package com.google.android.gms.vision.text;

public interface Text {
}
