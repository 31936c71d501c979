import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the Input canvas, whose thread runs the game. */
public class Main extends MIDlet {
    /**
     * Made by the first startApp, so it stays null until then, which destroyApp checks.
     */
    private Input canvas;

    public void startApp() {
        // startApp runs again after a pause; the canvas and its loop are made only once.
        if (canvas == null) {
            canvas = new Input(this);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Record 0 holds the settings that loadRecord(0) reads at the next start.
        if (canvas != null) {
            canvas.saveRecord(0);
        }
    }
}
