/*
 * Plays one game from start to finish through the running MIDlet. newGame fires New game from the
 * main menu and keeps the Game object, and the tests act on it in name order while the MIDlet's
 * loop updates it. Some checks drive play with key presses and sleeps. Others set fields such as
 * health or position directly and wait for the loop to react. After test e the game is gone, so
 * test f starts a new one and replaces the static game before crossing all three levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play as the program joins it: New game from the main menu, then keys through the canvas while
 * the MIDlet's loop runs the game. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * This is shared across the ordered tests and replaced when test f starts a second game.
     */
    private static Game game;

    @BeforeClass
    public static void newGame() throws Exception {
        MidletHarness.start();
        MidletHarness.toMainMenu();
        // Fire on the main menu's first item starts a new game; state 100 with a non-null game
        // means play is running.
        MidletHarness.key(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 100 && MidletHarness.game() != null, 5000));
        game = MidletHarness.game();
    }

    @Test
    public void a_newGameShowsTheFirstLevel() throws Exception {
        assertEquals(Input.strings[52], game.label);
        // Waits for the player to land and the fade to end, so that the frame painted below shows
        // the level itself.
        assertTrue(MidletHarness.waitUntil(() -> game.player.onGround && game.fadeTime == 0, 3000));
        Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // The ground under the player is drawn
        screen.getRGB(pixel, 0, 1, game.player.sprite.getCenterX() - game.cameraX, game.player.sprite.getBottom() - game.cameraY + 8, 1, 1);
        assertNotEquals(0x203048, pixel[0] & 0xffffff);
    }

    @Test
    public void b_thePlayerWalksWhileTheKeyIsHeldAndStopsWhenLetGo() throws Exception {
        // press and release are called apart rather than tap, so the key stays held across frames;
        // the 300 ms after release lets movement stop, and the next 300 ms checks that x stays
        // put.
        int start = game.player.sprite.x;
        MidletHarness.press(MidletHarness.RIGHT);
        Thread.sleep(300);
        MidletHarness.release(MidletHarness.RIGHT);
        Thread.sleep(300);
        int stopped = game.player.sprite.x;
        assertTrue(stopped > start);
        Thread.sleep(300);
        assertEquals(stopped, game.player.sprite.x);
    }

    @Test
    public void c_aSoftKeyOpensThePauseMenuAndBackResumes() throws Exception {
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        assertSame(Input.pauseMenu, Input.activeMenu);
        // These are the string indices of the pause menu's five items, in order.
        int[] items = {11, 10, 6, 7, 2};
        for (int i = 0; i < items.length; i++) {
            assertSame(Input.strings[items[i]], Input.activeMenu.items[i]);
        }
        // Game.time is static, and an unchanged value after 200 ms shows that the game does not
        // advance while paused.
        int time = Game.time;
        Thread.sleep(200);
        assertEquals("play holds while paused", time, Game.time);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 100, 1000));
    }

    @Test
    public void d_infoShowsTheEquippedItems() throws Exception {
        // Fire on the first pause item opens the info menu, whose parent must be the pause menu.
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.key(MidletHarness.FIRE);
        Menu info = Input.activeMenu;
        assertSame(Input.pauseMenu, info.parentMenu);
        // The first sword's row, its name and figures, is drawn while it is equipped
        int[] withSword = paint(info);
        // Painting again with the first sword slot set to -1, then restoring it to 0, shows that
        // the drawn row depends on equipped[0][0].
        game.equipped[0][0] = -1;
        int[] without = paint(info);
        game.equipped[0][0] = 0;
        assertFalse(Arrays.equals(withSword, without));
        // The first back closes info and the second closes the pause menu.
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 100, 1000));
    }

    /**
     * Paints the menu at 0,0 on an offscreen image the size of the screen and returns its pixels
     * row by row, so that two paints can be compared with Arrays.equals.
     */
    private static int[] paint(Menu menu) {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        Image screen = Image.createImage(w, h);
        menu.paint(screen.getGraphics(), 0, 0);
        int[] pixels = new int[w * h];
        screen.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    @Test
    public void e_dyingShowsTheMessageAndReturnsToTheMainMenu() throws Exception {
        // Setting health to 0 is enough for the loop to notice death and set the message to string
        // 40.
        game.player.health = 0;
        assertTrue(MidletHarness.waitUntil(() -> game.message != null, 2000));
        assertEquals(Input.strings[40], game.message);
        // Fires up to ten times and stops as soon as the main menu is back; the loop must also
        // clear the game.
        for (int i = 0; i < 10 && Input.state != 10; i++) {
            MidletHarness.key(MidletHarness.FIRE);
        }
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 10, 3000));
        assertSame(Input.strings[4], Input.activeMenu.items[0]);
        assertNull(MidletHarness.game());
    }

    // Moves the player onto a tile and waits for the level with the given place name
    private static void walkInto(int col, int row, int place) throws Exception {
        GameActor player = game.player;
        // Anchor 33 stands the player's bottom centre on the tile, as TestLevel places actors:
        // column 78 gives x = 78*16+8 = 1256 and row 11 gives y = 12*16 = 192.
        player.setPosition(col * 16 + 8, (row + 1) * 16, 33);
        // The next level's player is made once the level is read
        assertTrue(MidletHarness.waitUntil(() -> game.player != player, 8000));
        assertSame(Input.strings[place], game.label);
    }

    @Test
    public void f_eachLevelsEndLeadsOnAndTheLastOneBackToTheMainMenu() throws Exception {
        // The main menu left by test e is still showing, so fire starts a fresh game, which
        // replaces the static game.
        MidletHarness.key(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 100 && MidletHarness.game() != null, 5000));
        game = MidletHarness.game();
        // The exit zones of levels 1 and 2 (data/levels.txt)
        walkInto(78, 11, 53);
        walkInto(78, 11, 54);
        // Level 3 ends when its boss (place 7), woken in its room, is defeated
        game.player.setPosition(14 * 16 + 8, 14 * 16, 33);
        GameActor boss = game.findActor(7);
        assertTrue(MidletHarness.waitUntil(() -> boss.health > 0, 2000));
        boss.health = 0;
        // Fires up to twenty times to get past what follows; the run ends at the main menu with no
        // game left.
        for (int i = 0; i < 20 && Input.state != 10; i++) {
            MidletHarness.key(MidletHarness.FIRE);
        }
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 10 && MidletHarness.game() == null, 5000));
        assertSame(Input.strings[4], Input.activeMenu.items[0]);
    }
}
