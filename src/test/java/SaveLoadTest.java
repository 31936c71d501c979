/*
 * Saves a game with some progress and checks that a restart of the MIDlet in the same JVM loads it
 * back. newGame starts play once. Test a changes the world and saves to the first slot, and b
 * tries to save there again. Test c turns vibration off, quits, restarts with MidletHarness.start,
 * which reuses the same record-store folder, and loads the slot. savedX carries the player's x
 * from a to c, so the tests only hold in name order.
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
 * Saving from the pause menu into the record store, and loading after the program is quit and
 * started again (MicroEmulator keeps the store). The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    private static final int FIRE = MidletHarness.FIRE, BACK = MidletHarness.SOFT_RIGHT;
    // Places in level 1 (data/levels.txt): the first bag and the gate its lever opens
    private static final int BAG = 4, GATE = 11;
    /**
     * The player's centre x when saved, compared after loading.
     */
    private static int savedX;

    @BeforeClass
    public static void newGame() throws Exception {
        MidletHarness.start();
        MidletHarness.toMainMenu();
        MidletHarness.key(FIRE);
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 100 && MidletHarness.game() != null, 5000));
    }

    private static void choose(int index) throws Exception {
        while (Input.activeMenu.selectedIndex != index) {
            MidletHarness.key(MidletHarness.DOWN);
        }
        MidletHarness.key(FIRE);
    }

    @Test
    public void a_savingFromThePauseMenuFillsASlotWithLevelPlaceAndMoney() throws Exception {
        Game game = MidletHarness.game();
        // Take the first bag, then pull the lever that opens the first gate
        game.player.setPosition(12 * 16 + 8, 12 * 16, 33);
        assertTrue(MidletHarness.waitUntil(() -> game.actorStates[BAG] == 2, 2000));
        game.player.setPosition(26 * 16 + 8, 12 * 16, 33);
        assertTrue(MidletHarness.waitUntil(() -> game.switchStates[GATE], 2000));
        // The player goes back to tile 14,12, with 200 ms to settle before x is read.
        game.player.setPosition(14 * 16 + 8, 12 * 16, 33);
        Thread.sleep(200);
        savedX = game.player.sprite.getCenterX();
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        // Pause item 1 opens the slot list; fire on slot 0 saves, and the menu then active has the
        // slot list as its subMenu.
        choose(1);
        Menu slots = Input.activeMenu;
        choose(0);
        assertSame(slots, Input.activeMenu.subMenu);
        // Slot 0 now shows text 20 formatted with "1", level label 52, and the 25 money from the
        // bag.
        assertEquals(Input.formatText(20, "1"), slots.columns[0][0]);
        assertEquals(Input.strings[52], slots.columns[1][0]);
        assertEquals("$ 25", slots.columns[2][0]);
    }

    @Test
    public void b_savingAgainOnTheSlotAsksBeforeOverwriting() throws Exception {
        // Fire closes the menu left by test a and returns to the slot list; fire on the filled
        // slot opens a question beneath it.
        MidletHarness.key(FIRE);
        Menu slots = Input.activeMenu;
        MidletHarness.key(FIRE);
        assertSame(slots, Input.activeMenu.parentMenu);
        assertSame(Input.strings[30], Input.activeMenu.items[0]);
        assertEquals("No is chosen first", 1, Input.activeMenu.selectedIndex);
        // Fire with No chosen returns to the slot list without overwriting.
        MidletHarness.key(FIRE);
        assertSame(slots, Input.activeMenu);
        MidletHarness.key(BACK);
        MidletHarness.key(BACK);
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 100, 1000));
    }

    @Test
    public void c_afterARestartLoadPutsTheGameBackAsItWasSaved() throws Exception {
        // Vibration off, then quit the game and the program
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        // Pause item 2 is options, and its item 1 turns vibration off.
        choose(2);
        choose(1);
        assertFalse(Input.vibrationOn);
        MidletHarness.key(BACK);
        // Pause item 4, then up and fire, leaves the game for the main menu; exit is then
        // confirmed the same way.
        choose(4);
        MidletHarness.key(MidletHarness.UP);
        MidletHarness.key(FIRE);
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 10 && Input.activeMenu.items[0] == Input.strings[4], 3000));
        choose(5);
        MidletHarness.key(MidletHarness.UP);
        MidletHarness.key(FIRE);
        assertTrue(MidletHarness.waitUntil(() -> !Input.running, 2000));
        Thread.sleep(300);
        // Setting vibration on in memory shows that the value seen after the restart comes from
        // the store, not from the static left by this run.
        Input.vibrationOn = true;

        MidletHarness.start();
        MidletHarness.toMainMenu();
        assertFalse("the vibration setting is kept", Input.vibrationOn);
        choose(1);
        // Slot 0 keeps the level label; fire loads it and restores the position, money, bag and
        // gate, and the gate's actor is no longer among the blockers.
        assertEquals(Input.strings[52], Input.activeMenu.columns[1][0]);
        MidletHarness.key(FIRE);
        assertTrue(MidletHarness.waitUntil(() -> MidletHarness.game() != null && MidletHarness.game().player != null, 5000));
        Game game = MidletHarness.game();
        assertEquals(savedX, game.player.sprite.getCenterX());
        assertEquals(25, TestLevel.money(game));
        assertEquals("the bag stays taken", 2, game.actorStates[BAG]);
        assertTrue("the gate stays open", game.switchStates[GATE]);
        assertFalse(game.blockers.contains(game.findActor(GATE)));
    }
}
