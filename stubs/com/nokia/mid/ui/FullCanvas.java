// Stand-in for the phone's Nokia UI API (not the device's code): a Canvas that takes the whole
// screen, soft-key rows included.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
