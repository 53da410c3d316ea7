/*
 * Supplies the dark theme's colors. One green accent is returned by greenColor and reused by five
 * other roles, a dark grey is used for the navigation background, toolbar and bubbles, and white
 * is used for the foregrounds and the view background.
 */
package com.elvotia.app.theme;

import android.graphics.Color;

/**
 * Dark theme colors. Color.argb takes alpha first; every color here is opaque.
 */
public class PSDarkTheme implements PSTheme {

    @Override
    public int greenColor() {
        return Color.argb(255, 109, 193, 0);
    }

    @Override
    public int navBGColor() {
        // The toolbar and bubble colors use the same dark grey.
        return Color.argb(255, 33, 33, 32);
    }

    @Override
    public int navFGColor() {
        return Color.argb(255, 255, 255, 255);
    }

    @Override
    public int viewBGColor() {
        // The view background is the same white as the foreground roles in this theme.
        return Color.argb(255, 255, 255, 255);
    }

    @Override
    public int viewFGColor() {
        return Color.argb(255, 255, 255, 255);
    }

    @Override
    public int toolbarColor() {
        return Color.argb(255, 33, 33, 32);
    }

    @Override
    public int enhanceBGColor() {
        // The accent roles call greenColor instead of repeating the value, so changing that one
        // method recolors all five.
        return greenColor();
    }

    @Override
    public int switchColor() {
        return greenColor();
    }

    @Override
    public int segmentColor() {
        return greenColor();
    }

    @Override
    public int bubbleColor() {
        return Color.argb(255, 33, 33, 32);
    }

    @Override
    public int pageIndexColor() {
        return greenColor();
    }

    @Override
    public int buttonFGColor() {
        return Color.argb(255, 255, 255, 255);
    }

    @Override
    public int buttonBGColor() {
        return greenColor();
    }
}
