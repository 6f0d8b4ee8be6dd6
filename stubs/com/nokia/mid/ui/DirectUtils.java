// Stand-in for the phone's Nokia UI API (not the device's code): DirectGraphics drawn through
// MIDP's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // The phone turns counter-clockwise; MIDP's rotations turn clockwise.
                int transform = manipulation == 90 ? Sprite.TRANS_ROT270
                        : manipulation == 180 ? Sprite.TRANS_ROT180
                        : manipulation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
