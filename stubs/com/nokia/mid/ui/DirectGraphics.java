// Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no package registry
// serves. Only the member the game calls is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** The following fillRect blends with the colour's alpha (0xAARRGGBB). */
    public void setARGBColor(int argb) {
        // Unlike Nokia's, alpha drops without a getGraphics method.
        g.setColor(argb & 0xFFFFFF);
        try {
            // MicroEmulator's J2SEDisplayGraphics fills with the colour of its AWT Graphics2D,
            // returned by getGraphics(). Reflection, since a MIDlet's class loader does not see
            // MicroEmulator's own classes.
            Object awt = g.getClass().getMethod("getGraphics").invoke(g);
            ((java.awt.Graphics) awt).setColor(new java.awt.Color(argb, true));
        } catch (Exception e) {
            // Another Graphics: the plain colour set above.
        }
    }
}
