/*
 * Runs the frame loop on its own thread, steered by a state code through startup, a brand splash,
 * a title screen, menus, demo screens and a running Game; an open transition replaces any screen
 * with a loading bar. Key events become held and pressed bit masks with auto-repeat, which the
 * loop and other screens consume. Menu choices return through handleMenuAction, which builds
 * follow-up menus, starts or leaves a game and saves or loads three record-store slots. Static
 * helpers load strings, wrap text, read JAR or pak resources and play MIDI and WAV sound; instance
 * gives them the canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the canvas and as the listener of every menu it builds; commandAction is empty, so MIDP
 * Command events change nothing.
 */
public final class Input extends GameScreen implements MenuListener, Runnable, CommandListener {
    private boolean keyWait;
    /**
     * Set outside the loop; the next frame clears it and, unless state is 11 or 4 or a transition
     * is open, issues command 1 and, once strings exist, parks the loop in state 4 until a key is
     * pressed.
     */
    public static boolean resetRequested;
    /**
     * Loop condition of run; once it is cleared the loop ends on its next check and the MIDlet is
     * destroyed.
     */
    public static boolean running;
    /**
     * While set, run skips updates and repaints but keeps sleeping, and playSound starts nothing.
     */
    public static boolean paused;
    private static int currentMusic;
    public static boolean vibrationOn;
    private static boolean musicOn;
    private Game game;
    private static Display display;
    public static Main midlet;
    private static Input instance;
    private static Random random;
    public static int frameCount;
    private int splashStart;
    public static Sprite[] softKeyIcons;
    /**
     * Screen code read by run and paint: 0 startup, 2 title, 3 and 40 text 32 on black, 4 text 33
     * until a key, 5 brand splash, 10 menu, 30 demo screen, 100 game. It is -1 until run sets 0.
     */
    public static int state;
    /**
     * State to restore when the key wait of state 4 ends.
     */
    private static int savedState;
    public static int showFps;
    /**
     * In state 10, paint redraws the background and any overlay menu only while this is set, then
     * clears it; later frames redraw just the active menu over what is already there.
     */
    private static boolean needsRepaint;
    /**
     * Fade direction: -1 none, 0 darkening until fadeValue holds at 800, 1 lightening until
     * fadeValue reaches 0 and this returns to -1. fadeValue counts milliseconds within 0 to 800.
     */
    public static int fadeState;
    public static int fadeValue;
    private String fpsText;
    private long lastFrameTime;
    private static int brandIndex;
    private static Sprite brandImage;
    private boolean brandShowing;
    /**
     * Left edge of the title-screen light band; paint moves it 10 pixels per call rather than by
     * dt.
     */
    private static int bgScroll;
    private static int bgScrollStart;
    private Sprite logoImage;
    private Menu languageMenu;
    private String[] languageNames;
    /**
     * Set when the ms-skPos property is "1"; mirrors the soft-key icons and demo labels left to
     * right.
     */
    public static boolean softKeysSwapped;
    /**
     * While set, run only advances the bar or waits for a key, and paint draws the loading screen
     * instead of the current state.
     */
    private static boolean transitioning;
    /**
     * Set when a transition that has hint lines closes; the loading screen then waits for any key
     * before going away.
     */
    private static boolean transitionReady;
    /**
     * barProgress and barTarget hold a percentage shifted left 10 bits, so 100% is 102400, and
     * barStep is added per advance, 1024 being 1%.
     */
    private static int barWidth;
    private static int barProgress;
    private static int barTarget;
    private static int barStep;
    /**
     * Wrapped hint lines for the loading screen, or null when the transition shows none.
     */
    private static String[] loadingLines;
    public static Menu activeMenu;
    private static Menu mainMenu;
    private static Menu optionsMenu;
    private static Menu exitConfirm;
    private static Menu startMenu;
    public static Menu pauseMenu;
    private static Menu quitDialog;
    private static Menu helpMenu;
    private static Menu loadSlotMenu;
    private static Menu slotInfoMenu;
    private static Menu overwriteDialog;
    public static Menu startupDialog;
    /**
     * Milliseconds left before state 10 hands back to state 100; 0 means no countdown.
     */
    public static int exitDelay;
    private static int selectedSlot;
    private static int menuHeight;
    private static int menuY;
    /**
     * Set after showMenu by callers whose dialog is drawn over another menu; showMenu clears it.
     */
    private static boolean overlayActive;
    private static String upSellUrl;
    /**
     * From ms-upSell; non-zero adds the up-sell entry, and 2 opens ms-upSellUrl, falling back to 0
     * when that URL is missing.
     */
    private static int upSellMode;
    public static boolean upSellFlash;
    public static Sprite upSellImage;
    /**
     * Read from and written to record 0 alongside vibrationOn; loadStartup adds one after reading
     * it.
     */
    private static int saveVersion;
    /**
     * One summary per save slot, as returned by game.saveState() and persisted in record 1; a
     * zero-length array marks an empty slot. buildSlotLabels reads each as a byte, a short and an
     * int.
     */
    private static byte[][] slotData;
    public static String[] strings;
    /**
     * Bits of keys now down, as given by mapKeyToAction; a release clears its bit.
     */
    public static int heldKeys;
    /**
     * Bits pressed since last consumed, auto-repeats included; the consume helpers clear every bit
     * at once.
     */
    public static int pressedKeys;
    /**
     * Mask of the last key pressed, which run repeats while it stays set; 0 stops the repeat.
     */
    private static int lastKeyMask;
    /**
     * Milliseconds since the last press or repeat, measured against keyRepeatDelay: 500 after a
     * press, then 100.
     */
    private static int keyHoldTime;
    private static int keyRepeatDelay;
    /**
     * Raw code of the last press whose mapping did not throw.
     */
    public static int lastKeyCode;
    /**
     * Clip rectangle stored by saveClip; a single set of fields, so saves do not nest.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Only one pak, numbered currentPak, is held at a time; pakIds holds the name hashes of its
     * entries and pakData their bytes at the same index.
     */
    private static DataInputStream pakStream;
    private static int[] pakIds;
    private static byte[][] pakData;
    private static int currentPak;
    /**
     * Loose .res files already read, keyed by resource id; pak entries are not put here.
     */
    private static Hashtable resourceCache;
    /**
     * Player slots, one per musicIds or sfxIds entry, filled by preloadSound; currentPlayer and
     * currentSfx are the ones last started.
     */
    private static Player[] musicPlayers;
    private static Player currentPlayer;
    private static int[] musicIds;
    private static boolean[] musicLoops;
    private static int[] soundMap;
    /**
     * Level 1 to 10, applied to the current music player as ten times that on a 0 to 100 scale.
     */
    private static int volume;
    private static Player[] sfxPlayers;
    private static Player currentSfx;
    private static int[] sfxIds;
    /**
     * Demo screen stage: 1 reads properties, 2 comes before play, 3 and 4 follow leaving a game (4
     * when the pause menu was active).
     */
    private static int demoState;
    private static String demoUrl;
    private static Sprite demoImage;
    private static Menu demoScreen;
    /**
     * From ms-demoMode; non-zero marks a demo build, and 2 together with demoUrl lets key 64 or 16
     * open that URL.
     */
    private static int demoMode;

    static {
        // -1 means no looping track to restart; state -1 and fadeState -1 mean not started and no
        // fade, and currentPak -1 means no pak in memory.
        Input.currentMusic = -1;
        Input.vibrationOn = true;
        Input.musicOn = true;
        Input.random = new Random();
        Input.state = -1;
        Input.fadeState = -1;
        Input.fadeValue = 0;
        Input.currentPak = -1;
        // Resource id per music slot; musicLoops marks slot 5 as the only one played once.
        Input.musicIds = new int[] { 5, 0, 1, 2, 3, 4 };
        Input.musicLoops = new boolean[] { true, true, true, true, true, false };
        // Maps sound numbers to slots: values below musicIds.length (6) are music slots, the rest
        // are effect slots after subtracting 6. soundMap[10] is 5, music slot 5 played once;
        // soundMap[7] is 8, effect slot 2 with resource id 7. Entries 0 to 4 map to themselves,
        // which ensureMusic relies on.
        Input.soundMap = new int[] { 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 5 };
        Input.volume = 5;
        // Resource id per effect slot; loadResource returns null for -1.
        Input.sfxIds = new int[] { -1, -1, 7, 8, 6, -1 };
    }
    
    /**
     * Sets instance before the loop thread starts, since the static helpers it calls use it, and
     * makes this canvas current so it receives key events.
     */
    public Input(final Main midlet) {
        this.lastFrameTime = 0L;
        this.brandShowing = false;
        Input.midlet = midlet;
        Input.instance = this;
        (Input.display = Display.getDisplay(midlet)).setCurrent(this);
        final Thread thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Coming back to the foreground forces the next menu paint to redraw its background.
     */
    public final void showNotify() {
        super.showNotify();
        Input.needsRepaint = true;
    }
    
    public final void run() {
        Input.running = true;
        Input.state = 0;
        while (Input.running) {
            final long currentTimeMillis = System.currentTimeMillis();
            // The first frame measures from 0, so its dt is huge; the clamp below cuts it to 80.
            int dt = (int)(currentTimeMillis - this.lastFrameTime);
            if (Input.showFps == 1) {
                // Uses dt before clamping: 45 ms gives 1000 / 45 = 22 and (1000 % 45) * 100 / 45 =
                // 22, shown as "22.22"; the fraction is not zero-padded.
                this.fpsText = 1000 / dt + "." + (1000 % dt) * 100 / dt;
            }
            // Keeps each update step within 40 to 80 ms, so a long stall moves fades, menus and
            // the game by at most 80 ms.
            if (dt > 80) {
                dt = 80;
            }
            else if (dt < 40) {
                dt = 40;
            }
            this.lastFrameTime = currentTimeMillis;
            try {
                if (Input.resetRequested) {
                    Input.resetRequested = false;
                    if (Input.state != 11) {
                        Input.clearKeys();
                        // Only a state other than 4 is saved, so a second reset during the wait
                        // cannot overwrite savedState with 4.
                        if (Input.state != 4 && !Input.transitioning) {
                            GameScreen.runCommand(1);
                            if (Input.strings != null) {
                                Input.savedState = Input.state;
                                Input.state = 4;
                                Input.needsRepaint = true;
                            }
                        }
                    }
                }
                // While paused nothing is updated or repainted, but the sleep at the end still
                // runs.
                if (!Input.paused) {
                    try {
                        if (Input.transitioning) {
                            // A closed transition with hints waits here for any key; otherwise
                            // each frame moves the bar one barStep.
                            if (Input.transitionReady && consumePressed()) {
                                Input.transitioning = false;
                                Input.loadingLines = null;
                            }
                            else {
                                advanceProgress();
                            }
                        }
                        else {
                            if (this.keyWait) {
                                this.keyWait = (GameScreen.runCommand(2) == 0);
                            }
                            // Auto-repeat of the held key
                            // Synchronized with keyPressed and keyReleased, which update the
                            // same masks and times from the event thread.
                            synchronized (this) {
                                // With dt 40 a held key repeats on the 13th frame (520 ms, 20
                                // carried over), then every 100 ms; a new press resets the delay
                                // to 500.
                                if (Input.lastKeyMask != 0) {
                                    if ((Input.keyHoldTime += dt) >= Input.keyRepeatDelay) {
                                        Input.pressedKeys |= Input.lastKeyMask;
                                        Input.keyHoldTime -= Input.keyRepeatDelay;
                                        Input.keyRepeatDelay = 100;
                                    }
                                }
                            }
                            switch (Input.state) {
                                // loadStartup moves the state on by showing a menu through
                                // showMenu; while the state stays 0 it runs again next frame.
                                case 0: {
                                    this.loadStartup();
                                    break;
                                }
                                // Leaving a game. Demo builds show the demo screen (4 if the pause
                                // menu was active, else 3). Others show the menu already chosen by
                                // leaveGame.
                                case 40: {
                                    this.game = null;
                                    final int demoScreenState = (Input.activeMenu == Input.pauseMenu) ? 4 : 3;
                                    if (isDemoMode()) {
                                        setDemoState(demoScreenState);
                                        break;
                                    }
                                    Input.state = 10;
                                    break;
                                }
                                case 100: {
                                    // The game advances by the clamped dt, and any fade runs on
                                    // top of it.
                                    this.game.update(dt);
                                    this.updateFade(dt);
                                    break;
                                }
                                case 5: {
                                    this.updateSplash();
                                    this.updateFade(dt);
                                    break;
                                }
                                case 10: {
                                    // The active menu gets the clamped dt each frame.
                                    Input.activeMenu.handleInput(dt);
                                    // A left closable or back-allowed menu returns to play once
                                    // exitDelay has run out.
                                    if (Input.exitDelay > 0 && (Input.exitDelay -= dt) <= 0) {
                                        Input.exitDelay = 0;
                                        Input.state = 100;
                                    }
                                    break;
                                }
                                case 30: {
                                    updateDemo(dt);
                                    break;
                                }
                                case 4: {
                                    // Any key ends the wait: the saved state returns, command 2 is
                                    // issued when there is no pause menu or no game, and keys are
                                    // cleared so the press does not reach that state.
                                    if (consumePressed()) {
                                        Input.state = Input.savedState;
                                        if (Input.pauseMenu == null || this.game == null) {
                                            GameScreen.runCommand(2);
                                        }
                                        Input.clearKeys();
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    // On the title screen any key drops the fade and shows the
                                    // main menu.
                                    if (consumePressed()) {
                                        Input.fadeState = -1;
                                        showMenu(Input.mainMenu);
                                    }
                                    this.updateFade(dt);
                                    break;
                                }
                            }
                        }
                        // Counts unpaused frames, transitions included, and drives the blinking
                        // text in paint.
                        ++Input.frameCount;
                    }
                    catch (Exception ex) {}
                    repaintNow();
                }
                // Aims at 40 ms per frame: work taking 12 ms sleeps 28; from 30 ms on it sleeps
                // only 10, so other threads still get time.
                final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                if (elapsed < 30L) {
                    Thread.sleep(40L - elapsed);
                }
                else {
                    Thread.sleep(10L);
                }
            }
            catch (Exception ex) {}
        }
        // Reached once running is cleared, from the exit dialog or the demo screen; command 1 is
        // issued before the MIDlet is destroyed.
        GameScreen.runCommand(1);
        Input.midlet.destroyApp(true);
        Input.midlet.notifyDestroyed();
    }
    
    public final void paint(final Graphics graphics) {
        // An open transition covers whatever state is current, so that state's screen is not drawn
        // while it loads.
        if (Input.transitioning) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
            // Before any strings load only "..." is drawn, and keys are cleared so presses made
            // during loading are dropped.
            if (Input.strings == null) {
                Input.clearKeys();
                graphics.setColor(16777215);
                TextRenderer.drawText(0, graphics, "...", Input.screenWidth >> 1, Input.screenHeight - TextRenderer.lineHeights[0] >> 1, 17);
            }
            else {
                int n;
                int n2;
                // Tall screens place the label two font-3 lines and the bar one font-0 line above
                // the bottom; screens of 128 pixels or less use 6 and 4.
                if (Input.screenHeight > 128) {
                    n = Input.screenHeight - (TextRenderer.lineHeights[3] << 1);
                    n2 = Input.screenHeight - TextRenderer.lineHeights[0];
                }
                else {
                    n = Input.screenHeight - 6;
                    n2 = Input.screenHeight - 4;
                }
                if (Input.loadingLines != null && Input.transitionReady) {
                    // Bit 2 of frameCount shows the prompt for 4 frames and hides it for 4.
                    if ((Input.frameCount & 0x4) != 0x0) {
                        TextRenderer.drawText(0, graphics, lookupText(33, false), Input.screenWidth / 2, n, 33);
                    }
                }
                else {
                    TextRenderer.drawText(0, graphics, lookupText(32, false), Input.screenWidth / 2, n, 33);
                    // The band centre runs from 0 to screenWidth + barWidth: with width 176 and
                    // barWidth 44, progress 50% (51200) gives 51200 * 220 / 100 >> 10 = 110, minus
                    // 22 is 88, so the band is centred at 110.
                    drawGradientBar(graphics, 16777215, 0, (Input.barProgress * (Input.screenWidth + Input.barWidth) / 100 >> 10) - Input.barWidth / 2, n2, Input.barWidth, 2);
                }
                if (Input.loadingLines != null) {
                    // Hint lines run down from the top one font-3 line apart, starting one line
                    // down, or at 1 on small screens.
                    int n5 = TextRenderer.lineHeights[3];
                    if (Input.screenHeight <= 128) {
                        n5 = 1;
                    }
                    for (int i = 0; i < Input.loadingLines.length; ++i) {
                        TextRenderer.drawText(3, graphics, Input.loadingLines[i], Input.screenWidth / 2, n5, 17);
                        n5 += TextRenderer.lineHeights[3];
                    }
                }
            }
            return;
        }
        try {
            switch (Input.state) {
                case 3:
                case 40: {
                    fillScreen(graphics, 0);
                    // Subtraction binds tighter than the shift, so y is (screenHeight - line
                    // height) / 2, centring one line.
                    TextRenderer.drawText(0, graphics, (Input.strings == null) ? "..." : Input.strings[32], Input.screenWidth >> 1, Input.screenHeight - TextRenderer.lineHeights[0] >> 1, 17);
                    break;
                }
                case 4: {
                    fillScreen(graphics, 0);
                    TextRenderer.drawText(0, graphics, Input.strings[33], Input.screenWidth >> 1, Input.screenHeight - TextRenderer.lineHeights[0] >> 1, 17);
                    break;
                }
                case 100: {
                    this.game.paint(graphics);
                    drawFade(graphics);
                    break;
                }
                case 5: {
                    fillScreen(graphics, 0);
                    if (Input.brandImage != null) {
                        Input.brandImage.draw(graphics, Input.screenWidth - Input.brandImage.width >> 1, Input.screenHeight - Input.brandImage.height >> 1);
                    }
                    drawSoftKeys(graphics, 8);
                    drawFade(graphics);
                    break;
                }
                case 10: {
                    // The background prefers the game frame, then the logo on the title colour,
                    // then black.
                    if (Input.needsRepaint) {
                        if (this.game != null) {
                            this.game.paint(graphics);
                            drawFade(graphics);
                        }
                        else if (this.logoImage != null) {
                            fillScreen(graphics, 5715817);
                            this.logoImage.drawTransformed(graphics, Input.screenWidth >> 1, Input.screenHeight >> 1, 3);
                        }
                        else {
                            fillScreen(graphics, 0);
                        }
                        // An overlay first draws the menu beneath it: the active menu's
                        // parentMenu, or failing that its subMenu.
                        if (Input.overlayActive) {
                            if (Input.activeMenu.parentMenu != null) {
                                Input.activeMenu.parentMenu.paint(graphics, 0, 0);
                            }
                            else if (Input.activeMenu.subMenu != null) {
                                Input.activeMenu.subMenu.paint(graphics, 0, 0);
                            }
                        }
                        Input.needsRepaint = false;
                    }
                    Input.activeMenu.paint(graphics, 0, 0);
                    break;
                }
                case 30: {
                    fillScreen(graphics, 0);
                    Input.demoScreen.paint(graphics, 0, 0);
                    final int labelY = Input.screenHeight - TextRenderer.lineHeights[3] - 1;
                    int selectX;
                    int backX;
                    int selectAnchor;
                    int backAnchor;
                    // Swapping the soft keys puts each label on the other side.
                    if (Input.softKeysSwapped) {
                        // Anchors combine TOP with the side the label hugs, so RIGHT-anchored text
                        // ends at screenWidth - 1.
                        selectAnchor = Graphics.TOP | Graphics.RIGHT;
                        backAnchor = Graphics.TOP | Graphics.LEFT;
                        selectX = Input.screenWidth - 1;
                        backX = 1;
                    }
                    else {
                        selectAnchor = Graphics.TOP | Graphics.LEFT;
                        backAnchor = Graphics.TOP | Graphics.RIGHT;
                        selectX = 1;
                        backX = Input.screenWidth - 1;
                    }
                    // Before play the demo screen shows texts 230 and 231; after a game it shows
                    // text 229 and, with a demo URL in mode 2, text 232.
                    if (Input.demoState == 2) {
                        TextRenderer.drawText(3, graphics, lookupText(230, false), selectX, labelY, selectAnchor);
                        TextRenderer.drawText(3, graphics, lookupText(231, false), backX, labelY, backAnchor);
                        break;
                    }
                    if (Input.demoState != 3 && Input.demoState != 4) {
                        break;
                    }
                    if (Input.demoMode == 2 && Input.demoUrl != null) {
                        TextRenderer.drawText(3, graphics, lookupText(232, false), selectX, labelY, selectAnchor);
                    }
                    TextRenderer.drawText(3, graphics, lookupText(229, false), backX, labelY, backAnchor);
                    break;
                }
                case 2: {
                    fillScreen(graphics, 5715817);
                    drawGradientBar(graphics, 16777215, 5715817, Input.bgScroll, 0, Input.bgScrollStart, Input.screenHeight / 3);
                    // Moves 10 pixels per paint; once the left edge reaches screenWidth it
                    // restarts at -2 * screenWidth, off-screen left. With width 176 it starts at
                    // -35 and wraps to -352.
                    if ((Input.bgScroll += 10) >= Input.screenWidth) {
                        Input.bgScroll = -Input.screenWidth << 1;
                    }
                    this.logoImage.drawTransformed(graphics, Input.screenWidth >> 1, Input.screenHeight >> 1, 3);
                    if (isDemoMode()) {
                        TextRenderer.drawText(0, graphics, Input.strings[221], Input.screenWidth >> 1, Input.screenHeight - TextRenderer.lineHeights[0] >> 1, 17);
                    }
                    // Mask 0xC hides the prompt on 4 of every 16 frames, those with bits 2 and 3
                    // both clear.
                    if ((Input.frameCount & 0xC) != 0x0) {
                        TextRenderer.drawText(0, graphics, Input.strings[33], Input.screenWidth >> 1, Input.screenHeight - 1, 33);
                    }
                    drawFade(graphics);
                    break;
                }
            }
        }
        catch (Exception ex) {}
        // Anchor 36 is BOTTOM | LEFT, placing the rate just above the soft-key icons.
        if (Input.showFps == 1) {
            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(this.fpsText), 0, Input.screenHeight - Input.softKeyIcons[0].height, 36);
        }
    }
    
    /**
     * Runs once per frame with clamped dt: starting at 800 in state 1 with dt 40, the fade lifts
     * in 20 frames and ends at -1; state 0 stops at 800 and stays 0 until changed elsewhere.
     */
    private void updateFade(final int dt) {
        if (Input.fadeState == -1) {
            return;
        }
        if (Input.fadeState == 0) {
            if ((Input.fadeValue += dt) > 800) {
                Input.fadeValue = 800;
            }
            return;
        }
        if ((Input.fadeValue -= dt) <= 0) {
            Input.fadeValue = 0;
            Input.fadeState = -1;
        }
    }
    
    private void drawFade(final Graphics graphics) {
        if (Input.fadeState == -1) {
            return;
        }
        // Zero RGB with the alpha from Game.interpolate over 0 to 800 in the top byte gives a
        // black veil whose opacity follows fadeValue.
        GameScreen.fillColorRect(graphics, Game.interpolate(0, 255, Input.fadeValue, 800) << 24, 0, 0, Input.screenWidth, Input.screenHeight);
    }
    
    private void loadStartup() {
        // Text rendering is set up before the first transition so its "..." can be drawn.
        TextRenderer.init();
        setTransitionFull(true, false);
        try {
            // Soft key icons are laid out in a sheet five icons wide
            final Sprite sheet = new Sprite(loadResource(65549));
            final int iconWidth = sheet.width / 5;
            final short iconHeight = sheet.height;
            // Recomputed from the rounded icon width; there is one row, since iconHeight is the
            // whole sheet height. A width divisible by 5 gives exactly 5 icons.
            final int columns = sheet.width / iconWidth;
            final int rows = sheet.height / iconHeight;
            final Sprite[] icons = new Sprite[rows * columns];
            int index = 0;
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    icons[index++] = new Sprite(sheet, j * iconWidth, i * iconHeight, iconWidth, iconHeight);
                }
            }
            Input.softKeyIcons = icons;
        }
        catch (Exception ex) {}
        try {
            Menu.loadResources();
        }
        catch (Exception ex2) {}
        GameScreen.runCommand(0);
        GameScreen.runCommandWithArg(5, 0);
        String skPos;
        if ((skPos = getAppProperty("ms-skPos")) != null) {
            Input.softKeysSwapped = skPos.equals("1");
        }
        setDemoState(1);
        // Slots start empty so a missing or unreadable record 1 leaves three empty slots; settings
        // in record 0 load before slots in record 1.
        Input.slotData = new byte[3][0];
        loadRecord(0);
        loadRecord(1);
        ++Input.saveVersion;
        String multiLang;
        if ((multiLang = getAppProperty("ms-multiLang")) != null) {
            if (multiLang.equals("1")) {
                try {
                    // multi.dat holds an int count, then count display names for the menu, then
                    // count file names passed to loadLanguage, in the same order.
                    final byte[] resource = readResource("multi.dat", false);
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(resource);
                    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    final int count = dataInputStream.readInt();
                    final String[] array = new String[count];
                    this.languageNames = new String[count];
                    for (int i = 0; i < count; ++i) {
                        array[i] = dataInputStream.readUTF();
                    }
                    for (int j = 0; j < count; ++j) {
                        this.languageNames[j] = dataInputStream.readUTF();
                    }
                    this.languageMenu = Menu.createList(null, array, Input.screenWidth, Input.screenHeight, 0, true);
                    this.languageMenu.listener = this;
                    showMenu(this.languageMenu);
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    System.gc();
                }
                catch (Exception ex3) {}
            }
            else {
                // Any other value names the language file itself.
                this.loadLanguage(multiLang);
                showMenu(Input.startMenu);
            }
        }
        else {
            this.loadLanguage("lang.dat");
            showMenu(Input.startMenu);
        }
        // In the single-language paths this closes the bar opened above; with the language menu
        // showing, choosing a language opens and closes another transition.
        setTransitionFull(false, false);
    }
    
    /**
     * Memory held by the title logo is released before the Game is built; a demo build then shows
     * the demo screen (state 30, stage 2) and play starts only from there.
     */
    private void startGame(final boolean newGame) {
        setTransitionFull(true, false);
        GameScreen.runCommand(1);
        this.logoImage = null;
        System.gc();
        this.game = new Game(this, newGame);
        if (isDemoMode()) {
            setDemoState(2);
        }
        else {
            Input.state = 100;
        }
        setTransitionFull(false, false);
    }
    
    /**
     * The bar moves in 10% steps (barStep 10240) to 50% while the game is disposed, then to 100%
     * once the logo is back. State 40 is set after showMenu (which sets 10), so run's next frame
     * picks between the demo screen and the main menu.
     */
    public final void leaveGame() {
        setTransitionFull(true, false);
        setProgress(50, 10240);
        this.game.dispose();
        this.game = null;
        Input.pauseMenu = null;
        this.loadLogo();
        animateProgress(100);
        GameScreen.runCommandWithArg(5, 0);
        GameScreen.runCommandWithArg(3, 0);
        showMenu(Input.mainMenu);
        Input.state = 40;
        setTransitionFull(false, false);
        Input.clearKeys();
    }
    
    /**
     * Starts fully dark (fadeValue 800 in state 0), so the first updateSplash call loads
     * brand0.png at once.
     */
    private void startSplash() {
        Input.brandIndex = 0;
        Input.clearKeys();
        Input.state = 5;
        this.brandShowing = true;
        Input.fadeState = 0;
        Input.fadeValue = 800;
        this.updateSplash();
    }
    
    /**
     * Each brand image cycles: when fully dark, brandN.png loads and fades in; 2000 ms after the
     * load, fade-in included, it fades out again. A missing image, a load failure or key 64 ends
     * the splash: with brand0 and brand1 present, brand2.png is missing and the title appears.
     */
    private void updateSplash() {
        boolean skip = false;
        if (consumeKeyState(64, true)) {
            skip = true;
        }
        else if (this.brandShowing) {
            if (Input.fadeState == 0) {
                if (Input.fadeValue >= 800) {
                    try {
                        Input.brandImage = null;
                        final String string = "brand" + Input.brandIndex + ".png";
                        final byte[] resource;
                        if ((resource = readResource(string, false)) != null) {
                            Input.brandImage = new Sprite(resource);
                        }
                        if (Input.brandImage == null) {
                            skip = true;
                        }
                        ++Input.brandIndex;
                        this.splashStart = (int)System.currentTimeMillis();
                    }
                    catch (Exception ex) {
                        skip = true;
                    }
                    Input.fadeState = 1;
                }
            }
            else if (Input.fadeState == -1) {
                this.brandShowing = false;
            }
        }
        else if ((int)System.currentTimeMillis() - this.splashStart >= 2000) {
            Input.fadeState = 0;
            Input.fadeValue = 0;
            this.brandShowing = true;
        }
        // The title fades in from black with the band starting one band width left of the screen;
        // keys are cleared so the press that skipped does not also leave the title.
        if (skip) {
            Input.brandImage = null;
            loadLogo();
            Input.fadeState = 1;
            Input.fadeValue = 800;
            Input.bgScroll = -(Input.bgScrollStart = Input.screenWidth / 5);
            GameScreen.runCommandWithArg(3, 0);
            Input.clearKeys();
            Input.state = 2;
        }
    }
    
    public static void fillScreen(final Graphics graphics, final int colour) {
        graphics.setColor(colour);
        graphics.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
    }
    
    /**
     * On failure the logo stays null and state 10 paints black behind menus.
     */
    private void loadLogo() {
        try {
            this.logoImage = new Sprite(65559);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Strings load before fonts and menus, since buildMenus reads them; the transition opened here
     * is ignored when one is already open, as during startup.
     */
    private void loadLanguage(final String fileName) {
        setTransitionFull(true, false);
        loadStrings("/" + fileName);
        try {
            GameScreen.handleStringCommand(1, Input.strings[0]);
        }
        catch (Exception ex) {}
        // Fonts are loaded, and strings uppercased in loadStrings, only when GameScreen.bitmapFonts
        // is set.
        if (GameScreen.bitmapFonts) {
            TextRenderer.loadFont(0);
            TextRenderer.loadFont(1);
            TextRenderer.loadFont(2);
            TextRenderer.loadFont(3);
        }
        this.buildMenus();
    }
    
    /**
     * Flags pick icons: 1, or else 4, draws icon 1 or 3 on the right; 2, or else 8, draws icon 0
     * or 2 on the left; swapping mirrors the sides. The right x leaves one pixel at the edge.
     */
    public static void drawSoftKeys(final Graphics graphics, final int n) {
        final int n2 = Input.screenWidth - Input.softKeyIcons[0].width - 1;
        final int n3 = Input.screenHeight - Input.softKeyIcons[0].height;
        if ((n & 0x1) != 0x0) {
            Input.softKeyIcons[1].draw(graphics, Input.softKeysSwapped ? 1 : n2, n3);
        }
        else if ((n & 0x4) != 0x0) {
            Input.softKeyIcons[3].draw(graphics, Input.softKeysSwapped ? 1 : n2, n3);
        }
        if ((n & 0x2) != 0x0) {
            Input.softKeyIcons[0].draw(graphics, Input.softKeysSwapped ? n2 : 1, n3);
        }
        else if ((n & 0x8) != 0x0) {
            Input.softKeyIcons[2].draw(graphics, Input.softKeysSwapped ? n2 : 1, n3);
        }
    }
    
    /**
     * Passes its argument as the on or off switch and never asks for hint lines.
     */
    public static void setTransition(final boolean showHints) {
        setTransitionFull(showHints, false);
    }
    
    /**
     * Opening while open is ignored. Opening resets the bar to 0 with a 1% step and may pick one
     * of hint texts 45 to 50; in state 3 nothing is marked open. Closing fills the bar; with hints
     * it waits for a key, clearing keys first so an earlier press cannot dismiss it, otherwise it
     * draws the full bar once and closes.
     */
    public static void setTransitionFull(final boolean transitioning, final boolean showHints) {
        if (transitioning) {
            if (Input.transitioning) {
                return;
            }
            Input.transitionReady = false;
            Input.barWidth = Input.screenWidth / 4;
            Input.barTarget = 0;
            Input.barProgress = 0;
            Input.barStep = 1024;
            if (showHints) {
                Input.loadingLines = wrapText(lookupText(45 + randomNonNegative(6), true), Input.screenWidth, 3);
            }
            if (Input.state != 3) {
                Input.transitioning = true;
                repaintNow();
            }
        }
        else {
            Input.barTarget = 102400;
            Input.barProgress = 102400;
            if (Input.loadingLines != null) {
                Input.transitionReady = true;
                clearKeys();
            }
            else {
                advanceProgress();
                Input.transitioning = false;
            }
        }
    }
    
    /**
     * Changes the step only while a transition is open, then moves towards percent; 10240 makes
     * each advance 10%.
     */
    public static void setProgress(final int percent, final int barStep) {
        if (Input.transitioning) {
            Input.barStep = barStep;
            animateProgress(percent);
        }
    }
    
    /**
     * The bar first jumps to the previous target, so each call completes the last segment: going
     * from 0 to 50 sets barProgress 0 and barTarget 51200, then steps once.
     */
    public static void animateProgress(final int percent) {
        if (Input.transitioning) {
            Input.barProgress = Input.barTarget;
            Input.barTarget = percent << 10;
            advanceProgress();
        }
    }
    
    /**
     * Progress never passes the target; each call repaints at once, including the calls from
     * loadResource and openResourceStream while loading.
     */
    private static void advanceProgress() {
        if (Input.transitioning) {
            if ((Input.barProgress += Input.barStep) > Input.barTarget) {
                Input.barProgress = Input.barTarget;
            }
            repaintNow();
        }
    }
    
    /**
     * Draws pairs of 1-pixel columns outward from the centre x + width/2. centreColour is at the
     * centre, blending towards edgeColour over width steps. The band is therefore nearly 2*width
     * wide. For x=88 and width=44 it spans x 67 to 153.
     */
    private static void drawGradientBar(final Graphics graphics, final int centreColour, final int edgeColour, final int x, final int y, final int width, final int height) {
        final int centreX = x + width / 2;
        for (int i = 0; i < width; ++i) {
            graphics.setColor(Game.interpolate(centreColour, edgeColour, i, width));
            graphics.fillRect(centreX - i, y, 1, height);
            graphics.fillRect(centreX + i, y, 1, height);
        }
    }
    
    /**
     * Builds the main, exit and start menus from strings. The usual order is strings 4 to 9 with
     * up-sell text 222 at index 1, giving 4, 222, 5, 6, 7, 8, 9; a demo build puts text 227 first
     * and 222 at index 2. Choices are matched with ==, so items must be the very String objects
     * from strings.
     */
    private void buildMenus() {
        final String[] startItems = { Input.strings[30], Input.strings[31] };
        final String upSell;
        if ((upSell = getAppProperty("ms-upSell")) != null) {
            Input.upSellMode = Integer.parseInt(upSell);
        }
        if (Input.upSellMode != 0) {
            Input.upSellUrl = getAppProperty("ms-upSellUrl");
            if (Input.upSellMode == 2 && Input.upSellUrl == null) {
                Input.upSellMode = 0;
            }
            final String upSellFlashValue;
            if ((upSellFlashValue = getAppProperty("ms-upSellFlash")) != null) {
                Input.upSellFlash = upSellFlashValue.equals("1");
            }
            if (Input.upSellFlash) {
                try {
                    Input.upSellImage = new Sprite(readResource("gman.png", false));
                }
                catch (Exception ex) {}
            }
        }
        final Vector vector = new Vector();
        int n = 1;
        if (isDemoMode()) {
            // The demo title replaces entry 4 by reference, so the start-game check against
            // strings[4] still matches it.
            Input.strings[4] = Input.strings[221];
        }
        for (int i = 4; i <= 9; ++i) {
            vector.addElement(Input.strings[i]);
        }
        if (isDemoMode()) {
            final String s;
            if ((s = (String)getOptionalItem(0)) != null) {
                vector.insertElementAt(s, 0);
            }
            ++n;
        }
        if (Input.upSellMode != 0) {
            vector.insertElementAt(Input.strings[222], n);
        }
        final String[] array = new String[vector.size()];
        for (int j = 0; j < array.length; ++j) {
            array[j] = (String)vector.elementAt(j);
        }
        // The main menu is placed at half the width and five eighths of the height, its height
        // three quarters of the screen less two soft-key heights.
        Input.menuHeight = Input.screenHeight * 3 / 4 - (Input.softKeyIcons[0].height << 1);
        Input.menuY = Input.screenHeight * 5 / 8;
        (Input.mainMenu = Menu.createList(null, array, Input.screenWidth, Input.menuHeight, 0, true)).setPosition(Input.screenWidth / 2, Input.menuY, 3);
        Input.mainMenu.listener = this;
        (Input.exitConfirm = Menu.createList(Input.strings[9], startItems, Input.screenWidth, Input.screenHeight, 0, true)).listener = this;
        (Input.startMenu = Menu.createList(Input.strings[29], startItems, Input.screenWidth, Input.screenHeight, 0, true)).listener = this;
        buildOptionsMenu();
    }
    
    /**
     * Labels show the current setting: music on gives text 23, off 24; vibration on gives 25, off
     * 26. Rebuilt when the start menu sets music.
     */
    private void buildOptionsMenu() {
        final String[] items = { Input.strings[Input.musicOn ? 23 : 24], Input.strings[Input.vibrationOn ? 25 : 26] };
        (Input.optionsMenu = Menu.createList(Input.strings[6], items, Input.screenWidth, Input.screenHeight, 0, true)).listener = this;
    }
    
    /**
     * Null is ignored. Every call clears overlayActive, so callers that want an overlay set it
     * afterwards, and forces a full repaint in state 10.
     */
    public static void showMenu(final Menu activeMenu) {
        if (activeMenu == null) {
            return;
        }
        Input.overlayActive = false;
        Input.activeMenu = activeMenu;
        activeMenu.resetFade();
        Input.needsRepaint = true;
        Input.state = 10;
    }
    
    /**
     * A fresh help menu each time, returning to whichever menu opened it.
     */
    private void showHelpMenu(final Menu parentMenu) {
        (Input.helpMenu = Menu.createList(Input.strings[7], new String[] { Input.strings[15], Input.strings[16], Input.strings[17] }, Input.screenWidth, Input.screenHeight, 0, true)).listener = this;
        Input.helpMenu.parentMenu = parentMenu;
        showMenu(Input.helpMenu);
    }
    
    /**
     * Action 64 acts on the chosen item and 128 mostly drops this class's reference to the menu;
     * texts are matched with ==, relying on items being the very objects from strings.
     */
    public final void handleMenuAction(final Menu menu, final int index, final int action) {
        final String text = menu.items[index];
        if (menu == Input.mainMenu) {
            if (action == 64) {
                if (text == Input.strings[4]) {
                    this.startGame(true);
                }
                else if (text == Input.strings[5]) {
                    (Input.slotInfoMenu = Menu.createTable(text, buildSlotLabels(Input.slotData), true)).parentMenu = menu;
                    Input.slotInfoMenu.listener = this;
                    showMenu(Input.slotInfoMenu);
                }
                else if (text == Input.strings[6]) {
                    Input.optionsMenu.parentMenu = menu;
                    showMenu(Input.optionsMenu);
                }
                else if (text == Input.strings[7]) {
                    this.showHelpMenu(menu);
                }
                else if (text == Input.strings[8]) {
                    // Each %U in text 27 takes the next value in turn: strings[1], then the
                    // MIDlet-Version property or "?".
                    String version;
                    if ((version = getAppProperty("MIDlet-Version")) == null) {
                        version = "?";
                    }
                    final String[] values = { Input.strings[1], version };
                    String about = lookupText(27, false);
                    if (values.length == 1) {
                        about = replacePlaceholder(about, "%U", values[0]);
                    }
                    else {
                        for (int i = 0; i < values.length; ++i) {
                            about = replacePlaceholder(about, "%U", values[i]);
                        }
                    }
                    final Menu dialog;
                    (dialog = Menu.createDialog(text, null, about, Input.screenWidth, Input.screenHeight, 0, true)).parentMenu = menu;
                    showMenu(dialog);
                }
                else if (text == Input.strings[9]) {
                    // Confirmation dialogs start on index 1, the second item (text 31).
                    Input.exitConfirm.selectedIndex = 1;
                    Input.exitConfirm.parentMenu = menu;
                    showMenu(Input.exitConfirm);
                }
                if (text == Input.strings[222]) {
                    // Mode 2 opens the URL through handleStringCommand; any other mode shows text
                    // 223.
                    if (Input.upSellMode == 2 && Input.upSellUrl != null) {
                        final String url;
                        if ((url = getAppProperty("ms-upSellUrl")) != null) {
                            try {
                                GameScreen.handleStringCommand(0, url);
                            }
                            catch (Exception ex) {}
                        }
                    }
                    else {
                        final Menu dialog = createDialog(Input.strings[222], lookupText(223, false), Input.mainMenu, null);
                        dialog.parentMenu = menu;
                        showMenu(dialog);
                    }
                }
                // Matches because lookupText returns the array element itself, the same object
                // buildMenus inserted.
                if (isDemoMode() && text == getOptionalItem(0)) {
                    handleOptionalAction(0, null);
                }
            }
        }
        else if (menu == Input.pauseMenu) {
            if (action == 64) {
                if (text == Input.strings[6]) {
                    Input.optionsMenu.parentMenu = menu;
                    showMenu(Input.optionsMenu);
                }
                else if (text == Input.strings[2]) {
                    (Input.quitDialog = Menu.createList(Input.strings[14], new String[] { Input.strings[30], Input.strings[31] }, Input.screenWidth, Input.screenHeight, 0, true)).listener = this;
                    Input.quitDialog.parentMenu = menu;
                    Input.quitDialog.selectedIndex = 1;
                    showMenu(Input.quitDialog);
                }
                else if (text == Input.strings[10]) {
                    // Saving and game info need a live game; otherwise the choice does nothing.
                    if (this.game != null) {
                        (Input.loadSlotMenu = Menu.createTable(text, buildSlotLabels(Input.slotData), false)).parentMenu = menu;
                        Input.loadSlotMenu.listener = this;
                        showMenu(Input.loadSlotMenu);
                    }
                }
                else if (text == Input.strings[11]) {
                    if (this.game != null) {
                        final Menu infoMenu;
                        (infoMenu = Menu.createInfoMenu(this.game)).parentMenu = menu;
                        showMenu(infoMenu);
                    }
                }
                else if (text == Input.strings[7]) {
                    this.showHelpMenu(menu);
                }
            }
            else if (action == 128) {
                // Leaving the pause menu issues command 2 and drops the reference.
                GameScreen.runCommand(2);
                Input.pauseMenu = null;
            }
        }
        else if (menu == Input.helpMenu) {
            if (action == 64) {
                if (text == Input.strings[15]) {
                    showMenu(createDialog(Input.strings[15], lookupText(41, false), menu, null));
                }
                else if (text == Input.strings[16]) {
                    showMenu(createDialog(Input.strings[16], lookupText(42, false) + lookupText(43, false), menu, null));
                }
                else if (text == Input.strings[17]) {
                    showMenu(createDialog(Input.strings[17], lookupText(44, true), menu, null));
                }
            }
            else if (action == 128) {
                Input.helpMenu = null;
            }
        }
        else if (menu == Input.quitDialog) {
            if (action == 64) {
                if (text == Input.strings[30]) {
                    this.leaveGame();
                }
                else {
                    // Anything other than text 30 returns to the pause menu.
                    showMenu(menu.parentMenu);
                }
                Input.quitDialog = null;
            }
            else if (action == 128) {
                Input.quitDialog = null;
            }
        }
        else if (menu == Input.startupDialog) {
            if (action == 64) {
                // The slot table offered here saves the current game when a slot is chosen, like
                // the pause-menu one, but allows going back; the other answer resumes play.
                if (text == Input.strings[30]) {
                    (Input.loadSlotMenu = Menu.createTable(lookupText(10, false), buildSlotLabels(Input.slotData), false)).backAllowed = true;
                    Input.loadSlotMenu.listener = this;
                    showMenu(Input.loadSlotMenu);
                }
                else {
                    Input.state = 100;
                }
                Input.startupDialog = null;
            }
            else if (action == 128) {
                Input.startupDialog = null;
            }
        }
        else if (menu == Input.loadSlotMenu) {
            if (action == 64) {
                if (this.game != null) {
                    Input.selectedSlot = index;
                    // An occupied slot asks first, drawing the dialog over the table; an empty
                    // slot is saved straight away.
                    if (Input.slotData[index].length != 0) {
                        (Input.overwriteDialog = Menu.createList(lookupText(21, false), new String[] { Input.strings[30], Input.strings[31] }, Input.screenWidth, Input.screenHeight, 0, true)).listener = this;
                        Input.overwriteDialog.parentMenu = menu;
                        Input.overwriteDialog.selectedIndex = 1;
                        showMenu(Input.overwriteDialog);
                        Input.overlayActive = true;
                    }
                    else {
                        this.saveToSlot(menu, Input.selectedSlot);
                    }
                }
            }
            else if (action == 128) {
                Input.loadSlotMenu = null;
            }
        }
        else if (menu == Input.overwriteDialog) {
            // Only text 30 with action 64 saves; text 31 or action 128 returns to the table, and
            // any other action just drops the dialog.
            if (text == Input.strings[30] && action == 64) {
                this.saveToSlot(menu.parentMenu, Input.selectedSlot);
            }
            else if ((text == Input.strings[31] && action == 64) || action == 128) {
                showMenu(menu.parentMenu);
            }
            Input.overwriteDialog = null;
        }
        else if (menu == Input.slotInfoMenu) {
            // startGame must run before loadRecord, because loadRecord applies state only to an
            // existing game screen.
            if (action == 64 && Input.slotData[index].length != 0) {
                this.startGame(false);
                loadRecord(2 + index);
            }
            if (action == 64 || action == 128) {
                Input.slotInfoMenu = null;
            }
        }
        else if (menu == Input.optionsMenu) {
            if (action == 64) {
                // Each toggle relabels the entry with its opposite text; music off issues command
                // 1, music on issues command 3 with 10 under the pause menu or command 2
                // elsewhere.
                if (text == Input.strings[23]) {
                    Input.musicOn = false;
                    menu.setItem(Input.strings[24]);
                    GameScreen.runCommand(1);
                }
                else if (text == Input.strings[24]) {
                    Input.musicOn = true;
                    menu.setItem(Input.strings[23]);
                    if (menu.parentMenu == Input.pauseMenu) {
                        GameScreen.runCommandWithArg(3, 10);
                    }
                    else {
                        GameScreen.runCommand(2);
                    }
                }
                else if (text == Input.strings[25]) {
                    Input.vibrationOn = false;
                    menu.setItem(Input.strings[26]);
                }
                else if (text == Input.strings[26]) {
                    Input.vibrationOn = true;
                    menu.setItem(Input.strings[25]);
                    GameScreen.vibrate(250);
                }
            }
        }
        else if (menu == Input.exitConfirm) {
            if (text == Input.strings[30] && action == 64) {
                // The loop ends on its next check and the MIDlet is destroyed there.
                Input.running = false;
            }
            else if ((text == Input.strings[31] && action == 64) || action == 128) {
                showMenu(Input.mainMenu);
            }
        }
        else if (menu == Input.startMenu) {
            // Either answer sets music for this session only, since record 0 does not store it,
            // rebuilds the option labels and starts the splash.
            if (text == Input.strings[30]) {
                Input.musicOn = true;
                buildOptionsMenu();
                this.startSplash();
            }
            else if (text == Input.strings[31]) {
                Input.musicOn = false;
                buildOptionsMenu();
                this.startSplash();
            }
        }
        else if (menu == this.languageMenu) {
            // Uses the menu's selected index into the parallel file-name array, then frees the
            // names.
            this.loadLanguage(this.languageNames[this.languageMenu.selectedIndex]);
            this.languageNames = null;
            showMenu(Input.startMenu);
            setTransitionFull(false, false);
        }
        if (isDemoMode() && menu == getOptionalItem(1)) {
            handleOptionalAction(1, text);
        }
    }
    
    /**
     * Writes the full game state to record 2 + slot, then the slot's summary from saveState into
     * record 1, refreshes the table and shows text 13 with the table as its subMenu, marked as an
     * overlay.
     */
    private void saveToSlot(final Menu subMenu, final int slot) {
        saveRecord(2 + slot);
        try {
            Input.slotData[slot] = this.game.saveState();
        }
        catch (Exception ex) {}
        saveRecord(1);
        subMenu.columns = buildSlotLabels(Input.slotData);
        final Menu dialog = Menu.createDialog(null, null, lookupText(13, false), Input.screenWidth, Input.screenHeight / 2, 0, true);
        dialog.subMenu = subMenu;
        showMenu(dialog);
        Input.overlayActive = true;
    }
    
    /**
     * Returns cells indexed [row][slot]: row 0 is text 19 when empty, else text 20 with the slot's
     * first byte; row 1 the text whose index is the next short; row 2 "$ " and the next int. A
     * summary that fails to read stops the filling, leaving later cells null.
     */
    private static String[][] buildSlotLabels(final byte[][] array) {
        final String[][] array2 = new String[3][3];
        try {
            for (int i = 0; i < 3; ++i) {
                if (array[i].length == 0) {
                    array2[0][i] = lookupText(19, false);
                    array2[1][i] = "";
                    array2[2][i] = "";
                }
                else {
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array[i]);
                    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    array2[0][i] = formatText(20, String.valueOf(dataInputStream.read()));
                    array2[1][i] = lookupText(dataInputStream.readShort(), false);
                    array2[2][i] = "$ " + dataInputStream.readInt();
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    System.gc();
                }
            }
        }
        catch (Exception ex) {}
        return array2;
    }
    
    private static Menu createDialog(final String title, final String text, final Menu parentMenu, final Menu subMenu) {
        final Menu dialog;
        (dialog = Menu.createDialog(title, null, text, Input.screenWidth, Input.screenHeight, 0, true)).parentMenu = parentMenu;
        dialog.subMenu = null;
        return dialog;
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
    }
    
    /**
     * Record ids start at 1, so index n reads record n + 1, and only when the store already has
     * more than n records. 0 gives saveVersion and vibrationOn, 1 three summaries each preceded by
     * a one-byte length, and 2 up hands the whole record to the current game.
     */
    private void loadRecord(final int n) {
        final String storeName = "SW";
        RecordStore openRecordStore = null;
        try {
            if ((openRecordStore = RecordStore.openRecordStore(storeName, true)).getNumRecords() > n) {
                final byte[] record = openRecordStore.getRecord(n + 1);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                if (n == 0) {
                    Input.saveVersion = dataInputStream.readInt();
                    Input.vibrationOn = dataInputStream.readBoolean();
                }
                else if (n == 1) {
                    for (int i = 0; i < 3; ++i) {
                        final int n3 = dataInputStream.read();
                        Input.slotData[i] = new byte[n3];
                        dataInputStream.read(Input.slotData[i]);
                    }
                }
                else if (n >= 2 && this.game != null) {
                    this.game.loadState(record);
                }
                dataInputStream.close();
                byteArrayInputStream.close();
                System.gc();
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            // An empty padded record reads as null and throws above; the store is closed all the same.
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Uses the same layouts as loadRecord; returns false when the store could not be opened or
     * written.
     */
    public final boolean saveRecord(final int n) {
        final String storeName = "SW";
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(storeName, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (n == 0) {
                dataOutputStream.writeInt(Input.saveVersion);
                dataOutputStream.writeBoolean(Input.vibrationOn);
            }
            else if (n == 1) {
                for (int i = 0; i < 3; ++i) {
                    // write(int) stores the length as one byte, matching the single read() in
                    // loadRecord.
                    dataOutputStream.write(Input.slotData[i].length);
                    dataOutputStream.write(Input.slotData[i]);
                }
            }
            else if (n >= 2) {
                dataOutputStream.write(this.game.getState());
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            // Pad the store with empty records up to the requested index
            if (openRecordStore.getNumRecords() <= n) {
                // With one record stored and n = 3, records 2 and 3 are added empty and the data
                // becomes record 4.
                for (int numRecords = openRecordStore.getNumRecords(); numRecords <= n; ++numRecords) {
                    if (numRecords == n) {
                        openRecordStore.addRecord(byteArray, 0, byteArray.length);
                    }
                    else {
                        openRecordStore.addRecord(new byte[0], 0, 0);
                    }
                }
            }
            else {
                openRecordStore.setRecord(n + 1, byteArray, 0, byteArray.length);
            }
            openRecordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
            return false;
        }
    }
    
    /**
     * The file holds an int count and that many UTF strings; with bitmap fonts each is uppercased.
     * Failures are swallowed, leaving strings as far as reading got.
     */
    private static void loadStrings(final String name) {
        try {
            final InputStream stream = Input.instance.getClass().getResourceAsStream(name);
            final DataInputStream data;
            Input.strings = new String[(data = new DataInputStream(stream)).readInt()];
            for (int i = 0; i < Input.strings.length; ++i) {
                Input.strings[i] = data.readUTF();
                if (GameScreen.bitmapFonts) {
                    Input.strings[i] = Input.strings[i].toUpperCase();
                }
            }
            stream.close();
            data.close();
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    public static String getText(final int index) {
        return lookupText(index, false);
    }
    
    /**
     * An index past the end gives "No text: index" instead of throwing. With withKeys set, "%K0",
     * "%K1" and so on take GameScreen.digitStrings, first occurrence each.
     */
    private static String lookupText(final int index, final boolean withKeys) {
        if (Input.strings != null && index < Input.strings.length) {
            String text = Input.strings[index];
            if (withKeys) {
                for (int i = 0; i < GameScreen.digitStrings.length; ++i) {
                    text = replacePlaceholder(text, "%K" + i, GameScreen.digitStrings[i]);
                }
            }
            return text;
        }
        return "No text: " + index;
    }
    
    public static String formatText(final int index, final String value) {
        return replacePlaceholder(lookupText(index, false), "%U", value);
    }
    
    /**
     * Replaces only the first occurrence: "Slot %U" with "2" gives "Slot 2", and a string without
     * the key comes back unchanged.
     */
    private static String replacePlaceholder(final String s, final String s2, final String s3) {
        final int index;
        if ((index = s.indexOf(s2)) != -1) {
            return s.substring(0, index) + s3 + s.substring(index + s2.length());
        }
        return s;
    }
    
    // Splits text into lines that fit the given width in font 3
    public static String[] wrapText(final String text, final int maxWidth, final int font) {
        // Grows each line break by break until it is too wide, then falls back to the previous
        // break. If each character were 6 pixels and maxWidth 60, "one two three" tries "one",
        // "one two", then "one two three" (78 pixels), so "one two" is emitted and "three" starts
        // the next line. A newline ends a line and is skipped.
        final Vector vector = new Vector();
        int lineStart = 0;
        final int length = text.length();
        String line = null;
        while (true) {
            int pos = lineStart;
            final int newline = text.indexOf('\n', pos);
            while (true) {
                final int prevPos = pos;
                final String prevLine = line;
                pos = findLineBreak(text, pos);
                if (newline > -1 && newline < pos) {
                    pos = newline;
                }
                line = text.substring(lineStart, pos).trim();
                if (TextRenderer.stringWidth(3, line) > maxWidth) {
                    // A first word too wide on its own is cut to its longest fitting prefix, and
                    // the rest continues on the next line.
                    if (prevPos == lineStart) {
                        for (int i = line.length() - 1; i > 0; --i) {
                            final String substring = line.substring(0, i);
                            if (TextRenderer.stringWidth(3, substring) <= maxWidth) {
                                pos = prevPos + i;
                                line = substring;
                                break;
                            }
                        }
                    }
                    else {
                        pos = prevPos;
                        line = prevLine;
                    }
                }
                else if (pos == newline) {
                    ++pos;
                }
                else if (pos < length) {
                    continue;
                }
                vector.addElement(line);
                lineStart = pos;
                if (pos < length) {
                    break;
                }
                final String[] array = new String[vector.size()];
                vector.copyInto(array);
                return array;
            }
        }
    }
    
    /**
     * Returns the index just after the next space, or the text length; a wide character is a break
     * on its own, and one inside a word ends the word before it. From 0 in "ab cd" it returns 3.
     */
    private static int findLineBreak(final String s, int n) {
        if (isWideChar(s.charAt(n))) {
            return n + 1;
        }
        int n2;
        while ((n2 = s.indexOf(' ', n)) == 0) {
            ++n;
        }
        if (n2 == -1) {
            n2 = s.length();
        }
        else {
            ++n2;
        }
        for (int i = n + 1; i < n2; ++i) {
            if (isWideChar(s.charAt(i))) {
                n2 = i;
                break;
            }
        }
        return n2;
    }
    
    /**
     * Covers the CJK blocks from U+2E80 up to, not including, Hangul syllables at U+AC00, CJK
     * compatibility ideographs U+F900 to U+FAFF and fullwidth forms U+FF00 to U+FFDF.
     */
    private static boolean isWideChar(final int c) {
        return (c >= 0x2E80 && c < 0xAC00) || (c >= 0xF900 && c < 0xFB00) || (c >= 0xFF00 && c < 0xFFE0);
    }
    
    /**
     * Trimmed JAD or manifest value, or null when absent.
     */
    private static String getAppProperty(final String name) {
        String value;
        if ((value = Input.midlet.getAppProperty(name)) != null) {
            value = value.trim();
            return value;
        }
        return null;
    }
    
    /**
     * Keeps the sign of nextInt, so bound 6 gives -5 to 5.
     */
    public static int randomBelow(final int bound) {
        return Input.random.nextInt() % bound;
    }
    
    /**
     * Bound 6 gives 0 to 5; the remainder is taken before abs, so Integer.MIN_VALUE cannot reach
     * abs.
     */
    public static int randomNonNegative(final int bound) {
        return Math.abs(Input.random.nextInt() % bound);
    }
    
    public static boolean consumeKey(final int mask) {
        return consumeKeyState(mask, true);
    }
    
    /**
     * A hit clears every pressed bit, not only n; with b set it also stops auto-repeat when n is
     * exactly the repeating mask. Held bits stay.
     */
    public static boolean consumeKeyState(final int n, final boolean b) {
        if ((Input.pressedKeys & n) != 0x0) {
            Input.pressedKeys = 0;
            if (b && Input.lastKeyMask == n) {
                Input.lastKeyMask = 0;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Any pressed key counts, and then all key state, held and repeating included, is cleared.
     */
    private static boolean consumePressed() {
        if (Input.pressedKeys != 0) {
            Input.pressedKeys = 0;
            clearKeys();
            return true;
        }
        return false;
    }
    
    public static void clearKeys() {
        Input.lastKeyMask = (Input.pressedKeys = (Input.heldKeys = 0));
    }
    
    /**
     * Forgets one key entirely, stopping its repeat when it is the repeating mask.
     */
    public static void clearKeyBit(final int n) {
        Input.heldKeys &= ~n;
        Input.pressedKeys &= ~n;
        if (n == Input.lastKeyMask) {
            Input.lastKeyMask = 0;
        }
    }
    
    /**
     * Runs on the event thread, synchronized with run's repeat block. Codes -36 and -37 are
     * ignored. Each press sets a 500 ms first-repeat delay; a mapping that throws leaves the masks
     * unchanged.
     */
    public final synchronized void keyPressed(final int n) {
        if (n == -36 || n == -37) {
            return;
        }
        try {
            Input.heldKeys |= (Input.lastKeyMask = mapKeyToAction(n));
            Input.pressedKeys |= Input.lastKeyMask;
            Input.keyHoldTime = 0;
            Input.keyRepeatDelay = 500;
            Input.lastKeyCode = n;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Clears only the held bit; a press and release between two frames still leaves its pressed
     * bit for the loop.
     */
    public final synchronized void keyReleased(final int keyCode) {
        try {
            final int mask = mapKeyToAction(keyCode);
            Input.heldKeys &= ~mask;
            if (mask == Input.lastKeyMask) {
                Input.lastKeyMask = 0;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * serviceRepaints waits until the queued paint has run, so the loading bar shows during long
     * loads on the loop thread.
     */
    private static void repaintNow() {
        Input.instance.repaint();
        Input.instance.serviceRepaints();
    }
    
    // Replaces the PLTE chunk of PNG data with the given chunk bytes
    public static byte[] replacePalette(final byte[] array, final byte[] array2) {
        // A PNG starts with an 8-byte signature and a 25-byte IHDR chunk, so 37 is where the type
        // of the next chunk sits. That offset is used when no "PLTE" bytes are found.
        int n = 37;
        for (int i = 0; i < array.length - 4; ++i) {
            if (array[i] == 'P' && array[i + 1] == 'L' && array[i + 2] == 'T' && array[i + 3] == 'E') {
                n = i;
                break;
            }
        }
        // n2 is the chunk's length field: the 4-byte big-endian length plus 12 for the length,
        // type and CRC fields gives the whole chunk, which is replaced by array2 as given. A
        // 16-colour palette has length 48, so 60 bytes are swapped for array2.
        final int n2 = n - 4;
        int n3 = (array[n2] & 0xFF) << 24 | (array[n2 + 1] & 0xFF) << 16 | (array[n2 + 2] & 0xFF) << 8 | (array[n2 + 3] & 0xFF);
        n3 += 12;
        final byte[] result = new byte[array.length - n3 + array2.length];
        System.arraycopy(array, 0, result, 0, n2);
        System.arraycopy(array2, 0, result, n2, array2.length);
        System.arraycopy(array, n2 + n3, result, n2 + array2.length, array.length - (n2 + n3));
        return result;
    }
    
    public static void stopRunning() {
        Input.running = false;
    }
    
    public static void saveClip(final Graphics graphics) {
        Input.clipX = graphics.getClipX();
        Input.clipY = graphics.getClipY();
        Input.clipWidth = graphics.getClipWidth();
        Input.clipHeight = graphics.getClipHeight();
    }
    
    public static void restoreClip(final Graphics graphics) {
        graphics.setClip(Input.clipX, Input.clipY, Input.clipWidth, Input.clipHeight);
    }
    
    /**
     * The .sprite file, after its skipped header, gives a count, a frame width and a frame height,
     * then count pairs of a source frame index and a transform passed to Sprite. Frames are cut
     * from name.png in a grid. Without that image they come from name_0.png, name_1.png and so on.
     * Checked exceptions are rethrown unchecked.
     */
    public static Sprite[] loadSpriteSheet(final String name) {
        try {
            final InputStream stream = openResourceStream(name + ".sprite");
            // Header values are single unsigned bytes read after the 4 bytes openResourceStream
            // skips, so count and frame sizes are at most 255.
            final int count = stream.read();
            final int frameWidth = stream.read();
            final int frameHeight = stream.read();
            final Sprite[] sprites = new Sprite[count];
            final Sprite[] frames = new Sprite[count];
            Sprite sheet = null;
            try {
                sheet = new Sprite(name + ".png");
            }
            catch (Exception ex) {}
            if (sheet != null) {
                final int columns = sheet.width / frameWidth;
                final int rows = sheet.height / frameHeight;
                int index = 0;
                for (int i = 0; i < rows; ++i) {
                    for (int j = 0; j < columns; ++j) {
                        frames[index] = new Sprite(sheet, j * frameWidth, i * frameHeight, frameWidth, frameHeight);
                        ++index;
                    }
                }
            }
            else {
                try {
                    for (int k = 0; k < count; ++k) {
                        frames[k] = new Sprite(name + "_" + k + ".png");
                    }
                }
                catch (Exception ex2) {}
            }
            // Frames are shared: several entries may reuse one frame with different transforms.
            for (int l = 0; l < count; ++l) {
                final int frame = stream.read();
                final int transform = stream.read();
                sprites[l] = new Sprite(frames[frame], transform);
            }
            stream.close();
            System.gc();
            return sprites;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    // High 16 bits select the pak file (0 for a loose .res file), low 16 bits the entry
    public static byte[] loadResource(final int n) {
        // 0x00020005 reads entry 5 of 2.pak and 7 reads 7.res; -1 gives null. Every other call
        // nudges the loading bar.
        if (n == -1) {
            return null;
        }
        advanceProgress();
        if (Input.resourceCache == null) {
            Input.resourceCache = new Hashtable();
        }
        byte[] resource;
        // Only loose files enter the cache and nothing here removes them; pak entries live only
        // until another pak loads.
        if ((resource = (byte[])Input.resourceCache.get(new Integer(n))) != null) {
            return resource;
        }
        final int n2 = n & 0xFFFF;
        final int n3 = n >> 16 & 0xFFFF;
        byte[] loaded = null;
        try {
            if (n3 == 0) {
                loaded = readResource(n2 + ".res", true);
                Input.resourceCache.put(new Integer(n), loaded);
                return loaded;
            }
            if (Input.currentPak != n3) {
                loadPak(n3);
            }
            return Input.pakData[n2];
        }
        catch (Exception ex) {
            return loaded;
        }
    }
    
    /**
     * Looks up the name's hashCode in the current pak; if absent and pak 1 is not loaded, loads
     * pak 1 and tries again. Null when still not found.
     */
    public static byte[] loadResourceByName(final String s) {
        int n;
        if ((n = findResourceIndex(s.hashCode())) == -1) {
            for (int i = 1; i <= 1; ++i) {
                if (1 != Input.currentPak) {
                    loadPak(1);
                    if ((n = findResourceIndex(s.hashCode())) != -1) {
                        break;
                    }
                }
            }
        }
        if (n != -1) {
            return loadResource(n);
        }
        return null;
    }
    
    /**
     * JAR resources lose their 4-byte header here; when the JAR lookup throws, the pak bytes found
     * by name are wrapped instead.
     */
    public static InputStream openResourceStream(final String name) {
        try {
            advanceProgress();
            final InputStream resourceAsStream;
            // Skip the 4-byte header
            (resourceAsStream = Input.midlet.getClass().getResourceAsStream("/" + name)).skip(4L);
            return resourceAsStream;
        }
        catch (Exception ex) {
            return new ByteArrayInputStream(loadResourceByName(name));
        }
    }
    
    /**
     * Returns currentPak << 16 | entry, the form loadResource takes, or -1.
     */
    public static int findResourceIndex(final int id) {
        if (Input.currentPak == -1) {
            return -1;
        }
        for (int i = 0; i < Input.pakIds.length; ++i) {
            if (Input.pakIds[i] == id) {
                return Input.currentPak << 16 | i;
            }
        }
        return -1;
    }
    
    /**
     * Reads one byte at a time; null when the resource is missing or unreadable.
     */
    public static byte[] readResource(final String name, final boolean skipHeader) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final InputStream resourceAsStream = Input.midlet.getClass().getResourceAsStream("/" + name);
            if (skipHeader) {
                resourceAsStream.skip(4L);
            }
            int i = 0;
            while ((i = resourceAsStream.read()) != -1) {
                byteArrayOutputStream.write(i);
            }
            resourceAsStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Only one pak is held: the old one is dropped and collected, with a 200 ms pause, before the
     * new file is read whole. The file is a short count, then count entries of three ints whose
     * first is the name hash and third the size, then the entry bytes in table order.
     */
    private static void loadPak(final int pak) {
        if (Input.currentPak != -1) {
            Input.currentPak = -1;
            Input.pakIds = null;
            Input.pakData = null;
            try {
                if (Input.pakStream != null) {
                    Input.pakStream.close();
                    Input.pakStream = null;
                }
            }
            catch (Exception ex) {}
            System.gc();
            try {
                Thread.sleep(200L);
            }
            catch (Exception ex2) {}
        }
        Input.currentPak = pak;
        Input.pakStream = new DataInputStream(Input.midlet.getClass().getResourceAsStream("/" + pak + ".pak"));
        try {
            final short count = Input.pakStream.readShort();
            final int[] array = new int[count];
            final int[] array2 = new int[count];
            Input.pakIds = new int[count];
            for (int i = 0; i < count; ++i) {
                Input.pakIds[i] = Input.pakStream.readInt();
                array[i] = Input.pakStream.readInt();
                array2[i] = Input.pakStream.readInt();
            }
            Input.pakData = new byte[count][];
            for (int j = 0; j < count; ++j) {
                Input.pakData[j] = new byte[array2[j]];
                Input.pakStream.readFully(Input.pakData[j]);
            }
            Input.pakStream.close();
            Input.pakStream = null;
            System.gc();
        }
        catch (Exception ex3) {}
    }
    
    /**
     * Must run before preloadSound or playSound, which index these arrays.
     */
    public static void initPlayers() {
        Input.musicPlayers = new Player[Input.musicIds.length];
        Input.sfxPlayers = new Player[Input.sfxIds.length];
    }
    
    /**
     * Creates the player for sound number n once, then realizes and prefetches it so a later start
     * has little left to load.
     */
    public static void preloadSound(int n) {
        try {
            if ((n = Input.soundMap[n]) < Input.musicIds.length) {
                if (Input.musicPlayers[n] == null) {
                    Input.musicPlayers[n] = Manager.createPlayer(new ByteArrayInputStream(loadResource(Input.musicIds[n])), "audio/midi");
                    Input.musicPlayers[n].realize();
                    Input.musicPlayers[n].prefetch();
                }
            }
            else if (Input.sfxPlayers[n -= Input.musicIds.length] == null) {
                Input.sfxPlayers[n] = Manager.createPlayer(new ByteArrayInputStream(loadResource(Input.sfxIds[n])), "audio/x-wav");
                Input.sfxPlayers[n].realize();
                Input.sfxPlayers[n].prefetch();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Only music players are closed; effect players stay.
     */
    public static void releaseSound(final int n) {
        final int n2 = Input.soundMap[n];
        try {
            if (n2 < Input.musicIds.length && Input.musicPlayers[n2] != null) {
                Input.musicPlayers[n2].close();
                Input.musicPlayers[n2] = null;
            }
        }
        catch (Exception ex) {}
    }
    
    public static void releaseAllSounds() {
        for (int i = 0; i < Input.soundMap.length; ++i) {
            releaseSound(i);
        }
    }
    
    /**
     * Clamps to 1 to 10 and sets VolumeControl to ten times that: 7 gives 70. Only the current
     * music player is adjusted.
     */
    public static void setVolume(int volume) {
        if (volume < 1) {
            volume = 1;
        }
        else if (volume > 10) {
            volume = 10;
        }
        if (Input.volume != volume) {
            Input.volume = volume;
            if (Input.currentPlayer != null) {
                try {
                    final VolumeControl volumeControl;
                    if ((volumeControl = (VolumeControl)Input.currentPlayer.getControl("VolumeControl")) != null) {
                        volumeControl.setLevel(volume * 100 / 10);
                    }
                }
                catch (Exception ex) {}
            }
        }
    }
    
    public static int getVolume() {
        return Input.volume;
    }
    
    /**
     * Sound effects are gated by musicOn, not vibrationOn. A new effect is dropped while the
     * previous one is still started (Player.STARTED). Looping music is remembered in currentMusic
     * so ensureMusic can restart it. Every start rewinds to 0.
     */
    public static void playSound(final int n) {
        // soundMap[7] = 8 starts effect slot 2; soundMap[2] = 2 restarts music slot 2 from 0 with
        // endless looping (loop count -1) and remembers it.
        final int n2;
        if ((n2 = Input.soundMap[n]) >= Input.musicIds.length) {
            final int n3 = n2 - Input.musicIds.length;
            if (Input.musicOn && !Input.paused && Input.sfxPlayers[n3] != null) {
                try {
                    if (Input.currentSfx != null) {
                        if (Input.currentSfx.getState() == Player.STARTED) {
                            return;
                        }
                        Input.currentSfx.stop();
                        Input.currentSfx = null;
                    }
                    (Input.currentSfx = Input.sfxPlayers[n3]).start();
                    Thread.yield();
                }
                catch (Exception ex) {}
            }
        }
        else if (Input.musicPlayers[n2] != null) {
            if (Input.musicLoops[n2]) {
                Input.currentMusic = n2;
            }
            if (Input.musicOn && !Input.paused) {
                try {
                    stopMusic();
                    (Input.currentPlayer = Input.musicPlayers[n2]).setLoopCount(Input.musicLoops[n2] ? -1 : 1);
                    Input.currentPlayer.setMediaTime(0L);
                    Input.currentPlayer.start();
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    /**
     * Stops and forgets the current music player; its slot keeps the prefetched player for reuse.
     */
    public static void stopMusic() {
        try {
            if (Input.currentPlayer != null) {
                Input.currentPlayer.stop();
                Input.currentPlayer = null;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Restarts the remembered loop; entries 0 to 4 of soundMap map to themselves, so the slot
     * number works as a sound number. Returns true when nothing needs playing or the player
     * reports STARTED.
     */
    public static boolean ensureMusic() {
        final int currentMusic = Input.currentMusic;
        if (Input.musicOn && currentMusic != -1) {
            playSound(currentMusic);
            return Input.currentPlayer != null && Input.currentPlayer.getState() == Player.STARTED;
        }
        return true;
    }
    
    /**
     * Stage 1 only reads ms-demoMode and ms-demoUrl; stages 2 to 4 load demo.png once, build the
     * screen and enter state 30. Stage 2 uses title 221 and text 226, the others title 228 with
     * text 224 when a URL exists in mode 2, else 225. The screen leaves two font-3 lines for the
     * key labels.
     */
    public static void setDemoState(final int demoState) {
        Input.demoState = demoState;
        if (demoState == 1) {
            String demoModeValue;
            if ((demoModeValue = getAppProperty("ms-demoMode")) != null) {
                Input.demoMode = Integer.parseInt(demoModeValue);
            }
            if (Input.demoUrl == null) {
                Input.demoUrl = getAppProperty("ms-demoUrl");
            }
        }
        else if (Input.demoState == 3 || Input.demoState == 4 || Input.demoState == 2) {
            if (Input.demoImage == null) {
                final byte[] resource = readResource("demo.png", false);
                try {
                    Input.demoImage = new Sprite(resource);
                }
                catch (Exception ex) {}
            }
            if (Input.demoState == 2) {
                Input.demoScreen = Menu.createDialog(Input.strings[221], Input.demoImage, lookupText(226, false), Input.screenWidth, Input.screenHeight - (TextRenderer.lineHeights[3] << 1), 0, true);
            }
            else if (Input.demoMode == 2 && Input.demoUrl != null) {
                Input.demoScreen = Menu.createDialog(Input.strings[228], Input.demoImage, lookupText(224, false), Input.screenWidth, Input.screenHeight - (TextRenderer.lineHeights[3] << 1), 0, true);
            }
            else {
                Input.demoScreen = Menu.createDialog(Input.strings[228], Input.demoImage, lookupText(225, false), Input.screenWidth, Input.screenHeight - (TextRenderer.lineHeights[3] << 1), 0, true);
            }
            Input.demoScreen.setPosition(Input.screenWidth / 2, Input.screenHeight / 2, 3);
            Input.state = 30;
        }
    }
    
    public static boolean isDemoMode() {
        return Input.demoMode != 0;
    }
    
    /**
     * Only index 0 has an item, text 227, returned as the same object from strings so == matches
     * it.
     */
    private static Object getOptionalItem(final int index) {
        switch (index) {
            case 0: {
                return lookupText(227, false);
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * With a URL in mode 2 the URL opens; otherwise a dialog with the demo image and text 225
     * returns to the main menu.
     */
    private static void handleOptionalAction(final int index, final String text) {
        switch (index) {
            case 0: {
                if (Input.demoMode == 2 && Input.demoUrl != null) {
                    try {
                        GameScreen.handleStringCommand(0, Input.demoUrl);
                    }
                    catch (Exception ex) {}
                    return;
                }
                final String title = lookupText(227, false);
                final Menu dialog;
                (dialog = Menu.createDialog(title, Input.demoImage, lookupText(225, false), Input.screenWidth, Input.screenHeight, 0, true)).parentMenu = Input.mainMenu;
                showMenu(dialog);
                break;
            }
        }
    }
    
    /**
     * Stage 2: key 64 or 16 starts play and 128 ends the program. Stages 3 and 4: 64 or 16 opens
     * the URL in mode 2 and 128 returns to the main menu. The screen then receives the dt.
     */
    private static void updateDemo(final int dt) {
        if (Input.demoState != 3 && Input.demoState != 4) {
            if (Input.demoState == 2) {
                if (consumeKeyState(64, true) || consumeKeyState(16, true)) {
                    Input.state = 100;
                }
                else if (consumeKeyState(128, true)) {
                    Input.running = false;
                }
            }
        }
        else if (consumeKeyState(64, true) || consumeKeyState(16, true)) {
            if (Input.demoMode == 2 && Input.demoUrl != null) {
                try {
                    GameScreen.handleStringCommand(0, Input.demoUrl);
                }
                catch (Exception ex) {}
            }
        }
        else if (consumeKeyState(128, true)) {
            showMenu(Input.mainMenu);
        }
        if (Input.demoScreen != null) {
            Input.demoScreen.handleInput(dt);
        }
    }
    
    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased, so any Throwable, checked or not, is thrown as it is; the
        // RuntimeException return type only lets callers write throw.
        throw (T)thrown;
    }
}
