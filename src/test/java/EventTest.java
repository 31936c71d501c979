/*
 * Tests how a level's events and commands play out in a running game: a lever or zone fires an
 * event, gates, platforms, blocks and a boss answer it, doors and portals move the player, and
 * dialogues, the shop and the save point open menus. Each test builds a fresh walled room with the
 * hero, places templated actors and an event, starts a Game and advances it in fixed millisecond
 * steps. It then checks the actors' positions, health and blocking, the fade time and the active
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Events and commands: switches and zones run a level's events, which trigger actors, show
 * texts and menus and wait; doors and portals fade. Small levels run frame by frame while the
 * MIDlet's own loop is paused.
 */
public class EventTest {
    /**
     * Started once for the whole class, so Input's static state, such as pressedKeys and
     * activeMenu, carries over from test to test; tests that press a key set pressedKeys before
     * each step.
     */
    private static Input input;
    /**
     * A 22 by 7 room walled with '#'; row 5 is the lowest open row, where the hero and the other
     * actors are placed.
     */
    private static final String[] ROOM = {
        "######################",
        "#....................#",
        "#....................#",
        "#....................#",
        "#....................#",
        "#....................#",
        "######################"};
    private TestLevel level;

    @BeforeClass
    public static void startMidlet() throws Exception {
        input = MidletHarness.startPaused();
    }

    @Before
    public void newLevel() {
        // A new level for each test, so actors and events placed by one test never reach the next.
        level = new TestLevel(ROOM);
        level.place(level.template(0, "hero", 0, -1), 2, 5);
    }

    // A zone on the player's place that runs the event when it is entered
    private void zone(int event) {
        level.place(level.template(16, "zone", 7, -1, event, -1), 2, 5);
    }

    /**
     * A one-byte command list; event(...) takes one list for each target actor, in the same order
     * as the targets.
     */
    private static final byte[] TRIGGER = {1};

    @Test
    public void aSwitchOpensAGateSendsAPlatformAndRaisesABlock() throws Exception {
        int gate = level.place(level.template(21, "gate", 6, -1), 8, 5);
        int lift = level.place(level.template(19, "lift", 6, -1, 3, 0, 40, 0, 0, 0, level.sprite("chain")), 12, 3);
        int block = level.place(level.template(33, "block", 4, -1, 0, 1, 20), 16, 5);
        // The lever sits on the hero's own tile, so its event fires as soon as the game starts,
        // without any walking.
        level.place(level.template(16, "lever", 7, -1, level.event(new int[] {gate, lift, block}, TRIGGER, TRIGGER, TRIGGER), 0), 2, 5);
        Game game = level.start(input);
        GameActor theGate = game.findActor(gate);
        int liftX = game.findActor(lift).sprite.x;
        int blockTop = game.findActor(block).sprite.getTop();
        // The closed gate starts out as a blocker; 1500 ms gives all three targets time to act.
        assertTrue(game.blockers.contains(theGate));
        TestLevel.run(game, 1500);
        assertFalse("the gate is open", game.blockers.contains(theGate));
        assertTrue("the platform moved", game.findActor(lift).sprite.x > liftX);
        assertTrue("the block rose", game.findActor(block).sprite.getTop() < blockTop);
    }

    @Test
    public void aBossWakesWhenItsRoomIsEnteredAndItsDefeatOpensTheWay() throws Exception {
        int shot = level.template(11, "shot", 4, -1, 0, 1, 6, -1, -1);
        int boss = level.place(level.template(18, "charger", 3, -1, 0, 20, 5, shot), 14, 5);
        int gate = level.place(level.template(21, "gate", 6, -1), 19, 5);
        zone(level.event(new int[] {boss, boss, boss, gate}, TRIGGER, new byte[] {10}, TRIGGER, TRIGGER));
        Game game = level.start(input);
        GameActor theBoss = game.findActor(boss);
        // Health is -1 while the boss sleeps; waking sets it to 20, the value given in its
        // template.
        assertEquals(-1, theBoss.health);
        TestLevel.run(game, 3000);
        assertEquals("awake, at full health", 20, theBoss.health);
        assertTrue("the way stays shut", game.blockers.contains(game.findActor(gate)));
        // Setting health to 0 stands in for a fight; within 200 ms the boss is gone from layer 3
        // and the gate has opened.
        theBoss.health = 0;
        TestLevel.run(game, 200);
        assertFalse(game.layers[3].contains(theBoss));
        assertFalse("the way is open", game.blockers.contains(game.findActor(gate)));
    }

    @Test
    public void aDoorFadesOutMovesThePlayerToItsPairAndFadesIn() throws Exception {
        int a = level.template(22, "door", 7, -1, 2, 1);
        int b = level.template(22, "door", 7, -1, 1, 0);
        level.place(a, 2, 5);
        int exit = level.place(b, 14, 5);
        Game game = level.start(input);
        boolean dark = false;
        // Steps 40 ms at a time for up to 6 s and records whether fadeTime ever reached 1200
        // (fully dark); at the end the fade must be back at 0.
        for (int t = 0; t < 6000; t += 40) {
            game.update(40);
            dark |= game.fadeTime >= 1200;
        }
        assertTrue(dark);
        assertEquals(0, game.fadeTime);
        assertTrue("out past the other door", game.player.sprite.getLeft() > game.findActor(exit).sprite.getRight());
        assertEquals(0, game.player.params[14]);
    }

    @Test
    public void aPortalSendsThePlayerToItsPair() throws Exception {
        level.place(level.template(23, "portal", 7, -1, 2), 2, 5);
        int exit = level.place(level.template(23, "portal", 7, -1, 1), 15, 5);
        Game game = level.start(input);
        TestLevel.run(game, 6000);
        assertEquals(game.findActor(exit).sprite.x, game.player.sprite.x);
        assertFalse(game.cutscene);
        assertTrue(game.inputEnabled);
        assertEquals(0, game.fadeTime);
    }

    @Test
    public void aDialogueHoldsTheWorldPageByPageUntilItIsRead() throws Exception {
        // Text 70 has two pages
        zone(level.event(new int[] {-1}, new byte[] {3, 0, 70, -1}));
        Game game = level.start(input);
        TestLevel.run(game, 80);
        int presses = 0;
        // Presses the key (16) until Game.time moves again, which shows the world has resumed.
        // Each of the two pages needs one press to finish showing and one to turn, so the count is
        // 2 × 2 = 4. The cap of 10 makes a stuck dialogue fail rather than loop.
        for (int time = Game.time; Game.time == time && presses < 10; presses++) {
            Input.pressedKeys = 16;
            TestLevel.run(game, 80);
        }
        assertEquals("each page is shown whole, then turned", 4, presses);
    }

    @Test
    public void theShopSellsForMoneyAndRefusesWhenItIsShort() throws Exception {
        zone(level.event(new int[] {-1}, new byte[] {4, 1}));
        Game game = level.start(input);
        TestLevel.run(game, 80);
        Menu shop = Input.activeMenu;
        assertEquals(Input.getText(58), shop.items[0]);
        Input.pressedKeys = 16;
        shop.handleInput(40);
        // With no money the purchase is refused: text 68 takes the place of the shop, and slot
        // [1][0] stays empty (-1).
        assertEquals(Input.getText(68), Input.activeMenu.items[0]);
        assertEquals(-1, game.equipped[1][0]);
        game.addMoney(150);
        Input.pressedKeys = 16;
        // Pressing on the refusal returns to the same shop menu; the next press buys, and of the
        // 150 added, 50 is left.
        Input.activeMenu.handleInput(40);
        assertSame(shop, Input.activeMenu);
        Input.pressedKeys = 16;
        shop.handleInput(40);
        assertEquals(0, game.equipped[1][0]);
        assertEquals(50, TestLevel.money(game));
    }

    @Test
    public void aSavePointOffersToSave() throws Exception {
        zone(level.event(new int[] {-1}, new byte[] {5}));
        Game game = level.start(input);
        TestLevel.run(game, 80);
        // The save point reuses the startup dialog, with text 30 as its first item and the Input
        // canvas as its listener.
        assertSame(Input.startupDialog, Input.activeMenu);
        assertSame(Input.strings[30], Input.activeMenu.items[0]);
        assertSame(input, Input.activeMenu.listener);
    }
}
