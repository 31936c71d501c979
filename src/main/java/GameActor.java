/*
 * Implements every in-level actor as one class whose integer kind selects the behaviour: the
 * player, hostile walkers and flyers, three boss kinds with a health bar, pickups, floating number
 * labels, moving platforms, doors, switches, breakables, crushers and hazards. The constructor
 * unpacks a per-kind byte record into params and sets up physics. tick then runs that kind's phase
 * and timer state machine once per frame with the elapsed delta, and finally drops actors that
 * stray out of range of the world focus. Other actors and world scripts drive them through
 * triggerAction, releaseAction, onTouch and onHit, and damage flows on through takeDamage,
 * onStruck and dropLoot. Shared state lives in world (player, layers, tiles, per-actor state
 * arrays) and in Game.weapon, the weapon actor built by the player's constructor and reused for
 * every swing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions, velocities and accelerations are fixed point with 10 fractional bits, as render
 * shifts posX right by 10; 409600 is 400 whole units and 40960 is 40. Timers and lifetimes count
 * the same units as the delta passed to tick.
 */
public final class GameActor extends Entity {
    /**
     * Selects the behaviour branch in the constructor, tick, triggerAction, releaseAction,
     * onStruck and render. It also indexes paramCounts, so it must be -1 or 0 to 35. Kind -1 is a
     * plain animated actor that only plays the animation named by its first data byte.
     */
    public int kind;
    /**
     * Index into world.rangeX and world.rangeY for the out-of-range removal at the end of tick; -1
     * turns that check off.
     */
    public int rangeIndex = -1;
    /**
     * Slot of this actor in the world's per-actor arrays (actorStates, switchStates, savedX,
     * savedY, toggleStates). It is -1 when unlinked, and remove, triggerAction and releaseAction
     * then skip their bookkeeping.
     */
    public int linkedIndex = -1;
    /**
     * 0 for left and 1 for right. Animations come in pairs so that base + facing picks the left or
     * right version, and attach points are indexed the same way.
     */
    public int facing;
    /**
     * Set to 1 for actors built as active; kinds 19, 20 and 21 also assign 0, 1 or 2 here as they
     * open, break or respawn.
     */
    public int mode;
    /**
     * Defaults to 1. It is replaced by a 16-bit value from the data record for groups 3 and 4, or
     * by stat 2 for the player. isWeakened compares health with half of it, and dropLoot pays ten
     * times it.
     */
    private int maxHealth = 1;
    /**
     * Positive means alive, 0 means defeated and -1 means the actor cannot be hurt, since
     * takeDamage only acts on positive health and onStruck returns early at -1. This initialiser
     * runs after maxHealth's, so health starts at 1.
     */
    public int health = maxHealth;
    /**
     * Damage this actor deals to whatever onHit finds it touching; 0 makes contact harmless.
     */
    private int power = 0;
    /**
     * While positive, render draws the sprite only on even frames, which makes it blink. pushAway,
     * onStruck and the expiry warning in tick set it.
     */
    public int invulnTimer;
    /**
     * While positive, onHit ignores contact damage to this actor; tick counts it down.
     */
    private int stunTimer;
    /**
     * Makes tick start a 2000 blink once lifetime falls to 2000 or less, warning that a timed
     * actor such as a dropped coin is about to expire.
     */
    private boolean hasInvuln;
    /**
     * Upward speed of the player's ground and air jumps, shared by all instances: 204800 is 200
     * whole units.
     */
    public static int jumpSpeed = 204800;
    /**
     * Per-kind slots whose meaning each constructor branch sets up. Its length comes from
     * paramCounts, and it stays null for kinds whose count is 0.
     */
    public int[] params;
    /**
     * Allocated only for kind 16, where flags[0] records that the trigger has fired and is not yet
     * re-armed.
     */
    private boolean[] flags;
    // Number of parameter slots used by each actor kind
    private int[] paramCounts = {16, 0, 0, 0, 0, 0, 0, 4, 0, 0, 4, 2, 1, 6, 0, 4, 2, 4, 3, 10, 2, 0, 1, 2, 1, 2, 0, 5, 5, 4, 4,
            1, 1, 1, 3, 9};
    /**
     * Current step of the kind's state machine. 0 is usually the resting or dormant state, and
     * each branch of tick defines the other values.
     */
    private int phase;
    /**
     * Time the player has spent behind a patrolling actor; patrolStep turns the actor round when
     * it reaches 2000.
     */
    private int patrolTimer;
    /**
     * General accumulator for the phase logic. Branches often subtract the period they waited for
     * instead of zeroing it, so the leftover time carries into the next period.
     */
    private int timer;
    /**
     * Text drawn by render for kind 12 labels, such as damage numbers and "$" amounts.
     */
    private String text;
    // Tile offsets the teleporting boss (kind 35) may reappear at
    private static int[][] teleportOffsets = {{-1, 0}, {-1, -3}, {-3, -3}, {1, -3}, {-8, -2}, {6, -2}, {-10, -6}, {8, -6},
            {-5, -8}, {3, -8}, {-1, -8}, {-7, -6}, {5, -6}};

    /**
     * Convenience form with placement 0. It forwards false for both active and restored, whatever
     * the caller passes.
     */
    public GameActor(AnimatedSprite template, int kind, int group, boolean active, byte[] data, boolean restored, int x, int y, int anchor) {
        this(template, kind, group, false, data, false, x, y, anchor, 0);
    }

    /**
     * Each kind-specific branch returns once its setup is done, so only kinds 7 and 15 reach the
     * shared walker setup at the end. restored puts switch-like kinds straight into their
     * triggered or opened state, and placement 1 (read by kind 19) means the given position is the
     * far end of the path.
     */
    public GameActor(AnimatedSprite template, int kind, int group, boolean active, byte[] data, boolean restored, int x, int y, int anchor, int placement) {
        super(template, group);
        this.kind = kind;
        if (active) {
            mode = 1;
        }
        setPosition(x, y, anchor);
        // For groups 3 and 4 the record starts with health as a signed big-endian 16-bit value and
        // then an unsigned power byte; bytes 0x01 0x2C give 300 health. Later branches may still
        // overwrite both values.
        if (data != null && data.length >= 2 && (group == 3 || group == 4)) {
            maxHealth = combineBytes(data[0], data[1]);
            health = maxHealth;
            power = data[2] & 0xff;
        }
        // Kind -1 needs only its animation and a drawing layer; returning here skips the params
        // allocation.
        if (kind == -1) {
            if (data != null && data.length >= 1) {
                playAnimation(data[0], 0, true);
            }
            layer = -1;
            return;
        }
        // Sized per kind; the branches below fill it from the data record at fixed indices, so
        // each relies on a record long enough for the indices it reads.
        if (paramCounts[kind] > 0) {
            params = new int[paramCounts[kind]];
        }
        // Player slots: [0] attack cooldown, [1] attack-key mode, [2] and [3] muzzle point, [4]
        // and [5] end of the last shot, [6] air jumps allowed, [7] air jumps left, [8] action
        // state (0 free, 1 swinging, 2 shooting), [9] combo length, [10] combo step, [11] queued
        // swings, [12] column to walk to, [13] row to jump up to, [14] scripted keys that replace
        // input, [15] whether it stood on ground last tick.
        if (kind == 0) {
            // Health and the number of extra air jumps come from world stats 2 and 3 rather than
            // from the data record.
            maxHealth = world.getStat(2, 0);
            health = maxHealth;
            params[6] = world.getStat(3, 0);
            // Falls at most 384 units per unit time with 256 units of gravity, and starts in the
            // right-facing standing animation 3.
            maxFallSpeed = 393216;
            accelY = 262144;
            physicsFlags = 7;
            facing = 1;
            playAnimation(3, 0, true);
            (Game.weapon = new GameActor(world.sprites[4], 9, 1, false, null, false, 0, 0, 0)).health = -1;
            Game.weapon.power = world.getStat(0, 0);
            Game.weapon.sprite.setVisible(false);
            // Allows a two-step combo, sets no walk or jump target, and counts as grounded, so no
            // landing dust plays on the first tick.
            params[9] = 2;
            params[12] = -1;
            params[13] = -1;
            params[15] = 1;
            return;
        }
        // Pickup record: [0] burst sprite in extraSprites or -1, [1] health restored, [2] and [3]
        // money as a signed 16-bit value, [4] item type, [5] item index, [6] event to run. These
        // land in params 0, 2, 1, 3, 4 and 5, the layout that onHit and tick read back.
        if (kind == 13) {
            params[0] = data[0];
            params[2] = data[1];
            params[1] = combineBytes(data[2], data[3]);
            params[3] = data[4];
            params[4] = data[5];
            params[5] = data[6];
            playAnimation(0, 0, true);
            return;
        }
        // Floating label that lives 1000 while drifting up at 40 units; render passes params[0] to
        // world.drawText along with the text.
        if (kind == 12) {
            lifetime = 1000;
            velY = -40960;
            return;
        }
        // Kinds 7 and 15 skip this block and fall through to the walker setup after it.
        if (kind != 7 && kind != 15) {
            // Flyer: [0] trail sprite, [1] wake range in pixels (data[4] tiles times tileWidth),
            // [2] tile written on waking, [3] debris sprite. With a range and not restored it
            // starts hidden in the dormant phase 2. Marking the sprite finished lets the first
            // animation check in tick pick an idle animation.
            if (kind == 10) {
                params[0] = data[3];
                params[1] = data[4] * world.tileWidth;
                params[2] = data[5];
                params[3] = data[6];
                if (!restored && params[1] > 0) {
                    phase = 2;
                    sprite.setVisible(false);
                }
                sprite.finished = true;
                return;
            }
            // Thrown projectile: [0] trail and drop sprite, [1] burst sprite. Clearing onGround
            // keeps tick's landing test from bursting it at once.
            if (kind == 11) {
                params[0] = data[3];
                params[1] = data[4];
                onGround = false;
                physicsFlags = 7;
                return;
            }
            // Trigger zone: [0] event run when it fires, [1] -1 if the player need not stand on
            // ground to set it off. A restored zone starts fired and, when it has a second
            // animation, shows that animation's last frame.
            if (kind == 16) {
                params[0] = data[0];
                params[1] = data[1];
                flags = new boolean[1];
                layer = -1;
                if (!restored) {
                    playAnimation(0, 0, true);
                    return;
                }
                flags[0] = true;
                if (sprite.animations.length > 1) {
                    playAnimation(1, 1, true);
                    sprite.setFrame(sprite.getFrameCount() - 1);
                    return;
                }
                return;
            }
            // Restored gates start open on the last frame of the opening animation; the others
            // start closed with mode 2 until triggerAction opens them.
            if (kind == 21) {
                if (restored) {
                    playAnimation(1, 1, true);
                    sprite.setFrame(sprite.getFrameCount() - 1);
                    mode = 0;
                } else {
                    mode = 2;
                }
                layer = -1;
                return;
            }
            // Breakable: [0] actor spawned from it or -1, [1] debris sprite or -1, [3] coin amount
            // as a signed 16-bit value, which kind 27 replaces with the power of the remains it
            // leaves. data[2] of 1 makes it fall under gravity, and tick keeps the previous fall
            // speed in [2].
            if (kind == 30 || kind == 17 || kind == 27) {
                params[0] = data[0];
                params[1] = data[1];
                layer = -1;
                if (data[2] == 1) {
                    physicsFlags = 7;
                    maxFallSpeed = 393216;
                }
                params[3] = combineBytes(data[3], data[4]);
                if (kind == 27) {
                    params[3] = data[5];
                    playAnimation(0, 0, true);
                    return;
                }
                playAnimation(0, 0, true);
                return;
            }
            // Boss kind 28: [0] is the actor id of its bullets. Health -1 keeps it unhurtable in
            // the dormant phase 0 until triggerAction fills its health. It starts facing the
            // player.
            if (kind == 28) {
                params[0] = data[3];
                health = -1;
                phase = 0;
                if (world.player.sprite.getCenterX() > sprite.getCenterX()) {
                    facing = 1;
                } else {
                    facing = 0;
                }
                physicsFlags = 5;
                return;
            }
            // Boss kind 18: [0] is the bullet actor id. It stays dormant and unhurtable until
            // triggered, and it has gravity with a 384-unit fall limit.
            if (kind == 18) {
                params[0] = data[3];
                health = -1;
                phase = 0;
                physicsFlags = 7;
                maxFallSpeed = 393216;
                accelY = 262144;
                facing = 0;
                playAnimation(0 + facing, 0, true);
                return;
            }
            // Teleporting boss: [2] to [6] are the actor ids summoned by slot number in phase 2,
            // [7] counts hits taken and [8] times how long it has been since the last teleport.
            if (kind == 35) {
                params[2] = data[3];
                params[3] = data[4];
                params[4] = data[5];
                params[5] = data[6];
                params[6] = data[7];
                // The spawn tile is the anchor that teleportOffsets is added to when this boss
                // teleports; its row is the one the boss stands on.
                params[0] = sprite.x / world.tileWidth;
                params[1] = sprite.getBottom() / world.tileHeight;
                health = -1;
                phase = 0;
                physicsFlags = 5;
                layer = 3;
                playAnimation(0, 0, true);
                return;
            }
            // Moving platform: [0] and [1] travel in fixed point (data tiles times tile size,
            // shifted left by 10), [2] speed, [3] wait (data times 1000), [4] 1 for a platform
            // that waits for a rider, [5] 1 while switched on, [6] chain sprite, [7] and [8] home
            // position, [9] whether the player touched it while riding. With data[0] 3 and
            // tileWidth 16, [0] is 49152.
            if (kind == 19) {
                params[0] = data[0] * world.tileWidth << 10;
                params[1] = data[1] * world.tileHeight << 10;
                params[2] = data[2] << 10;
                params[3] = data[3] * 1000;
                params[4] = data[4];
                params[5] = data[5];
                params[6] = data[6];
                params[7] = posX;
                params[8] = posY;
                // Placement 1 means the actor was put at the far end, so home is moved back by the
                // travel distance.
                if (placement == 1) {
                    params[7] -= params[0];
                    params[8] -= params[1];
                }
                // A restored platform is already switched on.
                if (restored) {
                    params[5] = 1;
                }
                if (params[4] == 1) {
                    phase = 1;
                } else {
                    phase = 0;
                }
                mode = 2;
                layer = -1;
                // A switched-off platform shows animation 1 when it has one; triggerAction goes
                // back to animation 0 when it is switched on.
                if (params[5] == 0 && sprite.animations.length > 1) {
                    playAnimation(1, 0, true);
                    return;
                }
                playAnimation(0, 0, true);
                return;
            }
            // Timed block: [0] delay between the player's touch and its triggerAction, [1] time
            // before it comes back; 0 or less makes the break permanent.
            if (kind == 20) {
                params[0] = combineBytes(data[0], data[1]);
                params[1] = combineBytes(data[2], data[3]);
                layer = -1;
                return;
            }
            // Doors: [0] becomes the world.actorIndex entry of the linked exit, or stays -1 when
            // data[0] is -1, and tick then leaves the door idle.
            if (kind == 22 || kind == 23) {
                params[0] = -1;
                byte actorId;
                if ((actorId = data[0]) != -1) {
                    params[0] = world.actorIndex[actorId];
                }
                if (kind != 22) {
                    layer = 2;
                    playAnimation(0, 0, true);
                    return;
                }
                // A side door reads facing from data; it decides which way the player walks
                // through it and out of the linked exit.
                facing = data[1];
                return;
            }
            // Starts on the ceiling: a negative fall limit and negative gravity pull it upward,
            // and tick flips both signs to drop it.
            if (kind == 24) {
                maxFallSpeed = -196608;
                accelY = -262144;
                physicsFlags = 7;
                playAnimation(1, 0, true);
                return;
            }
            // Shooting walker: [0] walking acceleration in fixed point (data[3] shifted left by
            // 10), [1] actor id of its shots. It starts walking toward the player.
            if (kind == 25) {
                params[0] = data[3] << 10;
                params[1] = data[4];
                if (sprite.getCenterX() > world.player.sprite.getCenterX()) {
                    velX = -params[0];
                    facing = 0;
                } else {
                    velX = params[0];
                    facing = 1;
                }
                // A nonzero accelX matters because patrolStep turns the actor round whenever it
                // finds accelX at 0.
                accelX = velX;
                playAnimation(0 + facing, -1, false);
                maxFallSpeed = 393216;
                physicsFlags = 7;
                return;
            }
            // Flame vent: [0] offset within the cycle at which flames start, [1] cycle length, [2]
            // flame actor id, [3] cycle position seen on the last tick, seeded here from
            // Game.time.
            if (kind == 29) {
                params[0] = combineBytes(data[0], data[1]);
                params[1] = combineBytes(data[2], data[3]);
                params[2] = data[4];
                params[3] = Game.time % params[1];
                return;
            }
            // [0] is the actor id of the drops it scatters, or -1 for none.
            if (kind == 31) {
                params[0] = data[3];
                physicsFlags = 5;
                return;
            }
            // Crusher: [0] is its resting top edge. Tiles covered by its body are written as
            // Game.blockTile so it collides like terrain. A restored crusher is placed with its
            // bottom at [0] plus one tile height minus one, and the rows it left are cleared.
            if (kind == 33) {
                params[0] = sprite.getTop();
                int column = sprite.getCenterX() / world.tileWidth;
                int bottomRow = (sprite.getBottom() - 1) / world.tileHeight;
                // rows is the body height in whole tiles. openRow marks where a raised crusher's
                // body now ends, so rows below it are cleared by the loop.
                int rows = sprite.getHeight() / world.tileHeight;
                int openRow = bottomRow;
                if (restored) {
                    setPosition(sprite.x, params[0] + world.tileHeight - 1, 32);
                    openRow = sprite.getBottom() / world.tileHeight;
                }
                // Mark the rows covered by the block as solid and clear the ones it has left
                for (int row = bottomRow; row > bottomRow - rows; row--) {
                    // Rows under a raised crusher lose their block tile. Other covered rows get
                    // one only where the tile is open (flag 0), so existing terrain is never
                    // overwritten. Example: a 48-unit body on 16-unit tiles covers three rows up
                    // from bottomRow.
                    if (row > openRow) {
                        if (world.getTile(column, row) == Game.blockTile) {
                            world.setTile(Game.emptyTile, column, row);
                        }
                    } else if (world.tileHasFlag(world.getTile(column, row), 0)) {
                        world.setTile(Game.blockTile, column, row);
                    }
                }
                return;
            }
            // Hanging weight: [0] chain sprite, [1] delay from touch to drop (a negative value
            // disables touch), [2] power once dropped. While hanging it is unhurtable and
            // harmless.
            if (kind == 34) {
                health = -1;
                power = 0;
                params[0] = data[1];
                params[1] = combineBytes(data[2], data[3]);
                params[2] = data[0];
            }
            return;
        }
        // Walker setup for kinds 7 and 15: [0] walking acceleration. Kind 15 also stores [1] trail
        // sprite or -1 and [2] shot actor id, where -1 makes it a plain patroller.
        params[0] = data[3] << 10;
        if (kind == 15) {
            params[1] = data[4];
            params[2] = data[5];
            params[3] = data[6];
        }
        // Starts moving toward the player with a nonzero accelX, which keeps patrolStep from
        // turning it round on its first call.
        if (sprite.getCenterX() > world.player.sprite.getCenterX()) {
            velX = -params[0];
            facing = 0;
        } else {
            velX = params[0];
            facing = 1;
        }
        accelX = velX;
        playAnimation(0 + facing, -1, false);
        physicsFlags = 7;
        maxFallSpeed = 393216;
    }

    /**
     * Centre of the sprite in whole units, not the fixed-point posX.
     */
    public final int getX() {
        return sprite.getCenterX();
    }

    public final int getY() {
        return sprite.getCenterY();
    }

    /**
     * Joins two record bytes into a signed big-endian 16-bit value: (0x01, 0x00) gives 256 and
     * (0xFF, 0xFE) gives -2.
     */
    private int combineBytes(byte high, byte low) {
        return (short) ((high & 0xff) << 8 | low & 0xff);
    }

    /**
     * True when value shares any bit with flag; tick uses it on key bitmasks.
     */
    private boolean hasFlag(int value, int flag) {
        if ((value & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs once per frame with the elapsed delta. It counts down the timers, runs the branch for
     * this kind, then applies the range check. Defeated bosses break out of the labelled block
     * early so that they only smoke.
     */
    public final void tick(int delta) {
        if (invulnTimer > 0) {
            invulnTimer -= delta;
        } else if (hasInvuln && lifetime > 0 && lifetime <= 2000) {
            invulnTimer = 2000;
        }
        if (stunTimer > 0) {
            stunTimer -= delta;
        }
        behavior: {
            if (kind == 0) {
                // Dying player: waits until landed, then plays the death animation, shows message
                // 40, hides the weapon and enters phase 2. Once that message is gone, world.state
                // becomes 2.
                if (health == 0) {
                    world.target = null;
                    if (phase != 2) {
                        if (onGround) {
                            accelX = 0;
                            maxSpeedX = 409600;
                            playAnimation(22 + facing, 1, false);
                            world.messageTime = 0;
                            world.message = Input.getText(40);
                            if (Game.weapon.sprite.isVisible()) {
                                Game.weapon.sprite.setVisible(false);
                                Game.weapon.remove(false);
                            }
                            phase = 2;
                        }
                    } else if (world.message == null) {
                        world.state = 2;
                    }
                } else {
                    // Auto-aim needs a gun equipped (equipped[1][0] not -1), ground under the
                    // player and no swing in progress. Only living, visible actors on layer 3
                    // ahead of the player count, and each must lie inside the view by a quarter of
                    // its width and half of its height.
                    if (world.equipped[1][0] != -1 && onGround && params[8] != 1) {
                        // [0] nearest visible enemy ahead, [1] nearest one that can be aimed at
                        GameActor[] candidates = new GameActor[2];
                        int bestAimDistance = Integer.MAX_VALUE;
                        int bestDistance = Integer.MAX_VALUE;
                        for (int index = 0; index < world.layers[3].size(); index++) {
                            GameActor enemy;
                            if ((enemy = (GameActor) world.layers[3].elementAt(index)).health > 0 && enemy.sprite.isVisible()) {
                                int ownX = sprite.getCenterX();
                                int enemyX = enemy.sprite.getCenterX();
                                if (facing == 0 && enemyX <= ownX || facing == 1 && enemyX >= ownX) {
                                    int marginX = enemy.sprite.getWidth() >> 2;
                                    boolean onScreen;
                                    if (enemy.sprite.getLeft() < world.cameraX + world.viewWidth - marginX && enemy.sprite.getRight() > world.cameraX + marginX) {
                                        int marginY = enemy.sprite.getHeight() >> 1;
                                        onScreen = enemy.sprite.getTop() < world.cameraY + world.viewHeight - marginY
                                                && enemy.sprite.getBottom() > world.cameraY + marginY;
                                    } else {
                                        onScreen = false;
                                    }
                                    if (onScreen) {
                                        int distance;
                                        if ((distance = Math.abs(enemyX - ownX) + Math.abs(enemy.sprite.getCenterY() - sprite.getCenterY())) < bestDistance) {
                                            bestDistance = distance;
                                            candidates[0] = enemy;
                                        }
                                        // An enemy counts as aimable when its horizontal distance
                                        // from the muzzle is at least its vertical distance to the
                                        // nearest point of its body, which keeps the shot within
                                        // 45 degrees of level. Example: an enemy 40 units ahead
                                        // whose top edge is 10 below the muzzle qualifies.
                                        if (distance < bestAimDistance) {
                                            short[] muzzle = sprite.getAttachPoint(0 + facing);
                                            params[2] = sprite.x + muzzle[0];
                                            params[3] = sprite.y + muzzle[1];
                                            if (Math.abs(enemy.sprite.getCenterX() - params[2])
                                                    >= Math.abs(clampEdge(enemy, params[3]) - params[3])) {
                                                bestAimDistance = distance;
                                                candidates[1] = enemy;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        world.target = candidates[1];
                        // If the nearest enemy already overlaps the weapon's first swing frame,
                        // the gun target is dropped so that the attack key swings instead of
                        // shooting. This runs only while the weapon is hidden, because it moves
                        // the shared weapon actor.
                        if (candidates[0] != null && !Game.weapon.sprite.isVisible()) {
                            Game.weapon.setPosition(sprite.x, sprite.y, 0);
                            Game.weapon.playAnimation(0 + facing, 1, true);
                            if (Game.weapon.sprite.collides(candidates[0].sprite, false)) {
                                world.target = null;
                            }
                        }
                    } else {
                        world.target = null;
                    }
                    // Key sources in order of priority: scripted keys in [14] (set by doors),
                    // walking to column [12], jumping toward row [13], then real input, which
                    // counts only while world.inputEnabled. Bits used here: 4 or 256 left, 8 or
                    // 512 right, 1 or 32768 jump, 2 down, 16 attack, 32 shoot.
                    int keys = 0;
                    if (params[14] != 0) {
                        keys = params[14];
                    } else if (params[12] >= 0) {
                        int columnOffset;
                        if ((columnOffset = params[12] - sprite.getCenterX() / world.tileWidth) > 0) {
                            keys = 8;
                        } else if (columnOffset < 0) {
                            keys = 4;
                        } else {
                            // Reaching the target column clears it, so the next tick falls through
                            // to the next key source.
                            params[12] = -1;
                        }
                    } else if (params[13] >= 0) {
                        int rowOffset;
                        // Presses jump only while falling and still below the target row, so air
                        // jumps lift the player step by step; reaching or passing the row clears
                        // it.
                        if ((rowOffset = params[13] - sprite.getCenterY() / world.tileHeight) < 0 && velY > 0) {
                            keys = 1;
                        } else if (rowOffset >= 0) {
                            params[13] = -1;
                        }
                    } else if (world.inputEnabled) {
                        // The attack and jump bits are also taken from the held keys, on top of
                        // pressedKeys.
                        keys = Input.pressedKeys | Input.heldKeys & 0x10 | Input.heldKeys & 1;
                    }
                    if (onGround) {
                        params[7] = params[6];
                    }
                    // Horizontal control is rebuilt each tick. Walking needs action state [8] at
                    // 0, so the player cannot steer while swinging or shooting. Turning against
                    // the current motion on ground kicks up dust.
                    maxSpeedX = 0;
                    accelX = 0;
                    if (!hasFlag(keys, 4) && !hasFlag(keys, 256)) {
                        if (!hasFlag(keys, 8) && !hasFlag(keys, 512)) {
                            if (onGround || !world.inputEnabled) {
                                maxSpeedX = 409600;
                                accelX = 0;
                            }
                        } else if (params[8] == 0) {
                            maxSpeedX = 409600;
                            accelX = 81920;
                            if (onGround && velX < 0) {
                                spawnEffect(world.sprites[1], sprite.getCenterX() - Input.randomNonNegative(getWidth() / 2), sprite.getBottom(), 8, -40960, -40960);
                            }
                            facing = 1;
                        }
                    } else if (params[8] == 0) {
                        maxSpeedX = -409600;
                        accelX = -81920;
                        if (onGround && velX > 0) {
                            spawnEffect(world.sprites[1], sprite.getCenterX() + Input.randomNonNegative(getWidth() / 2), sprite.getBottom(), 4, 40960, -40960);
                        }
                        facing = 0;
                    }
                    // Bit 2 of physicsFlags is set again every tick and is cleared for a single
                    // tick only when down is pressed on ground while free.
                    physicsFlags |= 2;
                    if (!hasFlag(keys, 1) && !hasFlag(keys, 32768)) {
                        if (hasFlag(keys, 2)) {
                            Input.clearKeyBit(2);
                            if (params[8] == 0 && onGround) {
                                physicsFlags &= ~2;
                            }
                        }
                    } else {
                        // The jump bits are cleared so that one press gives one jump. On ground it
                        // jumps with dust; in the air it spends one of the [7] air jumps and plays
                        // animation 6.
                        Input.clearKeyBit(1);
                        Input.clearKeyBit(32768);
                        if (params[8] == 0) {
                            if (onGround) {
                                spawnEffect(world.sprites[1], sprite.getCenterX() + Input.randomNonNegative(getWidth() / 4), sprite.getBottom(), 4, 40960, -40960);
                                spawnEffect(world.sprites[1], sprite.getCenterX() - Input.randomNonNegative(getWidth() / 4), sprite.getBottom(), 8, -40960, -40960);
                                velY = -jumpSpeed;
                            } else if (params[7] > 0) {
                                velY = -jumpSpeed;
                                params[7]--;
                                playAnimation(6 + facing, 1, true);
                            }
                        }
                    }
                    if (params[0] > 0) {
                        params[0] -= delta;
                    }
                    // Attack key: while swinging, a press in the last 300 of the swing cooldown
                    // queues the next combo step. While free, mode [1] 1 always swings; mode 0
                    // shoots the auto-aim target when there is one and swings otherwise.
                    if (hasFlag(keys, 16)) {
                        Input.clearKeyBit(16);
                        if (params[8] == 1) {
                            if (params[0] <= 300) {
                                params[11]++;
                            }
                        } else if (params[8] == 0) {
                            if (params[1] == 1) {
                                params[11] = 1;
                            } else if (params[1] == 0) {
                                if (world.target != null) {
                                    planPath(world.target);
                                } else {
                                    params[11] = 1;
                                }
                            }
                        }
                    } else if (hasFlag(params[14], 32) || params[1] == 1 && hasFlag(keys, 32)) {
                        params[14] &= ~0x20;
                        Input.clearKeyBit(32);
                        if (world.equipped[1][0] != -1 && params[8] == 0) {
                            planPath(world.target);
                        }
                    }
                    // When the cooldown has run out, a queued swing starts the next combo step if
                    // fewer than [9] steps have run. Otherwise the weapon is put away, the combo
                    // resets and the player is free again, which also ends the shooting state.
                    if (params[0] <= 0) {
                        if (params[10] < params[9] && params[11] > 0) {
                            params[8] = 1;
                            byte weaponIndex = world.equipped[0][0];
                            byte weaponLevel = world.itemData[0][weaponIndex][0];
                            if (params[10] == 1) {
                                playAnimation(18 + facing, 1, true);
                            } else {
                                // Body animation 18 plays for the second step; otherwise it is 12
                                // plus two for each weapon level above 1.
                                playAnimation(12 + ((weaponLevel - 1) << 1) + facing, 1, true);
                            }
                            // Weapon animations come four per weapon level, two combo steps times
                            // two facings: level 2, step 1, facing right gives 4 + 2 + 1 = 7. The
                            // cooldown lasts exactly that animation's length.
                            int swing = ((weaponLevel - 1) << 2) + (params[10] << 1) + facing;
                            Game.weapon.playAnimation(swing, 1, true);
                            params[0] = Game.weapon.sprite.getAnimationLength(swing);
                            int attack = world.getStat(0, 0);
                            // Each combo step adds half the attack stat, so attack 10 gives power
                            // 10 and then 15; onHit compares this with the base attack to choose
                            // heavy knockback.
                            Game.weapon.power = attack + params[10] * (attack >> 1);
                            Game.weapon.sprite.setVisible(true);
                            world.addEntity(Game.weapon);
                            // Later combo steps lunge 120 units forward when on ground.
                            if (params[10] > 0 && onGround) {
                                if (facing == 0) {
                                    velX = -122880;
                                } else {
                                    velX = 122880;
                                }
                            }
                            params[10]++;
                            world.playSound(5);
                            params[11]--;
                        } else {
                            if (Game.weapon.sprite.isVisible()) {
                                params[11] = 0;
                                params[10] = 0;
                                Game.weapon.sprite.setVisible(false);
                                Game.weapon.remove(false);
                            }
                            params[8] = 0;
                        }
                    } else if (onGround) {
                        accelX = 0;
                        maxSpeedX = 409600;
                    }
                    // The shared weapon follows the player each tick, but only during a melee
                    // swing.
                    if (params[8] != 0) {
                        if (params[8] == 1 && Game.weapon.sprite.isVisible()) {
                            Game.weapon.setPosition(sprite.x, sprite.y, 0);
                        }
                    } else if (onGround) {
                        // A landing (not grounded last tick) kicks up dust. Otherwise animations 0
                        // and 1 play while moving the way the player faces, and 2 and 3 play when
                        // standing or sliding backward.
                        if (params[15] == 0) {
                            spawnEffect(world.sprites[1], sprite.getCenterX() + Input.randomNonNegative(getWidth() / 4), sprite.getBottom(), 4, 40960, -40960);
                            spawnEffect(world.sprites[1], sprite.getCenterX() - Input.randomNonNegative(getWidth() / 4), sprite.getBottom(), 8, -40960, -40960);
                        } else if (facing == 0) {
                            if (velX < 0) {
                                playAnimation(0, -1, false);
                            } else {
                                playAnimation(2, -1, false);
                            }
                        } else if (facing == 1) {
                            if (velX > 0) {
                                playAnimation(1, -1, false);
                            } else {
                                playAnimation(3, -1, false);
                            }
                        }
                    } else if (sprite.finished || sprite.getAnimation() != 6 + facing) {
                        if (Math.abs(velY) < 40960) {
                            playAnimation(10 + facing, -1, false);
                        } else if (velY < 0) {
                            playAnimation(4 + facing, -1, false);
                        } else if (velY > 0) {
                            playAnimation(8 + facing, -1, false);
                        }
                    }
                    // Stored for next tick's landing test.
                    params[15] = onGround ? 1 : 0;
                }
            } else if (kind == 13) {
                if (phase == 1) {
                    if (lifetime <= 1000) {
                        if (params[3] != -1) {
                            int itemType = params[3];
                            int itemIndex = params[4];
                            world.unlockItem(itemType, itemIndex);
                            Menu box;
                            (box = Menu.createDialog(null, null, Input.formatText(39, Input.getText(world.itemNames[itemType][itemIndex])), GameScreen.screenWidth, GameScreen.screenHeight, 0, true))
                                    .setPosition(GameScreen.screenWidth / 2, GameScreen.screenHeight - world.tileHeight, 33);
                            box.closable = true;
                            Input.showMenu(box);
                        }
                        world.cutscene = false;
                        world.inputEnabled = true;
                        if (params[5] != -1) {
                            world.runEvent(params[5]);
                        }
                        phase = 2;
                    }
                    Entity sparkle;
                    (sparkle = new Entity(world.sprites[8], 7)).layer = -1;
                    sparkle.setPosition(sprite.getCenterX() + Input.randomBelow(sprite.getWidth() / 2), sprite.getCenterY() + Input.randomBelow(sprite.getHeight() / 2), 3);
                    sparkle.autoRemove = true;
                    world.addEntity(sparkle);
                } else if (phase == 3 && onGround) {
                    accelX = 0;
                    maxSpeedX = 102400;
                }
            } else if (kind == 7) {
                patrolStep(delta, params[0]);
            } else if (kind == 15) {
                if (params[2] == -1) {
                    patrolStep(delta, params[0]);
                } else {
                    // Thrower: walks at up to 200 units and holds a horizontal gap of 60 to 84
                    // from the player. Example: dx 100 moves it toward the player and dx 30 moves
                    // it away. Every 2000 it winds up with animation 2 and throws when that
                    // animation ends.
                    maxSpeedX = 204800;
                    accelX = 0;
                    int dx = world.player.sprite.getCenterX() - sprite.getCenterX();
                    if (sprite.getAnimation() == 2 + facing) {
                        if (sprite.finished) {
                            playAnimation(4 + facing, 1, true);
                            short[] hand = sprite.getAttachPoint(0 + facing);
                            Entity shot;
                            (shot = world.spawnActor(params[2], hand[0] + sprite.x, hand[1] + sprite.y, 3))
                                    .playAnimation(0 + facing, 0, false);
                            shot.velY = -102400;
                            shot.maxSpeedY = 196608;
                            shot.accelY = 262144;
                            if (facing == 0) {
                                shot.velX = -81920;
                            } else if (facing == 1) {
                                shot.velX = 81920;
                            }
                        }
                    } else {
                        // Steering is reconsidered only while the walk animation plays or the last
                        // animation has finished, so the recoil animation 4 plays out first.
                        if (sprite.getAnimation() == 0 + facing || sprite.finished) {
                            // Keep a distance between 60 and 84 from the player
                            if (Math.abs(dx) >= 84) {
                                if (dx <= 0) {
                                    maxSpeedX = -204800;
                                    accelX = -40960;
                                } else {
                                    maxSpeedX = 204800;
                                    accelX = 40960;
                                }
                            } else if (Math.abs(dx) <= 60) {
                                if (dx > 0) {
                                    maxSpeedX = -204800;
                                    accelX = -40960;
                                } else {
                                    maxSpeedX = 204800;
                                    accelX = 40960;
                                }
                            }
                            if (dx > 0) {
                                facing = 1;
                            } else {
                                facing = 0;
                            }
                            playAnimation(0 + facing, 0, false);
                        }
                        timer += delta;
                        if (timer >= 2000) {
                            timer -= 2000;
                            playAnimation(2 + facing, 1, true);
                        }
                    }
                }
                // Every second frame leaves a rising trail particle when a trail sprite is set.
                if (params[1] != -1 && Input.frameCount % 2 == 0) {
                    Entity trail;
                    (trail = new Entity(world.extraSprites[params[1]], 7)).layer = -1;
                    trail.velY = -20480;
                    trail.setPosition(sprite.getCenterX() + Input.randomBelow(sprite.getWidth() / 4), sprite.getBottom() - Input.randomNonNegative(sprite.getHeight() / 2), 3);
                    trail.autoRemove = true;
                    world.addEntity(trail);
                }
            } else if (kind == 19) {
                // Phase 0 waits [3] once switched on, then heads out (phase 2) if at home or back
                // (phase 3) otherwise. Phase 1 is a rider platform parked until onTouch restarts
                // it.
                if (phase == 0) {
                    if (params[5] == 1) {
                        timer += delta;
                        if (timer >= params[3]) {
                            if (posX == params[7] && posY == params[8]) {
                                phase = 2;
                            } else {
                                phase = 3;
                            }
                        }
                    }
                } else if (phase == 2 || phase == 3) {
                    // Outward the target is home plus the distance; on the way back the target is
                    // home and the direction is reversed. Each axis moves at [2] until it reaches
                    // or passes its target and is then snapped to it. Example: home 10240,
                    // distance 49152 and speed 2048 stop at 59392.
                    int distanceX = params[0];
                    int distanceY = params[1];
                    int targetX = params[7];
                    int targetY = params[8];
                    if (phase == 3) {
                        distanceX = -distanceX;
                        distanceY = -distanceY;
                    } else {
                        targetX += distanceX;
                        targetY += distanceY;
                    }
                    if (distanceX > 0) {
                        if (posX >= targetX) {
                            posX = targetX;
                            velX = 0;
                        } else {
                            velX = params[2];
                        }
                    } else if (distanceX < 0) {
                        if (posX <= targetX) {
                            posX = targetX;
                            velX = 0;
                        } else {
                            velX = -params[2];
                        }
                    }
                    if (distanceY > 0) {
                        if (posY >= targetY) {
                            posY = targetY;
                            velY = 0;
                        } else {
                            velY = params[2];
                        }
                    } else if (distanceY < 0) {
                        if (posY <= targetY) {
                            posY = targetY;
                            velY = 0;
                        } else {
                            velY = -params[2];
                        }
                    }
                    moveTo(posX, posY);
                    // On arrival a looping, switched-on platform waits again in phase 0. A rider
                    // platform parks in phase 1, and either a rider platform or a switched-off one
                    // records its centre and flips its toggle state in the linkedIndex slots, so
                    // this path needs a linked platform.
                    if (velX == 0 && velY == 0) {
                        timer = 0;
                        if (params[4] != 1 && params[5] != 0) {
                            phase = 0;
                        } else {
                            if (params[4] == 1) {
                                phase = 1;
                            }
                            world.savedX[linkedIndex] = (short) sprite.getCenterX();
                            world.savedY[linkedIndex] = (short) sprite.getCenterY();
                            if (world.toggleStates[linkedIndex] == 0) {
                                world.toggleStates[linkedIndex] = 1;
                            } else {
                                world.toggleStates[linkedIndex] = 0;
                            }
                        }
                        if (params[5] == 0 && sprite.animations.length > 1) {
                            playAnimation(1, 0, true);
                        }
                    }
                }
                // [9] is cleared as soon as the player rides nothing, so onTouch restarts a parked
                // rider platform only on a fresh contact.
                if (!world.player.riding) {
                    params[9] = 0;
                }
            } else if (kind == 10) {
                // Defeated flyer: onStruck made it fall, and on landing it bursts into four debris
                // pieces and drops its loot.
                if (health == 0) {
                    if (onGround) {
                        spawnSpark();
                        remove(true);
                        for (int count = 0; count < 4; count++) {
                            Entity debris;
                            (debris = spawnEffect(world.sprites[6], sprite.getLeft() + Input.randomNonNegative(sprite.getWidth()), sprite.getBottom() - Input.randomNonNegative(sprite.getHeight() / 2),
                                    33, Input.randomBelow(40960), -122880 - Input.randomNonNegative(81920))).physicsFlags = 7;
                            debris.lifetime = 1000 + Input.randomBelow(500);
                            debris.maxFallSpeed = 393216;
                            debris.accelY = 262144;
                            debris.playAnimation(0, 0, true);
                        }
                        dropLoot();
                    }
                } else {
                    timer += delta;
                    int dx = world.player.sprite.getCenterX() - sprite.getCenterX();
                    int dy = world.player.sprite.getCenterY() - sprite.getCenterY();
                    // The dormant phase 2 keeps stunTimer up so that contact damage is ignored. It
                    // wakes through triggerAction once the player is within [1] on both axes,
                    // unless the wake animation 6 is already playing.
                    if (phase == 2) {
                        stunTimer = 1000;
                        if (params[1] != -1 && sprite.getAnimation() != 6 && Math.abs(dx) <= params[1] && Math.abs(dy) <= params[1]) {
                            triggerAction();
                        }
                    } else if (phase == 1) {
                        if (timer >= 1500) {
                            phase = 0;
                            timer -= 1500;
                        } else if (timer >= 800) {
                            maxSpeedY = -409600;
                            accelY = 0;
                        }
                    } else {
                        // Hover: follows the player horizontally with a dead zone of three tile
                        // heights and stays two to three tile heights above the player. With
                        // 16-unit tiles, dy 20 makes it rise and dy 40 holds its height. Holding
                        // still on both axes for 1000 starts a dive toward the player.
                        if (dx > world.tileHeight * 3) {
                            maxSpeedX = 204800;
                            accelX = 40960;
                        } else if (dx < -world.tileHeight * 3) {
                            maxSpeedX = -204800;
                            accelX = -40960;
                        } else {
                            maxSpeedX = 204800;
                            accelX = 0;
                        }
                        if (dy < world.tileHeight << 1) {
                            maxSpeedY = -102400;
                            accelY = -40960;
                        } else if (dy > world.tileHeight * 3) {
                            maxSpeedY = 204800;
                            accelY = 40960;
                        } else {
                            maxSpeedY = 204800;
                            accelY = 0;
                        }
                        if (accelX == 0 && accelY == 0) {
                            if (timer >= 1000) {
                                phase = 1;
                                timer -= 1000;
                                maxSpeedY = 409600;
                                accelY = 81920;
                                if (dx > 0) {
                                    maxSpeedX = 409600;
                                    accelX = 81920;
                                } else {
                                    maxSpeedX = -409600;
                                    accelX = -81920;
                                }
                            }
                        } else {
                            timer = 0;
                        }
                    }
                    // Waking ends when animation 6 finishes. Otherwise it trails every other frame
                    // and plays turn animations 2 or 3 when the player crosses over, then idle 0
                    // or 1.
                    if (phase == 2) {
                        if (sprite.getAnimation() == 6 && sprite.finished) {
                            phase = 0;
                            stunTimer = 0;
                        }
                    } else {
                        if (Input.frameCount % 2 == 0) {
                            Entity trail;
                            (trail = new Entity(world.extraSprites[params[0]], 7)).layer = 2;
                            trail.velY = -20480;
                            trail.setPosition(sprite.getCenterX() + Input.randomBelow(sprite.getWidth() / 2), sprite.getTop() + Input.randomNonNegative(sprite.getHeight() / 2), 3);
                            trail.autoRemove = true;
                            world.addEntity(trail);
                        }
                        if (dx > 0) {
                            if (facing == 0) {
                                playAnimation(3, 1, false);
                            }
                            facing = 1;
                        } else if (dx < 0) {
                            if (facing == 1) {
                                playAnimation(2, 1, false);
                            }
                            facing = 0;
                        }
                        if (sprite.finished) {
                            playAnimation(0 + facing, 0, false);
                        }
                    }
                }
            } else if (kind == 11) {
                // The projectile flies while airborne with horizontal speed. Landing or stopping
                // removes it (not permanently) with a burst and, given a trail sprite, four rising
                // drops.
                if (!onGround && velX != 0) {
                    if (params[0] != -1 && Input.frameCount % 2 == 0) {
                        Entity trail;
                        (trail = new Entity(world.extraSprites[params[0]], 7)).layer = -1;
                        trail.velY = -20480;
                        trail.setPosition(sprite.getCenterX() + Input.randomBelow(sprite.getWidth() / 2), sprite.getCenterY() + Input.randomBelow(sprite.getHeight() / 2), 3);
                        trail.autoRemove = true;
                        world.addEntity(trail);
                    }
                } else {
                    remove(false);
                    AnimatedSprite burstSprite;
                    if (params[1] != -1) {
                        burstSprite = world.extraSprites[params[1]];
                    } else {
                        burstSprite = world.sprites[3];
                    }
                    Entity burst;
                    (burst = new Entity(burstSprite, 7)).layer = -1;
                    burst.setPosition(sprite.getCenterX(), sprite.getCenterY(), 3);
                    burst.autoRemove = true;
                    world.addEntity(burst);
                    if (params[0] != -1) {
                        for (int count = 0; count < 4; count++) {
                            Entity drop;
                            (drop = new Entity(world.extraSprites[params[0]], 7)).velY = -20480 - Input.randomNonNegative(40960);
                            drop.setPosition(sprite.getCenterX() + Input.randomBelow(sprite.getWidth()), sprite.getBottom() - Input.randomNonNegative(sprite.getHeight() / 4), 33);
                            drop.autoRemove = true;
                            world.addEntity(drop);
                        }
                    }
                }
            } else if (kind == 16) {
                // Animation 2 is the release played by releaseAction, after which the zone returns
                // to idle. Otherwise it fires once per arming when the living player overlaps it,
                // standing on ground if [1] requires that.
                if (sprite.getAnimation() == 2) {
                    if (sprite.finished) {
                        playAnimation(0, 0, true);
                    }
                } else if (world.player.health != 0 && !flags[0] && (params[1] == -1 || world.player.onGround)
                        && sprite.collides(world.player.sprite, true)) {
                    triggerAction();
                }
            } else if (kind == 30 || kind == 17 || kind == 27) {
                // Breaks when landing after a fast enough fall
                if (onGround && params[2] >= 174762) {
                    triggerAction();
                }
                // Remembered so that the next tick's landing test sees the speed from before the
                // landing.
                params[2] = velY;
            } else if (kind == 28) {
                // A defeated boss only smokes while the player is alive and not in the death
                // phase. If the player has died, it gets 20 health back and the fight logic runs
                // on. Phase 7 is the final pose set by triggerAction and does nothing.
                if (health == 0) {
                    if (world.player.phase != 2 && world.player.health != 0) {
                        emitSmoke();
                        break behavior;
                    }
                    health = 20;
                } else if (phase == 7) {
                    break behavior;
                }
                timer += delta;
                int dx = world.player.sprite.getCenterX() - sprite.getCenterX();
                // Phase 1 waits 2000, or 1000 at half health or less, then starts the attack
                // chosen in [3]: 0 a three-shot volley, 1 a horizontal charge, 2 a diagonal swoop.
                if (phase == 1) {
                    int delay = 2000;
                    if (isWeakened()) {
                        delay = 1000;
                    }
                    if (params[3] == 0) {
                        if (timer >= delay) {
                            timer = 0;
                            params[2] = 0;
                            playAnimation(2 + facing, 1, true);
                            phase = 2;
                        }
                    } else if (params[3] == 1) {
                        if (timer >= delay) {
                            timer = 0;
                            maxSpeedX = 204800;
                            if (isWeakened()) {
                                accelX = 122880;
                            } else {
                                accelX = 81920;
                            }
                            if (facing == 0) {
                                accelX = -accelX;
                            }
                            phase = 4;
                        }
                    } else if (params[3] == 2 && timer >= delay) {
                        timer = 0;
                        maxSpeedX = 204800;
                        maxSpeedY = 204800;
                        accelX = 102400;
                        accelY = 163840;
                        if (facing == 0) {
                            accelX = -accelX;
                        }
                        phase = 5;
                    }
                } else if (phase == 4) {
                    // The charge ends after 3000 or at a wall. It turns the boss round and picks
                    // the volley or, by coin flip, the swoop next.
                    if (timer >= 3000 || isBlocked()) {
                        accelX = 0;
                        params[3] = 0;
                        if (Input.randomNonNegative(2) == 1) {
                            params[3] = 2;
                        }
                        phase = 1;
                        timer = 0;
                        if (facing == 0) {
                            facing = 1;
                        } else {
                            facing = 0;
                        }
                    }
                } else if (phase == 2) {
                    // Each volley shot aims at the player, offset by -15 degrees on the second
                    // shot and +15 on the third ([2] 1 and 2). At half health each shot adds a
                    // second bullet 10 degrees further round.
                    if (sprite.finished) {
                        playAnimation(4 + facing, 1, true);
                        int shots = 1;
                        if (isWeakened()) {
                            shots = 2;
                        }
                        for (int shot = 0; shot < shots; shot++) {
                            short[] muzzle = sprite.getAttachPoint(0 + facing);
                            GameActor bullet;
                            (bullet = world.spawnActor(params[0], sprite.x + muzzle[0], sprite.y + muzzle[1], 0))
                                    .playAnimation(0 + facing, 0, true);
                            bullet.physicsFlags = 5;
                            int angle = angleTo(world.player);
                            if (params[2] == 1) {
                                angle -= 15;
                            } else if (params[2] == 2) {
                                angle += 15;
                            }
                            bullet.setVelocityFromAngle(122880, angle + shot * 10);
                        }
                        phase = 3;
                    }
                } else if (phase == 3) {
                    // After the third shot the next attack is the swoop or, by coin flip, the
                    // charge.
                    if (sprite.finished) {
                        if (++params[2] < 3) {
                            playAnimation(2 + facing, 1, true);
                            phase = 2;
                        } else {
                            timer = 0;
                            params[3] = 2;
                            if (Input.randomNonNegative(2) == 1) {
                                params[3] = 1;
                            }
                            phase = 1;
                        }
                    }
                } else if (phase == 5) {
                    // The swoop ends after 2500 or at a wall. Phase 6 then climbs for 1000 plus a
                    // random extra before the next volley or charge, turning the boss round.
                    if (timer >= 2500 || isBlocked()) {
                        accelY = -61440;
                        accelX = 0;
                        timer = 0;
                        phase = 6;
                        params[4] = Input.randomNonNegative(1000) + 1000;
                    }
                } else if (phase == 6 && timer >= params[4]) {
                    accelX = 0;
                    accelY = 0;
                    timer = 0;
                    params[3] = 0;
                    if (Input.randomNonNegative(2) == 1) {
                        params[3] = 1;
                    }
                    phase = 1;
                    if (facing == 0) {
                        facing = 1;
                    } else {
                        facing = 0;
                    }
                }
                // Outside the volley the boss faces the player with animation 0 or 1, and moving
                // on ground leaves dust behind it.
                if (phase != 3 && phase != 2) {
                    if (dx > 0) {
                        playAnimation(1, 0, false);
                    } else {
                        playAnimation(0, 0, false);
                    }
                }
                if (onGround) {
                    if (velX < 0) {
                        spawnEffect(world.sprites[1], sprite.getCenterX() + Input.randomNonNegative(getWidth() / 2), sprite.getBottom(), 4, 40960, -40960);
                    } else if (velX > 0) {
                        spawnEffect(world.sprites[1], sprite.getCenterX() - Input.randomNonNegative(getWidth() / 2), sprite.getBottom(), 8, -40960, -40960);
                    }
                }
            } else if (kind == 18) {
                // Same defeat handling as kind 28, but it restores 50 health if the player dies
                // first.
                if (health == 0) {
                    if (world.player.phase != 2 && world.player.health != 0) {
                        emitSmoke();
                        break behavior;
                    }
                    health = 50;
                }
                timer += delta;
                accelX = 0;
                maxSpeedX = 204800;
                // Phase 1 waits 2000 (1000 when weakened), then queues a volley of 2 shots, or 4
                // when weakened, in [2].
                if (phase == 1) {
                    int volleys = 2;
                    int delay = 2000;
                    if (isWeakened()) {
                        volleys = 4;
                        delay = 1000;
                    }
                    if (timer >= delay) {
                        timer -= delay;
                        params[2] = volleys;
                        playAnimation(2 + facing, 1, true);
                        phase = 5;
                    }
                } else if (phase == 4) {
                    // Between shots: once the recoil animation has ended and a pause of 800 has
                    // passed (none when weakened), the next shot winds up; with the volley spent,
                    // the idle animation plays. Independently, 2000 (1000 weakened) after the last
                    // shot it charges.
                    if (sprite.finished) {
                        int pause = 800;
                        if (isWeakened()) {
                            pause = 0;
                        }
                        if (timer >= pause) {
                            if (--params[2] > 0) {
                                timer = 0;
                                phase = 5;
                                playAnimation(2 + facing, 1, true);
                            } else {
                                playAnimation(0 + facing, 0, true);
                            }
                        }
                    }
                    int chargeDelay = 2000;
                    if (isWeakened()) {
                        chargeDelay = 1000;
                    }
                    if (timer >= chargeDelay) {
                        timer -= chargeDelay;
                        playAnimation(6 + facing, 0, true);
                        phase = 2;
                    }
                } else if (phase == 5) {
                    // When weakened, even counts fire a shot along the floor and odd counts fire
                    // one aimed at the player. Otherwise the two shots leave with their bottom
                    // edge, then their top edge, at their spawned centre height, at 80 units
                    // toward facing.
                    if (sprite.finished) {
                        playAnimation(4 + facing, 1, true);
                        short[] muzzle = sprite.getAttachPoint(0 + facing);
                        GameActor bullet = world.spawnActor(params[0], sprite.x + muzzle[0], sprite.y + muzzle[1], 0);
                        if (isWeakened()) {
                            bullet.velX = 122880;
                            if ((params[2] & 1) == 0) {
                                bullet.setPosition(bullet.sprite.x, sprite.getBottom() - 1, 32);
                                if (facing == 0) {
                                    bullet.velX = -bullet.velX;
                                }
                            } else {
                                bullet.aimAt(122880, world.player);
                            }
                        } else {
                            bullet.velX = 81920;
                            if (params[2] == 2) {
                                bullet.setPosition(bullet.sprite.x, bullet.sprite.getCenterY(), 32);
                            } else if (params[2] == 1) {
                                bullet.setPosition(bullet.sprite.x, bullet.sprite.getCenterY(), 16);
                            }
                            if (facing == 0) {
                                bullet.velX = -bullet.velX;
                            }
                        }
                        bullet.playAnimation(0 + facing, 0, true);
                        timer = 0;
                        phase = 4;
                    }
                } else if (phase == 2) {
                    if (isWeakened()) {
                        accelX = 153600;
                    } else {
                        accelX = 102400;
                    }
                    if (facing == 0) {
                        accelX = -accelX;
                    }
                    if (timer >= 3000 || isBlocked()) {
                        timer -= 3000;
                        playAnimation(0 + facing, 0, true);
                        phase = 3;
                    }
                } else if (phase == 3) {
                    maxSpeedX = 102400;
                    if (timer >= 2000) {
                        timer -= 2000;
                        if (world.player.sprite.getCenterX() > sprite.getCenterX()) {
                            facing = 1;
                        } else {
                            facing = 0;
                        }
                        playAnimation(0 + facing, 0, true);
                        phase = 1;
                    }
                }
                if (velX < 0) {
                    spawnEffect(world.sprites[1], sprite.getCenterX() + Input.randomNonNegative(getWidth() / 2), sprite.getBottom(), 4, 40960, -40960);
                } else if (velX > 0) {
                    spawnEffect(world.sprites[1], sprite.getCenterX() - Input.randomNonNegative(getWidth() / 2), sprite.getBottom(), 8, -40960, -40960);
                }
            } else if (kind == 35) {
                // Same defeat handling, restoring 50 health if the player dies first; [8] keeps
                // counting time since the last teleport.
                if (health == 0) {
                    if (world.player.phase != 2 && world.player.health != 0) {
                        emitSmoke();
                        break behavior;
                    }
                    health = 50;
                }
                timer += delta;
                params[8] += delta;
                if (phase == 1) {
                    int delay = 2000;
                    if (isWeakened()) {
                        delay = 1000;
                    }
                    // After the wait it teleports if 8000 have passed since the last teleport or
                    // it has taken two hits, and casts otherwise. While waiting it turns to face
                    // the player.
                    if (timer >= delay) {
                        accelX = 0;
                        if (params[8] < 8000 && params[7] < 2) {
                            timer = 0;
                            phase = 2;
                            playAnimation(6 + facing, 1, true);
                        } else {
                            params[7] = 0;
                            phase = 3;
                            playAnimation(2 + facing, 1, true);
                            params[8] = 0;
                        }
                    } else {
                        if (world.player.sprite.getCenterX() < sprite.getCenterX()) {
                            facing = 0;
                        } else {
                            facing = 1;
                        }
                        playAnimation(0 + facing, 0, false);
                    }
                } else if (phase == 2) {
                    if (sprite.getAnimation() == 6 + facing) {
                        if (sprite.finished) {
                            playAnimation(8 + facing, 1, true);
                            short[] hand = sprite.getAttachPoint(0 + facing);
                            int slot;
                            // A summon needs at most four actors on layer 3 and a passing random
                            // roll. Slots 5 and 6 are possible only when the tile under the hand
                            // has flag 3 and getTileValue(ground, 2) is 0; otherwise the slot is 3
                            // or 4. If no summon happens it fires slot 2, the aimed bullet.
                            if (world.layers[3].size() - 1 < 4 && Input.randomBelow(3) != 0) {
                                int ground = world.getTile((sprite.x + hand[0]) / world.tileWidth,
                                        (sprite.getBottom() + 1) / world.tileHeight);
                                if (world.tileHasFlag(ground, 3) && world.getTileValue(ground, 2) == 0) {
                                    slot = 3 + Input.randomNonNegative(4);
                                } else {
                                    slot = 3 + Input.randomNonNegative(2);
                                }
                            } else {
                                slot = 2;
                            }
                            GameActor spawned = world.spawnActor(params[slot], sprite.x, sprite.y, 0);
                            // Slots 5 and 6 appear standing on the floor under the hand. The
                            // others start at the hand: slot 2 is aimed at the player, with a
                            // second bullet one body higher and 10 degrees off when weakened, and
                            // the rest are thrown sideways at 120 units.
                            if (slot != 5 && slot != 6) {
                                spawned.setPosition(sprite.x + hand[0], sprite.y + hand[1], 3);
                                if (slot == 2) {
                                    int angle = spawned.angleTo(world.player);
                                    spawned.setVelocityFromAngle(122880, angle);
                                    spawned.physicsFlags = 5;
                                    spawned.playAnimation(0, 0, true);
                                    if (isWeakened()) {
                                        GameActor second = world.spawnActor(params[slot], sprite.x + hand[0],
                                                sprite.y + hand[1] - spawned.getHeight(), 3);
                                        second.setVelocityFromAngle(122880, angle + 10);
                                        second.physicsFlags = 5;
                                        second.playAnimation(0, 0, true);
                                    }
                                } else if (facing == 0) {
                                    spawned.velX = -122880;
                                } else {
                                    spawned.velX = 122880;
                                }
                            } else {
                                spawned.setPosition(sprite.x + hand[0], sprite.getBottom(), 33);
                            }
                        }
                    } else if (sprite.finished) {
                        phase = 1;
                        timer = 0;
                        if (Input.randomNonNegative(2) == 0) {
                            maxSpeedX = 102400;
                            if (isWeakened()) {
                                accelX = 81920;
                            } else {
                                accelX = 40960;
                            }
                            if (Input.randomNonNegative(2) == 0) {
                                accelX = -accelX;
                            }
                        }
                    }
                } else if (phase == 3) {
                    // When the vanish animation ends it reappears at a random entry of
                    // teleportOffsets around the spawn tile, centred in that tile with its bottom
                    // on the row line. Example: spawn tile (20, 12), offset (-3, -3) and 16-unit
                    // tiles give x 280 and bottom 144. The appear animation then returns it to
                    // phase 1 with the hit and time counters reset.
                    if (sprite.getAnimation() == 2 + facing) {
                        if (sprite.finished) {
                            int spot = Input.randomNonNegative(teleportOffsets.length);
                            setPosition((params[0] + teleportOffsets[spot][0]) * world.tileWidth + world.tileWidth / 2,
                                    (params[1] + teleportOffsets[spot][1]) * world.tileHeight, 32);
                            playAnimation(4 + facing, 1, true);
                        }
                    } else if (sprite.finished) {
                        timer = 0;
                        phase = 1;
                        playAnimation(0 + facing, 0, false);
                        params[7] = 0;
                        params[8] = 0;
                    }
                }
            } else if (kind == 20) {
                // Phase 1 calls triggerAction [0] after the player's touch.
                if (phase == 1) {
                    timer += delta;
                    if (timer >= params[0]) {
                        triggerAction();
                        timer = 0;
                    }
                } else if (phase == 2) {
                    if (sprite.getAnimation() == 3) {
                        if (sprite.finished) {
                            mode = 1;
                            world.respawn(this);
                            phase = 0;
                        }
                    } else {
                        timer += delta;
                        if (sprite.isVisible()) {
                            if (sprite.finished) {
                                sprite.setVisible(false);
                            }
                        } else if (timer >= params[1]) {
                            sprite.setVisible(true);
                            playAnimation(3, 1, true);
                            world.switchStates[linkedIndex] = false;
                            timer = 0;
                        }
                    }
                }
            } else if (kind == 22) {
                // Side door, active only with a linked exit. Phase 0: a grounded player touching
                // it loses collision bit 1 of physicsFlags and walks through under scripted keys
                // while command 12 runs.
                if (params[0] != -1) {
                    if (phase == 1) {
                        // Phase 1: once the fade has run 1200 and the player is two tiles past the
                        // far side, the player is placed two tiles beyond the exit on its facing
                        // side and walks out the other way, and the exit takes over in phase 2.
                        if (world.fadeTime >= 1200 && (facing == 0 && world.player.sprite.getCenterX() <= sprite.getLeft() - 2 * world.tileWidth
                                || facing == 1 && world.player.sprite.getCenterX() >= sprite.getRight() + 2 * world.tileWidth)) {
                            GameActor exit;
                            if ((exit = world.findActor(params[0])).facing == 0) {
                                world.player.setPosition(exit.sprite.x - 2 * world.tileWidth, exit.sprite.y, 0);
                                world.player.params[14] = 8;
                            } else {
                                world.player.setPosition(exit.sprite.x + 2 * world.tileWidth, exit.sprite.y, 0);
                                world.player.params[14] = 4;
                            }
                            world.fade(0, true);
                            world.runCommand(new Command(new byte[]{11}, -1));
                            phase = 0;
                            exit.phase = 2;
                        }
                    } else if (phase == 2) {
                        // Phase 2 on the exit: once the player has cleared it, scripted walking
                        // stops and collision bit 1 is restored.
                        if (facing == 0 && world.player.sprite.getLeft() > sprite.getRight()
                                || facing == 1 && world.player.sprite.getRight() < sprite.getLeft()) {
                            world.player.params[14] = 0;
                            world.player.physicsFlags |= 1;
                            phase = 0;
                        }
                    } else if (sprite.collides(world.player.sprite, false) && world.player.onGround) {
                        world.player.physicsFlags &= ~1;
                        if (facing == 0) {
                            world.player.params[14] = 4;
                        } else if (facing == 1) {
                            world.player.params[14] = 8;
                        }
                        world.runCommand(new Command(new byte[]{12}, -1));
                        phase = 1;
                    }
                }
            } else if (kind == 23) {
                // Front door, phase 1: the scripted walk toward the centre ends once the player
                // reaches it. Input is then cut, the player is snapped to the door and the opening
                // animation plays.
                if (phase == 1) {
                    if (world.player.facing == 0 && world.player.sprite.x <= sprite.x
                            || world.player.facing == 1 && world.player.sprite.x >= sprite.x) {
                        world.inputEnabled = false;
                        world.player.params[14] = 0;
                        world.player.velX = 0;
                        world.player.setPosition(sprite.x, world.player.sprite.y, 0);
                        playAnimation(1, 1, true);
                        phase = 3;
                    }
                } else if (phase == 3) {
                    if (sprite.finished) {
                        world.runCommand(new Command(new byte[]{12}, -1));
                        phase = 4;
                    }
                } else if (phase == 4) {
                    // After 1200 of fade the exit is found among world.pendingActors by
                    // linkedIndex when its actorStates entry is 1, and by findActor otherwise. Its
                    // [1] is set to 1 so the player arriving on it does not count as a new touch.
                    if (world.fadeTime >= 1200) {
                        GameActor exit = null;
                        if (world.actorStates[params[0]] == 1) {
                            int count = world.pendingActors.size();
                            for (int index = 0; index < count; index++) {
                                GameActor candidate;
                                if ((candidate = (GameActor) world.pendingActors.elementAt(index)).linkedIndex == params[0]) {
                                    exit = candidate;
                                    break;
                                }
                            }
                        } else {
                            exit = world.findActor(params[0]);
                        }
                        exit.playAnimation(2, 1, true);
                        exit.params[1] = 1;
                        world.player.setPosition(exit.sprite.x, exit.sprite.y, 0);
                        world.fade(0, true);
                        world.runCommand(new Command(new byte[]{11}, -1));
                        phase = 0;
                        exit.phase = 2;
                    }
                } else if (phase == 2) {
                    // Phase 2 on the exit: when its animation ends, control returns, and the
                    // attack and jump key bits are cleared so that keys still held do not act at
                    // once.
                    if (sprite.finished) {
                        world.cutscene = false;
                        world.inputEnabled = true;
                        Input.clearKeyBit(16);
                        Input.clearKeyBit(1);
                        Input.clearKeyBit(32768);
                        phase = 0;
                    }
                } else if (params[0] != -1) {
                    // Phase 0: only a new touch by the grounded player (no touch last tick, [1] is
                    // 0) starts an entry, walking toward the centre from whichever side the player
                    // stands on.
                    boolean touching = world.player.onGround && sprite.collides(world.player.sprite, false);
                    if (touching && params[1] == 0) {
                        if (world.player.sprite.getCenterX() >= sprite.getCenterX() && (world.player.velX <= 0 || world.player.facing == 0)) {
                            world.player.params[14] = 4;
                            world.cutscene = true;
                            phase = 1;
                        } else if (world.player.sprite.getCenterX() <= sprite.getCenterX() && (world.player.velX >= 0 || world.player.facing == 1)) {
                            world.player.params[14] = 8;
                            world.cutscene = true;
                            phase = 1;
                        }
                    }
                    params[1] = touching ? 1 : 0;
                }
            } else if (kind == 24) {
                maxSpeedX = 409600;
                int dx = world.player.sprite.getCenterX() - sprite.getCenterX();
                if (maxFallSpeed < 0) {
                    // Crawling on the ceiling: drop when the player is right below
                    if (Math.abs(dx) <= world.tileWidth) {
                        if (world.player.sprite.getCenterY() - sprite.getCenterY() > 0) {
                            maxFallSpeed = -maxFallSpeed;
                            accelY = -accelY;
                            accelX = 0;
                            velX = 0;
                            break behavior;
                        }
                    }
                    // While clinging it steers away from an edge whose tile above is open (flag
                    // 0), and otherwise turns toward the player every 2000.
                    timer += delta;
                    int row = (sprite.getTop() - 1) / world.tileHeight;
                    int leftColumn = sprite.getLeft() / world.tileWidth;
                    int rightColumn = sprite.getRight() / world.tileWidth;
                    if (world.tileHasFlag(world.getTile(leftColumn, row), 0)) {
                        accelX = 20480;
                        timer = 0;
                    } else if (world.tileHasFlag(world.getTile(rightColumn, row), 0)) {
                        accelX = -20480;
                        timer = 0;
                    } else if (timer >= 2000) {
                        timer = 0;
                        if (dx > 0) {
                            accelX = 20480;
                        } else if (dx < 0) {
                            accelX = -20480;
                        }
                    }
                    playAnimation(1, 0, false);
                } else if (onGround) {
                    params[0] += delta;
                    if (sprite.getAnimation() == 2) {
                        if (sprite.finished) {
                            if (dx > 0) {
                                velX = 61440;
                            } else if (dx < 0) {
                                velX = -61440;
                            }
                            velY = -153600;
                            accelY = 262144;
                            accelX = velX;
                        }
                    } else if (params[0] >= 2000) {
                        params[0] -= 2000;
                        if (Input.randomNonNegative(2) == 0) {
                            if (dx > 0) {
                                accelX = 20480;
                            } else {
                                accelX = -20480;
                            }
                            playAnimation(0, -1, false);
                        } else {
                            playAnimation(2, 1, false);
                        }
                    } else if (sprite.getAnimation() != 0) {
                        velX = 0;
                        accelX = 0;
                        playAnimation(0, -1, false);
                    }
                } else {
                    params[0] = 0;
                    if (sprite.getAnimation() != 2 || sprite.finished) {
                        if (Math.abs(velY) < 40960) {
                            playAnimation(5, -1, false);
                        } else if (velY < 0) {
                            playAnimation(3, -1, false);
                        } else if (velY > 0) {
                            playAnimation(4, -1, false);
                        }
                    }
                }
            } else if (kind == 25) {
                // Phase 1: when the wind-up ends it lobs a shot (100 units sideways, 40 up,
                // falling at most 96) and plays its recoil; when the recoil ends it walks on in
                // phase 0.
                if (phase == 1) {
                    if (sprite.finished) {
                        if (sprite.getAnimation() == 2 + facing) {
                            short[] hand = sprite.getAttachPoint(0 + facing);
                            Entity shot;
                            (shot = world.spawnActor(params[1], sprite.x + hand[0], sprite.y + hand[1], 0))
                                    .playAnimation(0 + facing, 0, true);
                            if (facing == 0) {
                                shot.velX = -102400;
                            } else if (facing == 1) {
                                shot.velX = 102400;
                            }
                            shot.velY = -40960;
                            shot.maxFallSpeed = 98304;
                            shot.accelY = 262144;
                            playAnimation(4 + facing, 1, true);
                        } else {
                            if (facing == 0) {
                                accelX = -params[0];
                            } else {
                                accelX = params[0];
                            }
                            playAnimation(0 + facing, 0, true);
                            timer = 0;
                            phase = 0;
                        }
                    }
                } else {
                    // Phase 0 patrols until 2000 have passed with the player within four tiles
                    // horizontally, then stops, faces the player and winds up.
                    timer += delta;
                    int dx = world.player.sprite.getCenterX() - sprite.getCenterX();
                    if (timer >= 2000 && Math.abs(dx) <= world.tileWidth << 2) {
                        timer -= 2000;
                        if (dx > 0) {
                            facing = 1;
                        } else {
                            facing = 0;
                        }
                        accelX = 0;
                        playAnimation(2 + facing, 1, true);
                        timer = 0;
                        phase = 1;
                    } else {
                        patrolStep(delta, params[0]);
                    }
                }
            } else if (kind == 26) {
                // Phase 1 lunges until level with or below the player's centre or until 1500 pass;
                // phase 2 then rests for 2000.
                if (phase == 1) {
                    timer += delta;
                    if (sprite.getCenterY() >= world.player.sprite.getCenterY() || timer >= 1500) {
                        timer = 0;
                        accelY = 0;
                        accelX = 0;
                        playAnimation(0 + facing, 0, false);
                        timer = 0;
                        phase = 2;
                    }
                } else if (phase == 2) {
                    timer += delta;
                    if (timer >= 2000) {
                        timer -= 2000;
                        phase = 0;
                    }
                } else {
                    // Phase 0 keeps two to four tile heights above the player and within three
                    // tiles sideways. Any vertical correction resets timer, so the lunge starts
                    // only after 2000 spent inside the vertical band.
                    int dy = world.player.sprite.getCenterY() - sprite.getCenterY();
                    maxSpeedY = 102400;
                    if (dy >= world.tileHeight << 2) {
                        accelY = 61440;
                        timer = 0;
                    } else if (dy <= world.tileHeight << 1) {
                        accelY = -61440;
                        timer = 0;
                    } else {
                        accelY = 0;
                    }
                    int dx = world.player.sprite.getCenterX() - sprite.getCenterX();
                    maxSpeedX = 102400;
                    if (dx >= world.tileWidth * 3) {
                        accelX = 40960;
                    } else if (dx <= -world.tileWidth * 3) {
                        accelX = -40960;
                    } else {
                        accelX = 0;
                    }
                    if (dx > 0) {
                        facing = 1;
                    } else {
                        facing = 0;
                    }
                    timer += delta;
                    if (timer >= 2000) {
                        timer -= 2000;
                        maxSpeedX = 204800;
                        accelX = 102400;
                        if (facing == 0) {
                            accelX = -accelX;
                        }
                        maxSpeedY = 204800;
                        accelY = 102400;
                        playAnimation(2 + facing, 1, true);
                        phase = 1;
                    } else {
                        playAnimation(0 + facing, 0, false);
                    }
                }
            } else if (kind == 29) {
                // Fires a column of flames downwards for 800 ms in every cycle of params[1] ms
                int cycle;
                // A cycle value below the start offset is moved up by one cycle, so a window that
                // wraps past the cycle end stays continuous. Example: cycle 3000 and start 2500
                // turn position 200 into 3200, inside 2500 to 3300.
                int position = cycle = Game.time % params[1];
                int end = params[0] + 800;
                if (cycle < params[0]) {
                    position += params[1];
                }
                // Flames spawn only on the tick the window is entered: when last tick's position
                // was outside it, or when delta spans a whole cycle.
                if (position >= params[0] && position < end && (delta >= params[1] || params[3] < params[0] || params[3] >= end)) {
                    int bottom = sprite.getBottom();
                    int centerX;
                    int column = (centerX = sprite.getCenterX()) / world.tileWidth;
                    // Each flame lives for what is left of the window; at position 2700 with start
                    // 2500 that is 600.
                    int remaining = 800 - (position - params[0]);
                    // Flames stack one tile apart downward from the vent until a tile with flag 3
                    // is reached, where dust puffs and the vent shows animation 1.
                    while (true) {
                        int tile = world.getTile(column, bottom / world.tileHeight);
                        if (world.tileHasFlag(tile, 3)) {
                            for (int count = 0; count < 2; count++) {
                                spawnEffect(world.sprites[1], centerX + Input.randomBelow(getWidth() / 2), bottom, 4, Input.randomBelow(40960), -Input.randomNonNegative(40960));
                            }
                            playAnimation(1, 0, true);
                            break;
                        }
                        Entity flame;
                        (flame = world.spawnActor(params[2], centerX, bottom, 17)).playAnimation(0, 0, true);
                        flame.lifetime = remaining;
                        bottom += world.tileHeight;
                    }
                } else if (sprite.getAnimation() == 1 && (position < params[0] || position >= end)) {
                    playAnimation(0, 0, false);
                }
                params[3] = position;
            } else if (kind == 31) {
                // Hovers toward the player, stopping within two tiles on each axis. Every 3000
                // animation 1 plays, and when it ends three drops of actor [0] scatter upward
                // before animation 2.
                timer += delta;
                maxSpeedX = 102400;
                maxSpeedY = 102400;
                int dx = world.player.sprite.getCenterX() - sprite.getCenterX();
                int dy = world.player.sprite.getCenterY() - sprite.getCenterY();
                int range = world.tileWidth << 1;
                if (dx >= range) {
                    accelX = 40960;
                } else if (dx <= -range) {
                    accelX = -40960;
                } else {
                    accelX = 0;
                }
                if (dy >= world.tileHeight << 1) {
                    accelY = 40960;
                } else if (dy <= -(world.tileHeight << 1)) {
                    accelY = -40960;
                } else {
                    accelY = 0;
                }
                if (sprite.getAnimation() == 1) {
                    if (sprite.finished) {
                        if (params[0] != -1) {
                            for (int count = 0; count < 3; count++) {
                                Entity drop;
                                (drop = world.spawnActor(params[0], sprite.getLeft() + Input.randomNonNegative(sprite.getWidth()),
                                        sprite.getBottom() - Input.randomNonNegative(sprite.getHeight() / 2), 33)).velX = Input.randomBelow(81920);
                                drop.velY = -81920 - Input.randomNonNegative(40960);
                                drop.physicsFlags = 0;
                                drop.maxFallSpeed = 102400;
                                drop.accelY = 81920;
                                drop.playAnimation(0, 0, true);
                                drop.sprite.setFrame(Input.randomNonNegative(drop.sprite.getFrameCount()));
                            }
                        }
                        playAnimation(2, 1, true);
                    }
                } else if (timer >= 3000) {
                    timer -= 3000;
                    playAnimation(1, 1, true);
                } else if (sprite.finished) {
                    playAnimation(0, 0, false);
                }
            } else if (kind == 32) {
                // Split child: its contact power from [0] applies only after the stun from
                // splitting ends. Every 2000 it re-aims at the player at 120 units.
                timer += delta;
                maxSpeedY = 102400;
                maxSpeedX = 102400;
                if (power == 0 && stunTimer <= 0) {
                    power = params[0];
                }
                if (timer >= 2000) {
                    timer -= 2000;
                    aimAt(122880, world.player);
                    accelX = 0;
                    accelY = 0;
                }
                playAnimation(3, 0, false);
            } else if (kind == 33) {
                // Dust falls from the resting top line every other frame while it moves.
                if ((Input.frameCount & 1) == 0 && (phase == 1 || phase == 2)) {
                    spawnEffect(world.sprites[1], sprite.getCenterX() + Input.randomBelow(getWidth() / 2), params[0], 17, Input.randomBelow(40960), Input.randomNonNegative(40960));
                }
                // Rising (phase 1): stops once its bottom is above [0] plus one tile, emptying the
                // block tiles it leaves behind.
                if (phase == 1) {
                    if (sprite.getBottom() < params[0] + world.tileHeight) {
                        setPosition(sprite.x, params[0] + world.tileHeight - 1, 32);
                        velY = 0;
                        phase = 0;
                    } else {
                        int row = sprite.getBottom() / world.tileHeight;
                        int column = sprite.getCenterX() / world.tileWidth;
                        if (world.getTile(column, row) == Game.blockTile) {
                            world.setTile(Game.emptyTile, column, row);
                        }
                    }
                } else if (phase == 2) {
                    if (sprite.getTop() >= params[0]) {
                        setPosition(sprite.x, params[0], 16);
                        velY = 0;
                        dropCoins();
                        Command command = new Command(new byte[]{6, 1, 1, 0, 4, 4}, -1);
                        world.runCommand(command);
                        phase = 0;
                    }
                    int row = sprite.getBottom() / world.tileHeight;
                    int column = sprite.getCenterX() / world.tileWidth;
                    if (world.getTile(column, row) == Game.emptyTile) {
                        world.setTile(Game.blockTile, column, row);
                    }
                }
            } else if (kind == 34) {
                // Phase 1 drops the weight [1] after the touch. On landing it stops, turns
                // harmless, bursts, and expires after 3000 with the blink from hasInvuln.
                if (phase == 1) {
                    timer += delta;
                    if (timer >= params[1]) {
                        triggerAction();
                    }
                } else if (phase == 2 && onGround) {
                    maxFallSpeed = 0;
                    accelY = 0;
                    power = 0;
                    lifetime = 3000;
                    hasInvuln = true;
                    phase = 3;
                    dropCoins();
                }
            }
        }
        // Leave the level when far enough from the focus point
        if (rangeIndex > -1) {
            // Stays while within rangeX and rangeY of the focus. Otherwise a linked actor is
            // removed with state 0, so it may return, and only when its saved position is also out
            // of range; an unlinked actor is removed for good. Example: with range 200 and focus x
            // 1000, centre 1250 and saved x 1100 (y in range) keep a linked actor.
            if (Math.abs(world.focusX - sprite.getCenterX()) <= world.rangeX[rangeIndex]) {
                if (Math.abs(world.focusY - sprite.getCenterY()) <= world.rangeY[rangeIndex]) {
                    return;
                }
            }
            if (linkedIndex > -1) {
                if (Math.abs(world.focusX - world.savedX[linkedIndex]) > world.rangeX[rangeIndex]
                        || Math.abs(world.focusY - world.savedY[linkedIndex]) > world.rangeY[rangeIndex]) {
                    remove(false);
                    return;
                }
            } else {
                remove(true);
            }
        }
    }

    /**
     * Walks in the facing direction at up to 400 units and turns at a ledge, when accelX was left
     * at 0, or after the player has been behind it for 2000.
     */
    private void patrolStep(int delta, int speed) {
        boolean edgeAhead = false;
        if (onGround && !riding && slope == 0) {
            // The ledge test looks one row below the feet, in the column next to the trailing
            // edge's column toward the walk direction. A tile there without flag 3 counts as a
            // ledge. The test is skipped on slopes, when riding or when airborne.
            int row = (sprite.y + sprite.getBoxY() + sprite.getBoxHeight() + 1) / world.tileHeight;
            if (facing == 0) {
                int column = (sprite.x + sprite.getBoxX() + sprite.getBoxWidth()) / world.tileWidth - 1;
                if (!world.tileHasFlag(world.getTile(column, row), 3)) {
                    edgeAhead = true;
                }
            } else {
                int column = (sprite.x + sprite.getBoxX()) / world.tileWidth + 1;
                if (!world.tileHasFlag(world.getTile(column, row), 3)) {
                    edgeAhead = true;
                }
            }
        }
        if (edgeAhead || accelX == 0 || patrolTimer >= 2000) {
            if (facing == 0) {
                facing = 1;
            } else {
                facing = 0;
            }
            patrolTimer = 0;
            playAnimation(0 + facing, -1, false);
        }
        maxSpeedX = 409600;
        // Count how long the player has been behind
        if (facing == 0) {
            accelX = -speed;
            if (world.player.sprite.getCenterX() > sprite.getCenterX()) {
                patrolTimer += delta;
                return;
            }
            patrolTimer = 0;
            return;
        }
        if (facing == 1) {
            accelX = speed;
            if (world.player.sprite.getCenterX() < sprite.getCenterX()) {
                patrolTimer += delta;
                return;
            }
            patrolTimer = 0;
        }
    }

    /**
     * Puffs smoke around the lower half of the body every fourth frame.
     */
    private void emitSmoke() {
        if (Input.frameCount % 4 == 0) {
            Entity smoke;
            (smoke = spawnEffect(world.sprites[2], sprite.getCenterX() + Input.randomBelow(sprite.getWidth() / 4), sprite.getBottom() - Input.randomNonNegative(sprite.getHeight() / 2), 33, 0, 0)).layer = 2;
        }
    }

    /**
     * Blocked means the tile one column beyond the leading edge's column, on the centre row, is
     * not open (flag 0). Example: a left edge at 100 on 16-unit tiles checks column 5.
     */
    private boolean isBlocked() {
        int row = sprite.getCenterY() / world.tileHeight;
        if (facing == 0) {
            int tile = world.getTile(sprite.getLeft() / world.tileWidth - 1, row);
            if (!world.tileHasFlag(tile, 0)) {
                return true;
            }
            return false;
        }
        int tile = world.getTile(sprite.getRight() / world.tileWidth + 1, row);
        if (!world.tileHasFlag(tile, 0)) {
            return true;
        }
        return false;
    }

    /**
     * Turns a speed and an angle into velocity through Game.cos and Game.sin, shifting out 10
     * bits. y is negated because y grows downward, so angles with a positive sine point up.
     */
    private void setVelocityFromAngle(int speed, int angle) {
        velX = speed * Game.cos(angle) >> 10;
        velY = -speed * Game.sin(angle) >> 10;
    }

    /**
     * Angle that setVelocityFromAngle uses to send this actor toward other, computed by
     * Game.angleBetween from both centres.
     */
    private int angleTo(GameActor other) {
        return Game.angleBetween(other.sprite.getCenterX(), sprite.getCenterY(), sprite.getCenterX(), other.sprite.getCenterY());
    }

    private void aimAt(int speed, GameActor other) {
        setVelocityFromAngle(speed, angleTo(other));
    }

    /**
     * True at half health or less, by integer division: with maxHealth 50 it is true from 25 down.
     */
    private boolean isWeakened() {
        if (health <= maxHealth / 2) {
            return true;
        }
        return false;
    }

    /**
     * Four particles of world.sprites[1] burst up from the bottom and the command shared with
     * waking flyers runs; no coin actors are created.
     */
    private void dropCoins() {
        for (int count = 0; count < 4; count++) {
            spawnEffect(world.sprites[1], sprite.getCenterX() + Input.randomBelow(getWidth() / 2), sprite.getBottom(), 33, Input.randomBelow(40960), -Input.randomNonNegative(81920));
        }
        Command command = new Command(new byte[]{6, 1, 1, 0, 4, 4}, -1);
        world.runCommand(command);
    }

    /**
     * Switch-on entry point, reached from tick, onHit and world scripts. It ends by setting the
     * linked switch state to true for every kind.
     */
    public final void triggerAction() {
        // Waking flyer: shows it, plays wake animation 6, bursts debris and, if [2] is set, writes
        // that tile into world.tiles at its centre cell. Example: centre (40, 70) on 16-unit tiles
        // writes index 4 * mapWidth + 2.
        if (kind == 10) {
            if (phase == 2) {
                sprite.setVisible(true);
                playAnimation(6, 1, true);
                Command command = new Command(new byte[]{6, 1, 1, 0, 4, 4}, -1);
                world.runCommand(command);
                Entity burst;
                (burst = new Entity(world.sprites[3], 7)).layer = -1;
                burst.setPosition(sprite.getCenterX(), sprite.getCenterY(), 3);
                burst.autoRemove = true;
                world.addEntity(burst);
                if (params[3] != -1) {
                    spawnDebris(world.extraSprites[params[3]], 4);
                } else {
                    spawnDebris(world.sprites[6], 4);
                }
                if (params[2] != -1) {
                    int column = sprite.getCenterX() / world.tileWidth;
                    int row = sprite.getCenterY() / world.tileHeight;
                    world.tiles[row * world.mapWidth + column] = (byte) params[2];
                }
                timer = 0;
            }
        } else if (kind == 19) {
            params[5] = 1;
            playAnimation(0, 0, false);
        } else if (kind == 28) {
            if (phase == 0) {
                health = maxHealth;
                phase = 1;
            } else if (health == 0) {
                phase = 7;
                health = -1;
                playAnimation(6, 0, true);
            }
        } else if (kind == 18) {
            if (phase == 0) {
                timer = 0;
                health = maxHealth;
                phase = 1;
            } else if (health == 0) {
                remove(true);
            }
        } else if (kind == 35) {
            if (phase == 0) {
                timer = 0;
                params[8] = 0;
                health = maxHealth;
                phase = 1;
            }
        } else if (kind == 21) {
            if (phase != 1) {
                phase = 1;
                playAnimation(1, 1, true);
                world.blockers.removeElement(this);
            }
        } else if (kind == 16) {
            if (params[0] != -1) {
                world.runEvent(params[0]);
            }
            flags[0] = true;
            if (sprite.animations.length > 1) {
                playAnimation(1, 1, true);
            }
        } else if (kind == 20) {
            if (params[1] > 0) {
                phase = 2;
                mode = 0;
                playAnimation(1, 1, true);
            } else {
                Entity remains;
                (remains = new Entity(sprite, 7)).setPosition(sprite.x, sprite.y, 0);
                remains.playAnimation(1, 1, true);
                remains.autoRemove = true;
                world.addEntity(remains);
                remove(true);
            }
        } else if (kind == 30 || kind == 17 || kind == 27) {
            if (kind == 27) {
                GameActor remains;
                (remains = new GameActor(sprite, -1, 5, false, null, false, sprite.x, sprite.y, 0)).playAnimation(1, 1, true);
                remains.power = params[3];
                remains.health = -1;
                remains.autoRemove = true;
                remains.layer = -1;
                world.addEntity(remains);
            } else {
                if (sprite.animations.length > 1) {
                    GameActor remains;
                    (remains = new GameActor(sprite, -1, 7, false, null, false, sprite.x, sprite.y, 0)).playAnimation(1, 1, true);
                    if (kind == 30) {
                        remains.autoRemove = true;
                    } else if (kind == 17) {
                        remains.lifetime = 5000;
                        remains.hasInvuln = true;
                    }
                    remains.layer = -1;
                    world.addEntity(remains);
                }
                world.playSound(7);
            }
            remove(true);
            if (params[0] != -1) {
                GameActor content = world.spawnActor(params[0], sprite.x, sprite.y, 0);
                // Pickup content either plays its emerge animation in place, when it has a second
                // animation, or pops up under gravity.
                if (content.kind == 13) {
                    if (content.sprite.animations.length > 1) {
                        content.playAnimation(1, 1, true);
                        content.physicsFlags = 0;
                    } else {
                        content.accelY = 262144;
                        content.velY = -122880;
                        content.maxSpeedY = 196608;
                        content.physicsFlags = 7;
                    }
                }
            }
            if (kind != 27 && params[3] > 0) {
                spawnCoins(params[3]);
            }
            if (params[1] != -1) {
                spawnDebris(world.extraSprites[params[1]], 3);
            }
        } else if (kind == 33) {
            if (phase != 1) {
                velY = -40960;
                phase = 1;
            }
        } else if (kind == 34 && (phase == 0 || phase == 1)) {
            accelY = 262144;
            maxFallSpeed = 393216;
            physicsFlags = 6;
            power = params[2];
            phase = 2;
            playAnimation(0, 0, true);
        }
        if (linkedIndex != -1) {
            world.switchStates[linkedIndex] = true;
        }
    }

    /**
     * Switch-off counterpart of triggerAction; it clears the linked switch state for every kind.
     */
    public final void releaseAction() {
        if (kind == 19) {
            params[5] = 0;
        } else if (kind == 21) {
            phase = 2;
            playAnimation(2, 1, true);
            if (!world.blockers.contains(this)) {
                world.blockers.addElement(this);
            }
        } else if (kind == 16) {
            flags[0] = false;
            if (sprite.animations.length > 2) {
                playAnimation(2, 1, true);
            }
        } else if (kind == 33 && phase != 2) {
            velY = 40960;
            phase = 2;
        }
        if (linkedIndex != -1) {
            world.switchStates[linkedIndex] = false;
        }
    }

    /**
     * Reacts only to the player. A parked, switched-on rider platform restarts on a fresh touch; a
     * timed block starts its countdown, with animation 2 when present; a hanging weight with a
     * non-negative delay starts its own.
     */
    public final void onTouch(Entity other) {
        if (other == world.player) {
            if (kind == 19) {
                if (params[4] == 1 && params[5] == 1 && phase == 1 && params[9] == 0) {
                    timer = 0;
                    phase = 0;
                }
                params[9] = 1;
                return;
            }
            if (kind == 20) {
                if (phase == 0) {
                    timer = 0;
                    phase = 1;
                    if (sprite.animations.length > 2) {
                        playAnimation(2, 0, true);
                        return;
                    }
                }
            } else if (kind == 34 && phase == 0 && params[1] >= 0) {
                playAnimation(1, 0, true);
                timer = 0;
                phase = 1;
            }
        }
    }

    /**
     * Throws count pieces of debrisSprite from random points of the body, each on a random frame
     * and living 1500 plus a random amount.
     */
    private void spawnDebris(AnimatedSprite debrisSprite, int count) {
        for (int index = 0; index < count; index++) {
            Entity piece;
            (piece = new Entity(debrisSprite, 7)).velY = -81920 - Input.randomNonNegative(40960);
            piece.velX = Input.randomBelow(40960);
            piece.setPosition(sprite.getLeft() + Input.randomNonNegative(sprite.getWidth()), sprite.getTop() + Input.randomNonNegative(sprite.getHeight()), 3);
            piece.physicsFlags = 0;
            piece.lifetime = 1500 + Input.randomBelow(500);
            piece.maxFallSpeed = 196608;
            piece.accelY = 262144;
            piece.playAnimation(0, 0, false);
            piece.sprite.setFrame(Input.randomNonNegative(piece.sprite.getFrameCount()));
            world.addEntity(piece);
        }
    }

    /**
     * Contact handler for this actor touching other. Actors in groups 1, 2 and 4 ignore it. For
     * the rest it checks, in order, pickups, breaking, crushing and contact damage.
     */
    public final void onHit(Entity other) {
        if (group != 4 && group != 1 && group != 2) {
            if (other instanceof GameActor) {
                GameActor actor;
                if ((actor = (GameActor) other).kind == 13) {
                    // Picking up an item, coin or health drop
                    if ((actor.phase == 0 || actor.phase == 3) && health != 0) {
                        int reward = actor.params[1];
                        // Healing is capped at stat 2. An actor with health -1 is not healed but
                        // still shows the number.
                        if (actor.params[2] > 0) {
                            if (health != -1) {
                                int limit = world.getStat(2, 0);
                                health += actor.params[2];
                                if (health > limit) {
                                    health = limit;
                                }
                            }
                            GameActor label;
                            (label = new GameActor(null, 12, 7, false, null, false, actor.sprite.getCenterX(), actor.sprite.getBottom(), 0)).text = String.valueOf(actor.params[2]);
                            world.addEntity(label);
                        }
                        if (actor.params[3] != -1 || actor.params[5] != -1) {
                            int itemType;
                            // Equipment types 0 to 2 that are not better than what is equipped
                            // give money instead of being added; with none equipped they are added.
                            if (actor.params[3] != -1 && (itemType = actor.params[3]) <= 2 && world.equipped[itemType][0] != -1) {
                                int itemIndex = actor.params[4];
                                if (world.itemLevels[itemType][itemIndex] <= world.itemLevels[itemType][world.equipped[itemType][0]]) {
                                    reward = world.itemValues[itemType][itemIndex];
                                }
                            }
                            // A pickup that pays nothing starts the presentation in phase 1: it
                            // floats up for 1500 while a cutscene blocks input, and tick then
                            // unlocks the item.
                            if (reward <= 0) {
                                actor.physicsFlags = 0;
                                actor.lifetime = 1500;
                                actor.velY = -102400;
                                actor.accelY = 0;
                                actor.maxSpeedY = 102400;
                                actor.phase = 1;
                                world.cutscene = true;
                                world.inputEnabled = false;
                            }
                        }
                        if (reward > 0) {
                            world.addMoney(reward);
                            GameActor label;
                            (label = new GameActor(null, 12, 7, false, null, false, actor.sprite.getCenterX(), actor.sprite.getBottom(), 0)).text = "$" + reward;
                            world.addEntity(label);
                        }
                        AnimatedSprite burstSprite;
                        if (actor.params[0] != -1) {
                            burstSprite = world.extraSprites[actor.params[0]];
                        } else {
                            burstSprite = world.sprites[8];
                        }
                        Entity burst;
                        (burst = new Entity(burstSprite, 7)).setPosition(actor.sprite.getCenterX(), actor.sprite.getCenterY(), 3);
                        burst.velY = -20480;
                        burst.autoRemove = true;
                        world.addEntity(burst);
                        // A presented pickup stays until its lifetime ends; any other pickup is
                        // removed for good now.
                        if (actor.phase != 1) {
                            actor.remove(true);
                        }
                        world.playSound(8);
                        return;
                    }
                } else {
                    // A breakable breaks on its first contact with another actor and then stays at
                    // 0 health, so later contacts do nothing.
                    if (kind == 17 || kind == 30 || kind == 27) {
                        if (health > 0) {
                            triggerAction();
                            onHitBy(actor);
                        }
                        health = 0;
                        return;
                    }
                    // A crusher hurts only while falling, and only actors whose centre is within
                    // half a tile of its own.
                    if (actor.kind == 33) {
                        if (actor.phase == 2 && stunTimer <= 0) {
                            if (Math.abs(sprite.getCenterX() - actor.sprite.getCenterX()) < world.tileWidth / 2) {
                                int damage;
                                if ((damage = actor.power) > 0) {
                                    takeDamage(damage);
                                    pushAway(actor);
                                }
                                return;
                            }
                        }
                    } else {
                        int damage;
                        // Contact damage needs a positive power and no stun. Thrown projectiles
                        // (kind 11) burst and vanish when they hit. Group 3 actors take the
                        // damage, with heavy knockback when the power exceeds the base attack
                        // stat, as later combo steps do; the player takes it only outside
                        // cutscenes.
                        if (stunTimer <= 0 && (damage = actor.power) > 0) {
                            if (actor.kind == 11) {
                                Entity burst;
                                (burst = new Entity(world.sprites[3], 7)).setPosition(actor.sprite.getCenterX(), actor.sprite.getCenterY(), 3);
                                burst.autoRemove = true;
                                world.addEntity(burst);
                                actor.remove(true);
                            }
                            if (group == 3) {
                                takeDamage(damage);
                                if (actor.power > world.getStat(0, 0)) {
                                    onStruck(true, true);
                                } else {
                                    onStruck(true, false);
                                }
                                onHitBy(actor);
                                return;
                            }
                            if (!world.cutscene && this == world.player) {
                                takeDamage(damage);
                                pushAway(actor);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Knocks a still-living actor 80 units away from other and gives 1000 of blinking and of stun,
     * which blocks further contact damage.
     */
    private void pushAway(GameActor other) {
        if (health > 0) {
            invulnTimer = 1000;
            stunTimer = 1000;
            if (other.sprite.getCenterX() < sprite.getCenterX()) {
                velX = 81920;
                return;
            }
            velX = -81920;
        }
    }

    /**
     * Places a spark at the side of the hitbox facing the player, at the height of the striking
     * actor.
     */
    private void onHitBy(GameActor other) {
        Entity spark = new Entity(world.sprites[3], 7);
        if (world.player.posX < posX) {
            spark.setPosition(sprite.x + sprite.getBoxX(), other.sprite.getCenterY(), 3);
        } else {
            spark.setPosition(sprite.x + sprite.getBoxX() + sprite.getBoxWidth(), other.sprite.getCenterY(), 3);
        }
        spark.autoRemove = true;
        world.addEntity(spark);
    }

    /**
     * Clamps value into other's vertical extent: with top 100 and bottom 132, 90 maps to 100 and
     * 140 to 132.
     */
    private int clampEdge(GameActor other, int value) {
        int bottom = other.sprite.getBottom();
        int top = other.sprite.getTop();
        if (bottom <= value) {
            return bottom;
        }
        if (top >= value) {
            return top;
        }
        return value;
    }

    /**
     * Hitscan shot from the muzzle, whose point is kept in [2] and [3]. The end point is the
     * target's centre x at the muzzle height clamped to its body or, without a target, the view
     * edge ahead at muzzle height; it is stored in [4] and [5].
     */
    private void planPath(GameActor target) {
        short[] muzzle = sprite.getAttachPoint(0 + facing);
        params[2] = sprite.x + muzzle[0];
        params[3] = sprite.y + muzzle[1];
        int endY;
        int endX;
        if (target == null) {
            endY = params[3];
            endX = world.cameraX;
            if (facing == 1) {
                endX += world.viewWidth;
            }
        } else {
            endY = clampEdge(target, params[3]);
            endX = target.sprite.getCenterX();
        }
        params[4] = endX;
        params[5] = endY;
        int startX = params[2];
        int startY = params[3];
        // Walk the shot line through the tile grid, first across columns, then across rows
        int[] columnHit = null;
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        // Column pass: checks the tile just beyond each vertical grid line crossed between start
        // and end, one tile width at a time, and the first tile that is not open gives columnHit.
        // Example: start x 100, end 200 and 16-unit tiles begin at line x 112 in column 7.
        if (deltaX != 0) {
            int column = startX / world.tileWidth;
            if (endX > startX) {
                column++;
            }
            int lineX = column * world.tileWidth;
            int lineY = startY + (lineX - startX) * deltaY / deltaX;
            int tileColumn = endX > startX ? column : column - 1;
            int tileRow = lineY / world.tileHeight;
            int stepX;
            int stepY = (stepX = endX > startX ? world.tileWidth : -world.tileWidth) * deltaY / deltaX;
            int stepColumn = endX > startX ? 1 : -1;
            while (startX > endX && lineX > endX || startX < endX && lineX < endX) {
                if (!world.tileHasFlag(world.getTile(tileColumn, tileRow), 0)) {
                    columnHit = new int[]{lineX, lineY};
                    break;
                }
                lineX += stepX;
                tileColumn += stepColumn;
                tileRow = (lineY += stepY) / world.tileHeight;
            }
        }
        int[] hit;
        // Row pass does the same for horizontal grid lines but stops once its crossings go past
        // columnHit's x, so the wall the line meets first wins.
        rowScan: {
            if (deltaY != 0) {
                int row = startY / world.tileHeight;
                if (endY > startY) {
                    row++;
                }
                int lineY = row * world.tileHeight;
                int lineX = startX + (lineY - startY) * deltaX / deltaY;
                int tileRow = endY > startY ? row : row - 1;
                int tileColumn = lineX / world.tileWidth;
                int stepY;
                int stepX = (stepY = endY > startY ? world.tileHeight : -world.tileHeight) * deltaX / deltaY;
                int stepRow = endY > startY ? 1 : -1;
                do {
                    if ((startY <= endY || lineY <= endY) && (startY >= endY || lineY >= endY)) {
                        break;
                    }
                    if (!world.tileHasFlag(world.getTile(tileColumn, tileRow), 0)) {
                        hit = new int[]{lineX, lineY};
                        break rowScan;
                    }
                    lineY += stepY;
                    tileRow += stepRow;
                    tileColumn = (lineX += stepX) / world.tileWidth;
                } while (columnHit == null || (startX <= endX || lineX >= columnHit[0]) && (startX >= endX || lineX <= columnHit[0]));
            }
            hit = columnHit;
        }
        // A wall hit shortens the shot; a clear line to a target deals gun damage (stat 1) with no
        // knockback.
        if (hit != null) {
            params[4] = hit[0];
            params[5] = hit[1];
        } else if (target != null) {
            target.takeDamage(world.getStat(1, 0));
            target.onStruck(false, false);
        }
        world.effectType = 1;
        world.effectVariant = Input.randomNonNegative(5);
        byte gunIndex = world.equipped[1][0];
        byte gunLevel = world.itemData[1][gunIndex][0];
        // The cooldown shrinks with gun level: level 3 gives 500. Action state 2 blocks walking
        // until tick's cooldown check frees the player.
        params[0] = 800 - 100 * gunLevel;
        params[8] = 2;
        playAnimation(20 + facing, 1, true);
        Entity flash = new Entity(world.sprites[5], 7);
        int flashAnimation;
        // The flash animation pair comes from the gun's data byte; an index past the flash
        // sprite's animations falls back to 0.
        if ((flashAnimation = world.itemData[1][gunIndex][1] << 1) >= flash.sprite.animations.length) {
            flashAnimation = 0;
        }
        flash.playAnimation(flashAnimation + facing, 1, false);
        flash.autoRemove = true;
        flash.setPosition(sprite.x, sprite.y, 0);
        world.addEntity(flash);
        if (hit != null || target != null) {
            Entity impact;
            (impact = new Entity(world.sprites[3], 7)).setPosition(params[4], params[5], 3);
            impact.autoRemove = true;
            world.addEntity(impact);
            world.playSound(6);
        }
    }

    /**
     * Only positive health is reduced, and it is clamped at 0. A label with the amount rises only
     * when the actor survives: health 5 hit for 8 ends at 0 with no label.
     */
    private void takeDamage(int amount) {
        if (health > 0) {
            health -= amount;
            if (health < 0) {
                health = 0;
            }
            if (health > 0) {
                GameActor label;
                (label = new GameActor(null, 12, 7, false, null, false, sprite.getLeft() + sprite.getWidth() / 2, sprite.getCenterY(), 0)).text = String.valueOf(amount);
                label.params[0] = 1;
                world.addEntity(label);
            }
        }
    }

    /**
     * Reaction to a hit: melee is true for contact hits and heavy for attacks stronger than the
     * base attack. The stun applies even to unhurtable actors, which then return early.
     */
    private void onStruck(boolean melee, boolean heavy) {
        stunTimer = 500;
        if (health == -1) {
            return;
        }
        // The teleporting boss counts hits toward its next teleport, bosses 18 and 28 take no
        // knockback, and the rest are knocked 80 units, or 150 when heavy, away from the player.
        if (kind == 35) {
            params[7]++;
        } else if (kind != 18 && kind != 28) {
            if (heavy) {
                velX = 153600;
            } else {
                velX = 81920;
            }
            if (world.player.posX > posX) {
                velX = -velX;
            }
        }
        invulnTimer = 600;
        // A flyer goes back to hovering phase 0, a thrower's throw timer restarts, and an airborne
        // crawler drifts with half its knockback.
        if (kind == 10) {
            phase = 0;
        } else if (kind == 15) {
            timer = 0;
        } else if (kind == 24 && maxFallSpeed > 0 && !onGround) {
            accelX = velX / 2;
        }
        world.playSound(7);
        // On defeat a flyer falls and bursts when it lands in tick, with a long stun so it takes
        // no more contact damage.
        if (health == 0) {
            if (kind == 10) {
                maxFallSpeed = 393216;
                if (velX > 0) {
                    maxSpeedX = -204800;
                } else if (velX < 0) {
                    maxSpeedX = 204800;
                } else {
                    maxSpeedX = 0;
                }
                accelX = 0;
                velY = 0;
                accelY = 262144;
                physicsFlags = 7;
                power = 0;
                stunTimer = 10000;
                playAnimation(4 + facing, 0, true);
                return;
            }
            // A defeated boss freezes harmlessly, and the player's stunTimer is set very high so
            // that contact damage can no longer reach the player.
            if (kind == 28 || kind == 18 || kind == 35) {
                accelX = 0;
                accelY = 0;
                power = 0;
                playAnimation(0 + facing, 0, true);
                world.player.stunTimer = 100000;
                return;
            }
            // Splits into smaller flyers unless killed in melee
            if (kind == 31 && !melee) {
                // Two plus a random number of kind-32 children each get half the parent's
                // maxHealth as their maxHealth, the parent's maxHealth as health, half its power
                // in [0], a random direction and a 1000 stun. Example: maxHealth 8 and power 6
                // give maxHealth 4, health 8 and power 3.
                int count = Input.randomNonNegative(2) + 2;
                for (int index = 0; index < count; index++) {
                    GameActor child;
                    (child = new GameActor(sprite, 32, 3, false, null, false, sprite.getCenterX() + Input.randomBelow(sprite.getWidth() / 2),
                            sprite.getCenterY() + Input.randomBelow(sprite.getHeight() / 2), 3)).rangeIndex = rangeIndex;
                    child.invulnTimer = 1000;
                    child.stunTimer = 1000;
                    child.maxHealth = maxHealth / 2;
                    child.health = maxHealth;
                    child.params[0] = power / 2;
                    child.physicsFlags = 5;
                    child.accelX = 0;
                    child.accelY = 0;
                    child.setVelocityFromAngle(122880, Input.randomNonNegative(360));
                    child.playAnimation(3, 0, true);
                    world.addEntity(child);
                }
            }
            remove(true);
            spawnSpark();
            dropLoot();
        }
    }

    /**
     * Pays ten times maxHealth as money, and also scatters coins worth a random amount below a
     * quarter of that when it reaches the smallest coin value. Example: maxHealth 12 pays 120 and
     * may add coins worth up to 30.
     */
    private void dropLoot() {
        int reward;
        int coins;
        if ((coins = Input.randomNonNegative((reward = maxHealth * 10) / 4)) >= Game.coinValues[0]) {
            spawnCoins(coins);
        }
        world.addMoney(reward);
        GameActor label;
        (label = new GameActor(null, 12, 7, false, null, false, sprite.getLeft() + sprite.getWidth() / 2, sprite.getCenterY(), 0)).text = "$" + reward;
        world.addEntity(label);
    }

    /**
     * Splits amount greedily from the last coin value to the first, so coinValues is expected in
     * ascending order. Example: values 1, 5 and 10 with amount 27 give two 10s, one 5 and two 1s.
     * Each coin is a kind-13 pickup in phase 3 whose record makes params[1] the coin value, living
     * 5000 with the final blink.
     */
    private void spawnCoins(int amount) {
        int[] counts = new int[Game.coinValues.length];
        int rest = amount;
        for (int index = Game.coinValues.length - 1; index >= 0; index--) {
            counts[index] = rest / Game.coinValues[index];
            rest %= Game.coinValues[index];
        }
        for (int index = 0; index < Game.coinValues.length; index++) {
            byte[] data = {-1, 0, 0, (byte) Game.coinValues[index], -1, -1, -1};
            for (int coin = 0; coin < counts[index]; coin++) {
                GameActor drop;
                (drop = new GameActor(world.coinSprites[index], 13, 2, false, data, false, sprite.getCenterX(), sprite.y + sprite.getBoxY() + sprite.getBoxHeight(), 33)).phase = 3;
                drop.velY = -(Input.randomNonNegative(81920) + 81920);
                drop.velX = Input.randomBelow(40960);
                drop.maxFallSpeed = 196608;
                drop.physicsFlags = 7;
                drop.lifetime = 5000;
                drop.hasInvuln = true;
                world.addEntity(drop);
            }
        }
    }

    /**
     * Smoke puff at the bottom centre, with sound 9.
     */
    private void spawnSpark() {
        spawnEffect(world.sprites[2], sprite.getLeft() + getWidth() / 2, sprite.getBottom(), 33, 0, 0);
        world.playSound(9);
    }

    /**
     * Adds a self-removing group-7 entity with the given velocity and returns it so callers can
     * adjust it further.
     */
    private Entity spawnEffect(AnimatedSprite effectSprite, int x, int y, int anchor, int velocityX, int velocityY) {
        Entity effect;
        (effect = new Entity(effectSprite, 7)).setPosition(x, y, anchor);
        effect.velX = velocityX;
        effect.velY = velocityY;
        effect.autoRemove = true;
        world.addEntity(effect);
        return effect;
    }

    /**
     * Besides removing the entity, records the outcome in world.actorStates for linked actors: 2
     * when gone for good, 0 when it may come back. The front door treats 1 as waiting in
     * world.pendingActors.
     */
    public final void remove(boolean permanent) {
        super.remove(permanent);
        if (linkedIndex >= 0) {
            if (permanent) {
                world.actorStates[linkedIndex] = 2;
                return;
            }
            world.actorStates[linkedIndex] = 0;
        }
    }

    /**
     * Labels draw only their text. Other actors skip drawing on odd frames while invulnTimer runs,
     * which gives the blink.
     */
    public final void render(Graphics graphics, int offsetX, int offsetY) {
        if (kind == 12) {
            world.drawText(graphics, text, params[0], Game.toScreenX(posX >> 10) + offsetX, Game.toScreenY(posY >> 10) + offsetY, 3);
            return;
        }
        if (invulnTimer <= 0 || (Input.frameCount & 1) == 0) {
            // An armed trigger zone that has an event and a ground requirement draws
            // world.sprites[10] at its top.
            if (kind == 16) {
                if (!flags[0] && params[0] != -1 && params[1] != -1) {
                    world.sprites[10].draw(graphics, Game.toScreenX(sprite.x) + offsetX, Game.toScreenY(sprite.getTop()) + offsetY);
                }
            } else if (kind == 19 || kind == 34) {
                // Draw the chain links up to the ceiling, clipped at the first solid tile
                AnimatedSprite chain;
                if (kind == 19) {
                    chain = world.extraSprites[params[6]];
                } else {
                    chain = world.extraSprites[params[0]];
                }
                // Links are drawn upward from the top edge until above the camera. The link that
                // reaches into a non-open tile is clipped to that tile's lower edge and ends the
                // chain.
                int linkY = sprite.getTop();
                int linkHeight = chain.getHeight();
                int column = sprite.getPivotX() / world.tileWidth;
                while (linkY > world.cameraY) {
                    int screenX = Game.toScreenX(sprite.x) + offsetX;
                    int screenY = Game.toScreenY(linkY) + offsetY;
                    int nextY;
                    int row = (nextY = linkY - linkHeight) / world.tileHeight;
                    boolean blocked;
                    if (blocked = !world.tileHasFlag(world.getTile(column, row), 0)) {
                        Input.saveClip(graphics);
                        int clipTop = Game.toScreenY((row + 1) * world.tileHeight) + offsetY;
                        graphics.clipRect(0, clipTop, GameScreen.screenWidth, screenY - clipTop);
                    }
                    chain.draw(graphics, screenX, screenY);
                    if (blocked) {
                        Input.restoreClip(graphics);
                        break;
                    }
                    linkY = nextY;
                }
            } else if (kind == 33) {
                Input.saveClip(graphics);
                graphics.clipRect(0, Game.toScreenY(params[0]) + offsetY, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            super.render(graphics, offsetX, offsetY);
            if (kind == 33) {
                Input.restoreClip(graphics);
            }
        }
        // Boss health bar with its name
        if ((kind == 28 || kind == 18 || kind == 35) && phase != 0 && (kind != 28 || phase != 7)) {
            // The bar spans the screen minus a scaled margin on each side, is at least 4 high and
            // sits one text line above the bottom, with the name drawn just above it.
            int margin = Game.scale(2);
            int barWidth = world.screenWidth - margin - margin;
            int barHeight = Math.max(margin + margin, 4);
            int barX = margin;
            int barY = world.screenHeight - TextRenderer.lineHeights[0] - margin - barHeight;
            world.drawBar(graphics, health, maxHealth, barX, barY, barWidth, barHeight, 0);
            String name = null;
            if (kind == 28) {
                name = Input.getText(218);
            } else if (kind == 18) {
                name = Input.getText(219);
            } else if (kind == 35) {
                name = Input.getText(220);
            }
            TextRenderer.drawText(3, graphics, name, barX, barY - margin, 36);
        }
    }
}
