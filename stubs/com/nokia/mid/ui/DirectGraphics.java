// Stand-in for the phone's Nokia UI API (not the device's code): image drawing with rotation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Draws img at x, y with the anchor, turned counter-clockwise by 0, 90, 180 or 270 degrees. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
