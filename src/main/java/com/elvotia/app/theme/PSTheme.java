/*
 * Declares the color roles a theme provides; each method returns one packed color int, as
 * PSDarkTheme builds with Color.argb.
 */
package com.elvotia.app.theme;

public interface PSTheme {

    public int greenColor();

    public int navBGColor();

    public int navFGColor();

    public int viewBGColor();

    public int viewFGColor();

    public int toolbarColor();

    public int enhanceBGColor();

    public int switchColor();

    public int segmentColor();

    public int bubbleColor();

    public int pageIndexColor();

    public int buttonFGColor();

    public int buttonBGColor();

}
