/*
 * Tests player moves in a small walled room built by TestLevel, with the MIDlet's loop paused by
 * startPaused. Each test calls Game.update itself in 40 ms steps through TestLevel.run or its own
 * loops. A fresh level is built before each test, with the hero on the floor row at column 3. Keys
 * are given by writing bits into Input.pressedKeys directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player in play: the keys it reads from Input, jumps, swings, shots and pickups, on small
 * levels run frame by frame while the MIDlet's own loop is paused.
 */
public class PlayerTest {
    /**
     * The paused canvas, shared by every test and passed to each Game.
     */
    private static Input input;
    /**
     * The room is 20 by 13 tiles with ground all round, so row 11 is the last open row above the
     * floor.
     */
    private static final String[] ROOM = {
        "####################",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "####################"};
    private TestLevel level;

    @BeforeClass
    public static void startMidlet() throws Exception {
        input = MidletHarness.startPaused();
    }

    @Before
    public void newLevel() {
        level = new TestLevel(ROOM);
        // The hero must be added first: its template becomes index 0, and the first place is the
        // player's.
        level.place(level.template(0, "hero", 0, -1), 3, 11);
    }

    // The highest the player's feet get after a jump, pressing up again at the top when twice
    private static int jumpHeight(Game game, boolean twice) {
        // Smaller y is higher on screen, so the height is the ground y minus the smallest bottom y
        // seen.
        int ground = game.player.sprite.getBottom();
        int top = ground;
        // The bit is set once, and the loop then runs 75 frames of 40 ms (3000 / 40) to cover the
        // whole jump and landing.
        Input.pressedKeys = 1;
        for (int t = 0; t < 3000; t += 40) {
            game.update(40);
            // The second press comes on the first frame where velY is no longer negative while the
            // feet are above the ground, the top of the jump, and only once.
            if (twice && game.player.velY >= 0 && top < ground) {
                Input.pressedKeys = 1;
                twice = false;
            }
            top = Math.min(top, game.player.sprite.getBottom());
        }
        return ground - top;
    }

    @Test
    public void jumpsAndJumpsAgainInTheAirOnlyWithBoots() throws Exception {
        Game game = level.start(input);
        // The first 200 ms let the hero settle on the floor before anything is measured.
        TestLevel.run(game, 200);
        int once = jumpHeight(game, false);
        assertTrue(once > 16);
        // Without the unlock, the second press adds nothing; after unlockItem(3, 0) the height
        // must grow by more than one 16-pixel tile.
        assertEquals(once, jumpHeight(game, true));
        game.unlockItem(3, 0);
        assertTrue(jumpHeight(game, true) > once + 16);
    }

    // Whether the second swing of a combo (animation 19, facing right) plays
    private static boolean comboSwing(Game game, boolean pressAgain) {
        // Bit 16 is set for one frame, then either kept or cleared for the next 20 frames.
        Input.pressedKeys = 16;
        game.update(40);
        Input.pressedKeys = pressAgain ? 16 : 0;
        boolean second = false;
        for (int t = 0; t < 800; t += 40) {
            game.update(40);
            second |= game.player.sprite.getAnimation() == 19;
        }
        return second;
    }

    @Test
    public void aSecondPressLateInASwingMakesACombo() throws Exception {
        Game game = level.start(input);
        TestLevel.run(game, 200);
        assertFalse(comboSwing(game, false));
        assertTrue(comboSwing(game, true));
    }

    @Test
    public void theGunAimsAtAnEnemyAheadOnceEquipped() throws Exception {
        // The walker's data include 40, the health the test then checks.
        int enemy = level.template(7, "walker", 3, -1, 0, 40, 0, 0);
        // It stands six tiles to the hero's right, which the first assertion expects to be out of
        // the sword's reach.
        level.place(enemy, 9, 11);
        Game game = level.start(input);
        // The walker is the only actor expected in layer 3, so it is element 0.
        GameActor target = (GameActor) game.layers[3].elementAt(0);
        TestLevel.run(game, 200);
        Input.pressedKeys = 16;
        TestLevel.run(game, 400);
        assertEquals("out of the sword's reach and no gun", 40, target.health);
        // After unlockItem(1, 0), the 400 ms let the gun choose the walker as game.target; the
        // shot then sets effectType to 1 and takes 15 health, 40 to 25.
        game.unlockItem(1, 0);
        TestLevel.run(game, 400);
        assertSame(target, game.target);
        Input.pressedKeys = 16;
        game.update(40);
        assertEquals(1, game.effectType);
        assertEquals(40 - 15, target.health);
    }

    @Test
    public void coinsHealthAndAnItemArePickedUp() throws Exception {
        // All four pickups are placed on the hero's own tile so they are taken in the first
        // frames; the last one reuses the boots sprite, but its data name item 1, 0.
        int bag = level.template(13, "bag", 2, -1, -1, 0, 0, 25, -1, -1, -1);
        int heart = level.template(13, "heart", 2, -1, -1, 20, 0, 0, -1, -1, -1);
        int boots = level.template(13, "boots", 2, -1, -1, 0, 0, 0, 3, 1, -1);
        int gun = level.template(13, "boots", 2, -1, -1, 0, 0, 0, 1, 0, -1);
        level.place(bag, 3, 11);
        level.place(heart, 3, 11);
        level.place(boots, 3, 11);
        level.place(gun, 3, 11);
        Game game = level.start(input);
        // Health 10 plus the heart's 20 gives the 30 checked below.
        game.player.health = 10;
        TestLevel.run(game, 80);
        assertEquals(25, TestLevel.money(game));
        assertEquals(30, game.player.health);
        // The item floats up while the player waits, then is unlocked with its dialog
        assertTrue(game.cutscene);
        // The 800 ms let the cutscene finish, after which equipped[3][0] holds 1 and a closable
        // found dialog is active.
        TestLevel.run(game, 800);
        assertEquals(1, game.equipped[3][0]);
        // A gun with none equipped is added, not weighed against the empty slot
        assertEquals(0, game.equipped[1][0]);
        assertTrue(Input.activeMenu.items[0].startsWith("You found"));
        assertTrue(Input.activeMenu.closable);
    }
}
