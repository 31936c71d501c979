// Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no package registry
// serves. Only the member the game calls is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
