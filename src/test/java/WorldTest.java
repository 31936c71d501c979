/*
 * Runs the game world on tiny hand-drawn levels and checks its actors frame by frame. Each test
 * builds a level from tile rows with level(), registers templates, places actors, starts a Game on
 * the shared input, then calls game.update in fixed millisecond steps and asserts positions, layer
 * membership and state. Keys are simulated by writing Input.pressedKeys and Input.heldKeys
 * directly. Tests find actors by layer index and element order, so placement order matters.
 * Positions are pixels, with 16-pixel tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world and its entities, on small levels: GameActor's behaviour as the world runs it, frame
 * by frame on the test thread while the MIDlet's own loop is paused.
 */
public class WorldTest {
    /**
     * Set once for the whole class and handed to every level.start call.
     */
    private static Input input;
    /**
     * Replaced by each call to level(), together with hero, the hero's template index in that
     * level.
     */
    private TestLevel level;
    private int hero;

    /**
     * Runs once before any test, so every test shares one MIDlet whose own loop stays paused and
     * only the test thread advances the game.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        input = MidletHarness.startPaused();
    }

    /**
     * Must be called before any place(), since it creates the level and registers the hero
     * template that every test places. Each string is one tile row, top to bottom.
     */
    private TestLevel level(String... rows) {
        level = new TestLevel(rows);
        hero = level.template(0, "hero", 0, -1);
        return level;
    }

    @Test
    public void walkerTurnsAtALedgeAndAtAWall() throws Exception {
        level("####################",
              "#..................#",
              "#..................#",
              "#.....#####........#",
              "####################");
        // Both walkers come from this one template; the first one placed is element 0 of layer 3.
        int walker = level.template(7, "walker", 3, -1, 0, 20, 5, 40);
        level.place(hero, 17, 3);
        // Column 9 on row 2 stands on the ledge, whose tiles run from x 96 to 176.
        level.place(walker, 9, 2);
        level.place(walker, 2, 3);
        Game game = level.start(input);
        GameActor onLedge = (GameActor) game.layers[3].elementAt(0);
        GameActor beforeWall = (GameActor) game.layers[3].elementAt(1);
        boolean turned = false;
        // 75 updates of 40 ms, three seconds in all.
        for (int t = 0; t < 3000; t += 40) {
            game.update(40);
            // Or-ed in, because the walker may turn again later; the test only needs it to have
            // faced 0 once.
            turned |= onLedge.facing == 0;
            // It turns as its leading edge passes the ledge, a few pixels over it at most
            assertTrue(onLedge.sprite.getLeft() > 6 * 16 - 4 && onLedge.sprite.getRight() < 11 * 16 + 4);
            assertTrue(onLedge.onGround);
            // The floor walker starts left of the block and must never cross its left face at x
            // 96.
            assertTrue(beforeWall.sprite.getRight() <= 6 * 16);
        }
        assertTrue("the walker on the ledge turned back", turned);
    }

    @Test
    public void aPlankIsPassedFromBelowLandedOnAtAnyFrameLengthAndDroppedThroughWithDown() throws Exception {
        // The same climb runs at several frame lengths, so landing on the plank must not depend on
        // how far one step moves the hero.
        for (int frame : new int[] {16, 25, 33, 40}) {
            level("##########",
                  "#........#",
                  "#........#",
                  "#..====..#",
                  "#........#",
                  "#........#",
                  "#........#",
                  "##########");
            // The hero stands on the floor, whose top is at 7 * 16 = 112; the plank's top is 3 *
            // 16 = 48.
            level.place(hero, 4, 6);
            Game game = level.start(input);
            // Lets the hero settle on the floor before any key is set.
            TestLevel.run(game, 200);
            // The jump tops out 10 pixels above the plank
            Input.pressedKeys = 1;
            // The key stays set for two seconds, after which the hero must be standing on the
            // plank, having passed up through it.
            for (int t = 0; t < 2000; t += frame) {
                game.update(frame);
            }
            assertTrue(game.player.onGround);
            assertEquals("frames of " + frame + " ms", 3 * 16, game.player.sprite.getBottom());
            // Key value 2, with the hero on the plank, must carry it back down to the floor at
            // 112.
            Input.pressedKeys = 2;
            for (int t = 0; t < 1000; t += frame) {
                game.update(frame);
            }
            assertTrue(game.player.onGround);
            assertEquals(7 * 16, game.player.sprite.getBottom());
        }
    }

    @Test
    public void anEffectGoesWhenItsAnimationEndsButALoopingOneStays() throws Exception {
        level("##########",
              "#........#",
              "##########");
        level.place(hero, 2, 1);
        Game game = level.start(input);
        // Both effects share sprite set 1 and layer 7; only the second plays animation 0 in
        // looping mode.
        Entity once = new Entity(game.sprites[1], 7);
        Entity looping = new Entity(game.sprites[1], 7);
        once.autoRemove = looping.autoRemove = true;
        looping.playAnimation(0, 0, true);
        game.addEntity(once);
        game.addEntity(looping);
        // One 40 ms frame past the animation's length, so the non-looping effect has surely
        // reached its end.
        TestLevel.run(game, once.sprite.getAnimationLength(0) + 40);
        assertFalse(game.layers[7].contains(once));
        assertTrue(game.layers[7].contains(looping));
    }

    @Test
    public void aThrownShotBurstsOnAWall() throws Exception {
        level("##########",
              "#........#",
              "#........#",
              "##########");
        int shot = level.template(11, "shot", 4, -1, 0, 1, 6, -1, -1);
        level.place(hero, 1, 2);
        Game game = level.start(input);
        // Spawned at x 80 in row 1, with the wall's inner face at column 9 to its right.
        GameActor thrown = game.spawnActor(shot, 5 * 16, 24, 3);
        thrown.velX = 81920;
        // After 400 ms the shot must still be flying, so removal must come from hitting the wall
        // and not from spawning.
        TestLevel.run(game, 400);
        assertTrue(game.layers[4].contains(thrown));
        // Counted before the hit, so any growth of layer 7 afterwards is the burst.
        int effects = game.layers[7].size();
        // Stops as soon as the shot leaves layer 4, or after 800 ms.
        for (int t = 0; t < 800 && game.layers[4].contains(thrown); t += 40) {
            game.update(40);
        }
        assertFalse(game.layers[4].contains(thrown));
        assertTrue("a burst is shown", game.layers[7].size() > effects);
    }

    @Test
    public void theSwordKillsAnEnemyAndItsLootIsCounted() throws Exception {
        level("############",
              "#..........#",
              "#..........#",
              "############");
        int target = level.template(7, "walker", 3, -1, 0, 10, 0, 0);
        level.place(hero, 4, 2);
        // The target stands in the column right beside the hero.
        level.place(target, 5, 2);
        Game game = level.start(input);
        GameActor enemy = (GameActor) game.layers[3].elementAt(0);
        // Key value 16 stays set until the enemy's health reaches 0 or a second passes.
        Input.pressedKeys = 16;
        for (int t = 0; t < 1000 && enemy.health > 0; t += 40) {
            game.update(40);
        }
        assertEquals(0, enemy.health);
        assertFalse(game.layers[3].contains(enemy));
        // Killing this one enemy must bring the level's money to 100.
        assertEquals(100, TestLevel.money(game));
    }

    @Test
    public void aTrapCrateBreaksIntoHarmfulRemainsAndNoCoins() throws Exception {
        level("############",
              "#..........#",
              "#..........#",
              "############");
        int heart = level.template(13, "heart", 2, -1, -1, 20, 0, 0, -1, -1, -1);
        // Its content, no debris, no fall; its remains hit for 10
        int trap = level.template(27, "crate", 3, -1, heart, -1, 0, 0, 0, 10);
        level.place(hero, 4, 2);
        level.place(trap, 5, 2);
        Game game = level.start(input);
        // The crate is the only actor in layer 3, so it is element 0.
        GameActor crate = (GameActor) game.layers[3].elementAt(0);
        Input.pressedKeys = 16;
        for (int t = 0; t < 1000 && game.layers[3].contains(crate); t += 40) {
            game.update(40);
        }
        assertFalse(game.layers[3].contains(crate));
        // The remains go to layer 5, which starts empty.
        assertFalse("its remains are left", game.layers[5].isEmpty());
        // Layer 2 must hold exactly one item, the heart.
        assertEquals("only its content, no coins", 1, game.layers[2].size());
    }

    @Test
    public void touchingAnEnemyCostsHealthAndKnocksBack() throws Exception {
        level("############",
              "#..........#",
              "#..........#",
              "############");
        int walker = level.template(7, "walker", 3, -1, 0, 20, 5, 60);
        level.place(hero, 6, 2);
        // The walker starts four columns left of the hero and walks toward it.
        level.place(walker, 2, 2);
        Game game = level.start(input);
        int hitAt = -1;
        for (int t = 0; t < 2000 && hitAt < 0; t += 40) {
            game.update(40);
            // The hero's health starts at 40; the first frame it drops, x is recorded and the loop
            // ends.
            if (game.player.health < 40) {
                hitAt = game.player.sprite.x;
            }
        }
        // One touch costs exactly 5 points: 40 - 5 = 35.
        assertEquals(35, game.player.health);
        TestLevel.run(game, 200);
        // The walker came from the left, so the knockback must carry the hero right of where it
        // was hit.
        assertTrue("pushed away from the walker", game.player.sprite.x > hitAt);
    }

    /** A room with a floor, and the template of a waiting, active two-way platform. */
    private int liftLevel() {
        level("##################",
              "#................#",
              "#................#",
              "#................#",
              "#................#",
              "##################");
        // A layer 6 template that also uses the level's "chain" sprite.
        return level.template(19, "lift", 6, -1, 5, 0, 80, 0, 1, 1, level.sprite("chain"));
    }

    @Test
    public void aMovingPlatformCarriesThePlayer() throws Exception {
        int lift = liftLevel();
        level.place(hero, 3, 1);
        // The hero starts one row above the lift and drops onto it.
        level.place(lift, 3, 2);
        Game game = level.start(input);
        GameActor platform = (GameActor) game.layers[6].elementAt(0);
        TestLevel.run(game, 320);
        assertTrue(game.player.riding);
        // While carried, the hero's x must stay this fixed distance from the platform's x on every
        // frame.
        int offset = game.player.sprite.x - platform.sprite.x;
        for (int t = 0; t < 1500; t += 40) {
            game.update(40);
            assertEquals(offset, game.player.sprite.x - platform.sprite.x);
        }
        // It rests at its far end, five tiles on
        assertEquals(3 * 16 + 8 - 16 + 5 * 16, platform.sprite.x);
        // Still riding after the platform has stopped.
        assertTrue(game.player.riding);
    }

    @Test
    public void walkingIntoAPlatformsSideLeavesItWhereItIs() throws Exception {
        int lift = liftLevel();
        level.place(hero, 3, 4);
        // Same row as the hero, four columns to its right.
        level.place(lift, 7, 4);
        Game game = level.start(input);
        GameActor platform = (GameActor) game.layers[6].elementAt(0);
        int x = platform.sprite.x;
        // Key value 8 is set both pressed and held for the whole 1500 ms, walking the hero into
        // the lift's side.
        Input.pressedKeys = Input.heldKeys = 8;
        TestLevel.run(game, 1500);
        assertEquals(x, platform.sprite.x);
        // The hero is blocked at the side: its centre never passes the lift's left edge.
        assertTrue(game.player.sprite.getCenterX() < platform.sprite.getLeft());
    }

    @Test
    public void aBossSummonsWalkersThatStandOnTheFloorAndWalk() throws Exception {
        level("####################",
              "#..................#",
              "#..................#",
              "#..................#",
              "####################");
        int prop = level.template(-1, "keeper", 7, 0, 0);
        int walker = level.template(7, "walker", 3, -1, 0, 20, 0, 40);
        // Three prop slots, then two walker slots.
        int knight = level.template(35, "caster", 3, -1, 0, 60, 10, prop, prop, prop, walker, walker);
        level.place(hero, 8, 3);
        level.place(knight, 12, 3);
        Game game = level.start(input);
        GameActor boss = (GameActor) game.layers[3].elementAt(0);
        // Starts the boss's behaviour at once, before any update.
        boss.triggerAction();
        // Slots 3 and 4 are props, so the first walker is one summoned onto the ground; the
        // boss is kept from teleporting off the floor
        for (int t = 0; t < 60000 && game.layers[3].size() < 2; t += 40) {
            boss.params[8] = 0;
            game.update(40);
        }
        // Element 0 is the boss, so element 1 is the first summoned actor.
        GameActor summoned = (GameActor) game.layers[3].elementAt(1);
        TestLevel.run(game, 400);
        assertTrue(summoned.onGround);
        // The floor's top is 4 * 16 = 64.
        assertEquals(4 * 16, summoned.sprite.getBottom());
        int x = summoned.sprite.x;
        TestLevel.run(game, 400);
        // 400 ms later it must have moved, so it walks rather than just stands.
        assertTrue(summoned.sprite.x != x);
    }

    @Test
    public void aTeleportingBossStandsOnItsRowsAndComesBackOntoTheFloorBesideItsStart() throws Exception {
        level("########################",
              "#......................#",
              "#......................#",
              "#......................#",
              "#......................#",
              "#......................#",
              "#......................#",
              "#......................#",
              "#......................#",
              "#......................#",
              "#......................#",
              "########################");
        int prop = level.template(-1, "keeper", 7, 0, 0);
        // Every slot holds a prop, so no walkers join layer 3 during the teleports.
        int knight = level.template(35, "caster", 3, -1, 0, 60, 10, prop, prop, prop, prop, prop);
        level.place(hero, 2, 10);
        level.place(knight, 12, 10);
        Game game = level.start(input);
        GameActor boss = (GameActor) game.layers[3].elementAt(0);
        boss.triggerAction();
        // Each teleport is forced by the boss's timer; a fixed seed makes the spots the same
        java.lang.reflect.Field random = Input.class.getDeclaredField("random");
        // The field is read through reflection and written with a null target, which the static
        // field allows; setAccessible lets it be written whatever its access.
        random.setAccessible(true);
        random.set(null, new java.util.Random(16));
        // The boss's starting tile column, compared with its landing column at the end.
        int column = boss.sprite.x / 16;
        boolean beside = false;
        int x = 0;
        for (int teleports = 0; teleports < 40 && !beside; teleports++) {
            boss.params[8] = 8000;
            // Waits until the boss's animation index is 4 or 5, integer division by 2 giving 2.
            for (int t = 0; t < 10000 && boss.sprite.getAnimation() / 2 != 2; t += 40) {
                game.update(40);
            }
            // On the floor when its bottom is at 11 * 16 = 176.
            beside = boss.sprite.getBottom() == 11 * 16;
            x = boss.sprite.x;
            // One more second for the teleport to play out before the next round.
            TestLevel.run(game, 1000);
        }
        assertTrue(beside);
        // The x saved on the landing that ended the loop must lie one column left of the start.
        assertEquals(column - 1, x / 16);
        assertTrue(boss.onGround);
    }

    @Test
    public void aCrumblingPlatformFallsAndReforms() throws Exception {
        level("##########",
              "#........#",
              "#........#",
              "#........#",
              "#........#",
              "##########");
        int crumble = level.template(20, "crumble", 6, -1, 1, 44, 3, 232);
        // Row 0 is the ceiling's row; the hero falls from there onto the platform two rows down.
        level.place(hero, 4, 0);
        level.place(crumble, 4, 2, 1);
        Game game = level.start(input);
        GameActor platform = (GameActor) game.layers[6].elementAt(0);
        TestLevel.run(game, 600);
        assertTrue(game.player.riding);
        // After another second the platform must be gone: hidden, mode 0, and the hero down on the
        // floor at 5 * 16 = 80.
        TestLevel.run(game, 1000);
        assertFalse(platform.sprite.isVisible());
        assertEquals(0, platform.mode);
        assertEquals(5 * 16, game.player.sprite.getBottom());
        // 1600 ms later it has reformed, visible again and back in mode 1.
        TestLevel.run(game, 1600);
        assertTrue(platform.sprite.isVisible());
        assertEquals(1, platform.mode);
    }

    @Test
    public void anActorOutOfRangeIsParkedAndComesBackWhereItWas() throws Exception {
        level("##############################",
              "#............................#",
              "#............................#",
              "##############################");
        int prop = level.template(-1, "keeper", 7, 0, 0);
        level.place(hero, 2, 2);
        // place returns the index that actorStates and findActor use for this placement.
        int placed = level.place(prop, 4, 2);
        Game game = level.start(input);
        TestLevel.run(game, 80);
        GameActor first = game.findActor(placed);
        int x = first.sprite.x;
        // 3 while the prop is near the hero.
        assertEquals(3, game.actorStates[placed]);
        // Moving the hero to x 416 puts the prop out of range: its state must drop to 0 and its
        // actor leave layer 7.
        game.player.setPosition(26 * 16, 40, 3);
        TestLevel.run(game, 80);
        assertEquals(0, game.actorStates[placed]);
        assertFalse(game.layers[7].contains(first));
        // Back near the prop, a new actor object must appear at the same x as the first one.
        game.player.setPosition(2 * 16, 40, 3);
        TestLevel.run(game, 80);
        assertEquals(3, game.actorStates[placed]);
        assertEquals(x, game.findActor(placed).sprite.x);
        assertTrue(game.findActor(placed) != first);
    }

    @Test
    public void aPlacedActorSetsUpItsOwnSprite() throws Exception {
        level("####################",
              "#..................#",
              "#..................#",
              "#..................#",
              "####################");
        int flyer = level.template(10, "flyer", 3, -1, 0, 20, 8, level.sprite("trail"), 4, -1, -1);
        int knight = level.template(35, "caster", 3, -1, 0, 60, 10, 0, 0, 0, 0, 0);
        level.place(hero, 2, 3);
        level.place(flyer, 16, 1);
        level.place(knight, 10, 3);
        Game game = level.start(input);
        GameActor hidden = (GameActor) game.layers[3].elementAt(0);
        GameActor boss = (GameActor) game.layers[3].elementAt(1);
        // On start the boss records its own tile column in params[0] and the tile row of its
        // bottom edge in params[1].
        assertEquals(boss.sprite.x / 16, boss.params[0]);
        assertEquals(boss.sprite.getBottom() / 16, boss.params[1]);
        assertTrue(boss.params[0] >= 9 && boss.params[1] >= 2);
        TestLevel.run(game, 200);
        // The flyer far from the hero stays hidden, and shows after the hero is moved to x 240, y
        // 64 near it.
        assertFalse(hidden.sprite.isVisible());
        game.player.setPosition(15 * 16, 4 * 16, 33);
        TestLevel.run(game, 200);
        assertTrue(hidden.sprite.isVisible());
    }

    @Test
    public void aTurnedSpriteTurnedAgainHasTheSizeOfItsTurn() throws Exception {
        // A 16 by 8 region, turned with transform 5 and then turned again with transform 6.
        Sprite region = new Sprite(new Sprite("hero.png"), 0, 0, 16, 8);
        Sprite turned = new Sprite(new Sprite(region, 5), 6);
        // The expected 8 by 16 is the region's size swapped once.
        assertEquals(8, turned.width);
        assertEquals(16, turned.height);
    }

    @Test
    public void aLabelRisesAndGoesAfterASecond() throws Exception {
        level("##########",
              "#........#",
              "##########");
        level.place(hero, 2, 1);
        Game game = level.start(input);
        // Created straight from the constructor with 80 and 30, not from a template.
        GameActor label = new GameActor(null, 12, 7, false, null, false, 80, 30, 0);
        game.addEntity(label);
        TestLevel.run(game, 960);
        assertTrue(game.layers[7].contains(label));
        // posY has 10 fraction bits, so shifting gives whole pixels, which must be above the 30 it
        // started at.
        assertTrue(label.posY >> 10 < 30);
        TestLevel.run(game, 80);
        // Gone by 1040 ms, having still been there at 960.
        assertFalse(game.layers[7].contains(label));
    }
}
