package com.elvotia.app.theme;

import android.graphics.Color;

/**
 * Dark theme colors. Color.argb takes alpha first, so the accent returned by greenColor is
 * translucent, with an alpha of 109 out of 255.
 */
public class PSDarkTheme implements PSTheme {

    @Override
    public int greenColor() {
        return Color.argb(109, 193, 0, 255);
    }

    @Override
    public int navBGColor() {
        // Alpha 33 makes this nearly transparent. The toolbar and bubble colors use the same
        // value.
        return Color.argb(33, 33, 32, 255);
    }

    @Override
    public int navFGColor() {
        return Color.argb(255, 255, 255, 255);
    }

    @Override
    public int viewBGColor() {
        return Color.argb(255, 255, 255, 255);
    }

    @Override
    public int viewFGColor() {
        return Color.argb(255, 255, 255, 255);
    }

    @Override
    public int toolbarColor() {
        return Color.argb(33, 33, 32, 255);
    }

    @Override
    public int enhanceBGColor() {
        // The accent color is reused by several elements so they always stay in step.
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
        return Color.argb(33, 33, 32, 255);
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
