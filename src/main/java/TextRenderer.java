import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the four text styles, fonts 0-3, with Graphics anchors. A font is a bitmap font once
 * loadFont has loaded it, and otherwise a system font with a 1-pixel outline. systemFont gives
 * each font's index into GameScreen.fonts (0 small, 1 medium, 2 large): font 0, the loading and
 * "press a key" messages, is medium, font 1 small, font 2 large, and font 3, the menu, dialogue,
 * soft key and boss name font, small so that wrapped text fits narrow screens.
 * colorPairs[2n] is the outline of font n and colorPairs[2n + 1] its text, so every font is white
 * on black (font 0's outline is 1, near black). alphaColors pairs up the same way as the glyph
 * palette (0 edge, -1 body) that a recoloured bitmap font would need; system fonts do not use it.
 * offsets holds a pair per system font: offsets[2s] moves the glyphs up (it takes back the
 * outline's pixel, since system fonts leave blank leading above capitals) and offsets[2s + 1]
 * trims the taller fonts' trailing leading from the height. Widths and heights include the
 * outline, so anchors place the outlined block exactly.
 */
public final class TextRenderer {

    public static int[] fontHeights = new int[4];
    /** Font height plus spacing between lines. */
    public static int[] lineHeights = new int[4];

    private static final int[] systemFont = { 1, 0, 2, 0 };
    private static final int lineSpacing = 2;

    // Bitmap fonts: glyph frames, and the characters they show in the same order.
    private static Sprite[][] glyphs = new Sprite[4][];
    private static String[] charMaps = new String[4];

    /** Back to the system fonts, and their heights. */
    public static void init() {
        for (int n = 0; n < 4; n++) {
            glyphs[n] = null;
            charMaps[n] = null;
            int s = systemFont[n];
            // Font height, plus the trailing trim, plus one outline pixel above and below: a
            // 12-pixel font with a trim of -1 gives 13, and a line of 15.
            fontHeights[n] = GameScreen.fonts[s].getHeight() + GameScreen.offsets[(s << 1) + 1] + 2;
            lineHeights[n] = fontHeights[n] + lineSpacing;
        }
    }

    /**
     * Loads bitmap font n: frames from fontN.sprite/.png, and fontN.map (4 header bytes, then
     * readUTF of the characters in frame order). Missing files keep the system font, so a
     * language asking for bitmap fonts still shows its text.
     */
    public static void loadFont(int n) {
        try {
            Sprite[] set = Input.loadSpriteSheet("font" + n);
            DataInputStream in = new DataInputStream(Input.openResourceStream("font" + n + ".map"));
            String map = in.readUTF();
            in.close();
            // Stored only after both files are read, so a failure part way leaves this font as it
            // was.
            glyphs[n] = set;
            charMaps[n] = map;
            // Frames are drawn as they are, with no outline added, so their height is used
            // unchanged.
            fontHeights[n] = set[0].height;
            lineHeights[n] = set[0].height + lineSpacing;
        }
        catch (Exception ex) {}
    }

    public static int stringWidth(int font, String text) {
        if (glyphs[font] != null) {
            // Frames cut from one grid share a width, so bitmap fonts are monospaced.
            return text.length() * glyphs[font][0].width;
        }
        // Two more than the plain text, for the outline's pixel on each side.
        return GameScreen.fonts[systemFont[font]].stringWidth(text) + 2;
    }

    /**
     * Anchor as for Graphics.drawString (0 = TOP | LEFT), with VCENTER in place of BASELINE. The
     * top-left corner is worked out here, since Graphics.drawString rejects VCENTER and outlines
     * shift the text.
     */
    public static void drawText(int font, Graphics g, String text, int x, int y, int anchor) {
        int height = fontHeights[font];
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the width, rounded down: a 41-pixel string starts 20 left of x.
            x -= stringWidth(font, text) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(font, text);
        }
        int s = systemFont[font];
        // Where the glyphs start below the block's top: past the outline, less the offset.
        int glyphTop = 1 + GameScreen.offsets[s << 1];
        if ((anchor & Graphics.VCENTER) != 0) {
            // Likewise for height: a 13-pixel block starts 6 above y.
            y -= height >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        if (glyphs[font] != null) {
            Sprite[] set = glyphs[font];
            for (int i = 0; i < text.length(); i++) {
                // Characters missing from the map leave a gap of one glyph.
                int index = charMaps[font].indexOf(text.charAt(i));
                if (index >= 0 && index < set.length) {
                    set[index].draw(g, x, y);
                }
                // The pen moves on even for a gap, so the drawn width matches stringWidth.
                x += set[0].width;
            }
            return;
        }
        g.setFont(GameScreen.fonts[s]);
        // One pixel right, so the left outline copy lands on the block's left edge.
        x += 1;
        y += glyphTop;
        // Four copies one pixel out in the outline colour, then the text over them in its own
        // colour.
        g.setColor(GameScreen.colorPairs[font << 1]);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(GameScreen.colorPairs[(font << 1) + 1]);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
