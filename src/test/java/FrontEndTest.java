/*
 * Drives the front end through real key events on the running MIDlet and checks the shared static
 * menu state after each step. startMidlet launches the MIDlet once for the class. Each test must
 * leave the main menu in Input.activeMenu, because the next test starts from there. The helpers
 * choose and shown read the Input fields that the game loop updates, and MidletHarness.key waits
 * for the loop to take each press before the next one is sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end as a user meets it, through the Input canvas that Main starts: keys go in
 * through keyPressed/keyReleased. The tests run in name order, each from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * These alias the default device key codes, and BACK is the right soft key, which these menus
     * treat as going back.
     */
    private static final int DOWN = MidletHarness.DOWN, FIRE = MidletHarness.FIRE, BACK = MidletHarness.SOFT_RIGHT;

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletHarness.start();
    }

    /**
     * Moves the highlight down one item at a time until selectedIndex reaches index, then fires;
     * the loop has no limit, so index must be an item of the active menu that can be reached.
     */
    private static void choose(int index) throws Exception {
        while (Input.activeMenu.selectedIndex != index) {
            MidletHarness.key(DOWN);
        }
        MidletHarness.key(FIRE);
    }

    /**
     * Joins every item of the active menu, each followed by a space, so that a page spread over
     * several items can be matched as one string with startsWith or contains.
     */
    private static String shown() {
        StringBuilder text = new StringBuilder();
        for (String line : Input.activeMenu.items) {
            text.append(line).append(' ');
        }
        return text.toString();
    }

    @Test
    public void a_theSoundQuestionTheSplashAndTheTitleLeadToTheMainMenu() throws Exception {
        // The first menu state, 10, is the sound question, recognised by its first item being the
        // very same object as shared string 30.
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 10, 5000));
        assertSame(Input.strings[30], Input.activeMenu.items[0]);
        // The pause lets the start-up loading screen clear, since keys pressed while it is up are
        // dropped.
        Thread.sleep(500);
        // Down then fire answers with the second item, which declines sound; test b relies on
        // this.
        MidletHarness.key(DOWN);
        MidletHarness.key(FIRE);
        // States 5 and then 2 must follow in turn, and no key is pressed here to skip the splash,
        // so the wait for the title is the longest.
        assertTrue("the splash", MidletHarness.waitUntil(() -> Input.state == 5, 2000));
        assertTrue("the title", MidletHarness.waitUntil(() -> Input.state == 2, 8000));
        MidletHarness.key(FIRE);
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 10, 2000));
        assertSame(Input.strings[4], Input.activeMenu.items[0]);
        // The main menu has six items, and later tests choose 1 to 5 for load, options, help,
        // about and exit.
        assertEquals(6, Input.activeMenu.items.length);
    }

    @Test
    public void b_optionsToggleMusicAndVibrationAndTheLabelsFollow() throws Exception {
        choose(2);
        Menu options = Input.activeMenu;
        // Sound was declined at the start
        assertSame(Input.strings[24], options.items[0]);
        // Fire on the first item turns music on, and the same Menu object now holds label 23 in
        // place of 24, so the label is changed in place and no new menu is made.
        MidletHarness.key(FIRE);
        assertSame(Input.strings[23], options.items[0]);
        // After one fire on the second item its label is string 26 and vibrationOn is false; a
        // second fire sets it to true.
        MidletHarness.key(DOWN);
        MidletHarness.key(FIRE);
        assertSame(Input.strings[26], options.items[1]);
        assertFalse(Input.vibrationOn);
        MidletHarness.key(FIRE);
        assertTrue(Input.vibrationOn);
        // Back leaves options for the main menu, so that test c starts from there.
        MidletHarness.key(BACK);
        assertSame(Input.strings[4], Input.activeMenu.items[0]);
    }

    @Test
    public void c_helpShowsItsThreePages() throws Exception {
        choose(3);
        Menu help = Input.activeMenu;
        // Help has three entries, each opening a page, and back from a page must return to this
        // very help Menu.
        assertEquals(3, help.items.length);
        // The third page has no shared string to compare against, so its expected start is a
        // literal; only the first six characters of each expected start are compared.
        String[] starts = {Input.strings[41], Input.strings[42], "Move: 4"};
        for (int page = 0; page < 3; page++) {
            MidletHarness.key(FIRE);
            assertTrue(shown().startsWith(starts[page].substring(0, 6)));
            MidletHarness.key(BACK);
            assertSame(help, Input.activeMenu);
            // Down moves to the next entry before the next round; after the third page, back
            // returns to the main menu.
            MidletHarness.key(DOWN);
        }
        MidletHarness.key(BACK);
    }

    @Test
    public void d_aboutShowsTheNameAndTheJadVersion() throws Exception {
        choose(4);
        // About must show name string 1 and 1.0.0, which MidletHarness writes into the JAD as
        // MIDlet-Version unless a system property overrides it.
        assertTrue(shown().contains(Input.strings[1]));
        assertTrue(shown().contains("1.0.0"));
        MidletHarness.key(BACK);
    }

    @Test
    public void e_loadShowsThreeEmptySlots() throws Exception {
        // The harness gives each JVM a fresh record-store folder, so all three slots start empty,
        // each showing string 19 in its first column.
        choose(1);
        Menu slots = Input.activeMenu;
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(Input.strings[19], slots.columns[0][slot]);
        }
        assertFalse("an empty slot cannot be loaded", slots.valid);
        MidletHarness.key(BACK);
    }

    @Test
    public void f_hidingTheScreenAsksForAKeyOnReturn() throws Exception {
        Input canvas = MidletHarness.canvas();
        // hideNotify then showNotify, as the platform calls them when the screen is covered and
        // shown again, lead to state 4; one fire brings back menu state 10.
        canvas.hideNotify();
        canvas.showNotify();
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 4, 2000));
        MidletHarness.key(FIRE);
        assertEquals(10, Input.state);
    }

    @Test
    public void g_exitAsksReturnsOnNoAndQuitsOnYes() throws Exception {
        // Exit asks before quitting, and a plain fire keeps the same main menu with the program
        // running; up then fire picks the other answer, and the loop stops with Input.running
        // false.
        Menu main = Input.activeMenu;
        choose(5);
        MidletHarness.key(FIRE);
        assertSame(main, Input.activeMenu);
        assertTrue(Input.running);
        choose(5);
        MidletHarness.key(MidletHarness.UP);
        MidletHarness.key(FIRE);
        assertTrue(MidletHarness.waitUntil(() -> !Input.running, 2000));
    }
}
