import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the phone does, inside the test JVM: MicroEmulator's Headless with its
 * default device (176x220) and no window. Surefire gives each test class its own JVM, since the
 * game keeps its state in statics; start the MIDlet once per class.
 * Record stores are files in a fresh temporary folder of this JVM (MicroEmulator keeps them in
 * user.home/.microemulator/suite-NAME/), so runs share nothing.
 */
public final class MidletHarness {
    /** Key codes of MicroEmulator's default device. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, FIRE = -5;

    private static File home;

    private MidletHarness() {
    }

    /**
     * Starts Main with the JAD attributes the build writes, plus extra JAD lines such as
     * "ms-upSell: 1", and returns the Input canvas once it is on the display.
     */
    public static Input start(String... jadLines) throws Exception {
        // home is made once per JVM, and every later start reuses it. That is how SaveLoadTest
        // finds its save after a restart.
        if (home == null) {
            // MicroEmulator reads user.home once; later starts in this JVM keep the same stores.
            File target = new File("target");
            target.mkdirs();
            // It is made under target, so a clean build removes it.
            home = Files.createTempDirectory(target.toPath(), "midlet-home").toFile().getAbsoluteFile();
            System.setProperty("user.home", home.getPath());
        }
        // The build can pass its own JAD values as system properties. The defaults match what the
        // tests expect, such as 1.0.0 for the version.
        String name = System.getProperty("midlet.name", "Program");
        // MIDlet-1 is name, icon, class: here there is no icon, and Main is the MIDlet class.
        StringBuilder jad = new StringBuilder()
                .append("MIDlet-Name: ").append(name).append('\n')
                .append("MIDlet-Version: ").append(System.getProperty("midlet.version", "1.0.0")).append('\n')
                .append("MIDlet-Vendor: ").append(System.getProperty("midlet.vendor", "Program Team")).append('\n')
                .append("MIDlet-1: ").append(name).append(", , Main\n");
        for (String line : jadLines) {
            jad.append(line).append('\n');
        }
        // The file is rewritten on every start, so this start's extra lines replace the last
        // start's.
        File jadFile = new File(home, "program.jad");
        try (FileOutputStream out = new FileOutputStream(jadFile)) {
            out.write(jad.toString().getBytes("UTF-8"));
        }
        // A start after a quit in this JVM must not see the last run's canvas and state
        Field instance = Input.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // -1 makes sure a wait for state 10 cannot pass on the value the last run left behind.
        Input.state = -1;
        Input.activeMenu = null;
        Input.paused = false;
        Input.resetRequested = false;
        // The system class loader, so that tests see the same Input class (and statics) as the game.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "Main", "--propertiesjad", jadFile.getPath()});
        // Waits for the canvas to be made and also shown, so keys sent next reach a canvas on the
        // display.
        if (!waitUntil(() -> canvas() != null && canvas().isShown(), 10000)) {
            throw new AssertionError("the Input canvas was not shown");
        }
        return canvas();
    }

    /**
     * Starts the MIDlet and pauses its loop at the first menu, so that a test can run a Game
     * frame by frame on its own thread.
     */
    public static Input startPaused() throws Exception {
        Input input = start();
        waitUntil(() -> Input.state == 10, 5000);
        // Set only after state 10 is reached, so start-up has finished before the loop holds.
        Input.paused = true;
        return input;
    }

    /** The Input canvas the MIDlet made, or null before it exists. */
    public static Input canvas() throws Exception {
        // Read again on every call, so the canvas of a new start is seen.
        Field f = Input.class.getDeclaredField("instance");
        f.setAccessible(true);
        return (Input) f.get(null);
    }

    public static void press(int keyCode) throws Exception {
        canvas().keyPressed(keyCode);
    }

    public static void release(int keyCode) throws Exception {
        canvas().keyReleased(keyCode);
    }

    /** Presses and releases; the game loop still sees the press on its next frame. */
    public static void tap(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
    }

    /** A tap, then time for the game loop to act on it: the loop drops a key once it is seen. */
    public static void key(int keyCode) throws Exception {
        // Waits until the loop has taken the key, then allows 100 ms more before the next key.
        tap(keyCode);
        waitUntil(() -> Input.pressedKeys == 0, 2000);
        Thread.sleep(100);
    }

    /** The game in play (Input's private game), or null. */
    public static Game game() throws Exception {
        Field f = Input.class.getDeclaredField("game");
        f.setAccessible(true);
        return (Game) f.get(canvas());
    }

    /** From the sound question (answered no) past the splash and the title to the main menu. */
    public static void toMainMenu() throws Exception {
        if (!waitUntil(() -> Input.state == 10 && Input.activeMenu != null, 5000)) {
            throw new AssertionError("no sound question");
        }
        // Keys pressed while the start-up loading screen is still up are dropped
        Thread.sleep(500);
        // Down then fire answers no to the sound question.
        key(DOWN);
        key(FIRE);
        waitUntil(() -> Input.state == 5, 2000);
        // The left soft key skips the splash; with ms-skPos set it is the right one.
        key(SOFT_LEFT);
        if (!waitUntil(() -> Input.state == 2, 5000)) {
            throw new AssertionError("no title");
        }
        key(FIRE);
        if (!waitUntil(() -> Input.state == 10, 2000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** Polls the condition every 10 ms; true as soon as it holds, false after timeoutMs. */
    public static boolean waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The condition is checked before the clock, so it runs at least once even with a timeout
        // of 0. It returns false rather than throwing, so callers must assert on the result.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
