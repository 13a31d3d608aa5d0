/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is only what
 * ShooterCanvas uses of it: a MIDP Canvas that covers the whole screen, with no title, ticker or
 * soft-key command area, so the game's own paint fills the display and the soft keys reach
 * keyPressed as the raw codes -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
