import javax.microedition.lcdui.Graphics;

/**
 * Anything that lives in the world: its own copy of an AnimatedSprite, a fixed point position (10
 * fractional bits) kept with the sprite, velocities and the motion rules. GameActor adds the
 * behaviour; effects are plain Entities.
 */
public class Entity {
    /**
     * One world at a time: Game's constructor sets it, and moveTo and the collision code read it.
     */
    public static Game world;
    public AnimatedSprite sprite;
    public int group;
    // Draw order: lower layers are drawn first
    public int layer;
    // Milliseconds left to live; 0 means no limit
    public int lifetime;
    // Removed once the running animation has finished
    public boolean autoRemove;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    /**
     * Per axis, velocity is eased towards accelX (accelY) by |maxSpeedX| (|maxSpeedY|) per second,
     * so with maxSpeedX 0 the velocity is kept. While maxFallSpeed is set, the Y axis is gravity
     * instead: accelY (or the default gravity when 0) is added each second up to maxFallSpeed,
     * whose sign is the direction of the fall.
     */
    public int accelX;
    public int accelY;
    public int maxSpeedX;
    public int maxSpeedY;
    public int maxFallSpeed;
    // Bit 1 collides sideways, bit 2 lands on one-way platforms, bit 4 collides up and down
    public int physicsFlags;
    public boolean onGround;
    public boolean riding;
    public int slope;
    boolean removed;
    // The blocker stood on, which carries this entity when it moves
    Entity support;

    public Entity(AnimatedSprite sprite, int group) {
        if (sprite != null) {
            // Own copy, so position and animation state belong to each entity while the frames are
            // shared.
            this.sprite = new AnimatedSprite(sprite);
        }
        this.group = group;
    }

    /**
     * Anchor bits place the collision box: HCENTER, LEFT or RIGHT on x and VCENTER, TOP or BOTTOM
     * on y; an axis without a bit takes the value as the sprite's own x or y.
     */
    public void setPosition(int x, int y, int anchor) {
        if (sprite != null) {
            if ((anchor & Graphics.HCENTER) != 0) {
                // Example: box x 4, width 10 and a centre at 100 put the sprite's x at 91.
                x -= sprite.getBoxX() + sprite.getBoxWidth() / 2;
            } else if ((anchor & Graphics.LEFT) != 0) {
                x -= sprite.getBoxX();
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= sprite.getBoxX() + sprite.getBoxWidth();
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= sprite.getBoxY() + sprite.getBoxHeight() / 2;
            } else if ((anchor & Graphics.TOP) != 0) {
                y -= sprite.getBoxY();
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= sprite.getBoxY() + sprite.getBoxHeight();
            }
        }
        // Fixed point with 10 fractional bits: pixel 5 becomes 5120.
        moveTo(x << 10, y << 10);
    }

    /**
     * Moves to a fixed point position; whoever stands on this entity moves along with it, by the
     * same whole pixels the sprite moves (also when posX was set directly before).
     */
    public void moveTo(int fx, int fy) {
        posX = fx;
        posY = fy;
        if (sprite == null) {
            return;
        }
        // Shift binds looser than minus, so this is the whole-pixel change scaled back up. Moving
        // from x 10 to 11.5 (fx 11776) gives 1024, and riders keep their own fraction.
        int dx = (fx >> 10) - sprite.x << 10;
        int dy = (fy >> 10) - sprite.y << 10;
        sprite.x = fx >> 10;
        sprite.y = fy >> 10;
        // Only blockers carry riders, and only when the sprite really changed pixel.
        if ((dx != 0 || dy != 0) && world.blockers.contains(this)) {
            for (int g = 0; g < world.layers.length; g++) {
                for (int i = world.layers[g].size() - 1; i >= 0; i--) {
                    Entity rider = (Entity) world.layers[g].elementAt(i);
                    if (rider.support == this) {
                        // A rider that is itself a blocker passes the move on to its own riders.
                        rider.moveTo(rider.posX + dx, rider.posY + dy);
                    }
                }
            }
        }
    }

    /**
     * loops 1 plays once and then sets sprite.finished, 0 and -1 repeat. Without restart an
     * animation that is already running goes on.
     */
    public void playAnimation(int animation, int loops, boolean restart) {
        if (restart || sprite.getAnimation() != animation) {
            sprite.setOffset(animation, loops);
        }
    }

    public int getWidth() {
        return sprite.getWidth();
    }

    public int getHeight() {
        return sprite.getHeight();
    }

    public void remove(boolean permanent) {
        removed = true;
        world.removeEntity(this);
    }

    public void tick(int delta) {
    }

    public void render(Graphics g, int offsetX, int offsetY) {
        sprite.draw(g, Game.toScreenX(sprite.x) + offsetX, Game.toScreenY(sprite.y) + offsetY);
    }

    /**
     * One frame: behaviour, then motion and collision, animation and lifetime.
     */
    public final void update(int dt) {
        // tick may remove the entity, which then skips motion and animation this frame.
        tick(dt);
        if (removed) {
            return;
        }
        if (maxSpeedX != 0) {
            // E.g. maxSpeedX 2048 with dt 50 eases by 102 a frame; a short frame can round the
            // step down to 0.
            velX = approach(velX, accelX, Math.abs(maxSpeedX) * dt / 1000);
        }
        if (maxFallSpeed != 0) {
            // The default gravity of 262144 is 256 pixels per second squared; at dt 40 it adds
            // 10485.
            velY += (accelY != 0 ? accelY : 262144) * dt / 1000;
            // The sign of maxFallSpeed picks which bound is the cap.
            if (maxFallSpeed > 0 ? velY > maxFallSpeed : velY < maxFallSpeed) {
                velY = maxFallSpeed;
            }
        } else if (maxSpeedY != 0) {
            velY = approach(velY, accelY, Math.abs(maxSpeedY) * dt / 1000);
        }
        // Velocities are fixed point per second: velX 102400 (100 px/s) at dt 40 moves 4096, which
        // is 4 pixels.
        int dx = velX * dt / 1000;
        int dy = velY * dt / 1000;
        // Without a sprite or physics flags, the move ignores tiles and blockers.
        if (sprite == null || physicsFlags == 0) {
            moveTo(posX + dx, posY + dy);
        } else {
            moveAxis(dx, true);
            // While standing and not moving up, the vertical move is skipped and dy is dropped.
            if (velY < 0 || !stands()) {
                moveAxis(dy, false);
            }
            // An entity moving up is never on ground.
            onGround = velY >= 0 && stands();
            riding = onGround && support != null;
            if (onGround) {
                velY = 0;
                // getBottom is exclusive, so this is the tile just under the box's centre.
                slope = world.getTileValue(world.getTileAt(sprite.getCenterX(), sprite.getBottom()), 2);
            }
        }
        if (sprite != null) {
            sprite.update(dt);
            // Checked after sprite.update, so the final step is reached before removal.
            if (autoRemove && sprite.finished) {
                remove(true);
                return;
            }
        }
        // Counts down only when set; reaching 0 or below removes the entity.
        if (lifetime > 0 && (lifetime -= dt) <= 0) {
            remove(true);
        }
    }

    /**
     * Moves value towards target by step, never past it.
     */
    private static int approach(int value, int target, int step) {
        if (value < target) {
            return Math.min(value + step, target);
        }
        return Math.max(value - step, target);
    }

    /**
     * Stands on ground one pixel below the box. A position part way into a pixel row counts as
     * having left the top of a one-way platform, which is how dropping through one works.
     */
    private boolean stands() {
        return (posY & 1023) == 0 && blocked(sprite.x, sprite.y + 1, 2, true, true);
    }

    /**
     * Moves a whole pixel at a time so nothing passes through a tile; a blocked step stops the
     * axis and clears its velocity (and accelX, which walkers take as the sign to turn). A fall
     * that ends part way into a pixel row checks that row too, so it lands on a top it crossed.
     */
    private void moveAxis(int delta, boolean horizontal) {
        int from = horizontal ? posX : posY;
        // >> 10 rounds towards minus infinity, so a position left of 0 still gives the pixel it is
        // in.
        int to = (from + delta) >> 10;
        int start = from >> 10;
        int pixel = start;
        // Example: from 10240 (row 10), a fall of 1536 ends at 11776, part way into row 11, so row
        // 12 is checked too.
        int last = !horizontal && delta > 0 && (from + delta & 1023) != 0 ? to + 1 : to;
        int step = last > pixel ? 1 : -1;
        while (pixel != last) {
            boolean stop;
            if (horizontal) {
                stop = (physicsFlags & 1) != 0 && blocked(pixel + step, sprite.y, step > 0 ? 8 : 4, false, false);
            } else {
                // fromAbove holds after the first pixel, or when the move started on a whole row.
                // Starting part way into a row lets the first step pass through one-way tops.
                stop = blocked(sprite.x, pixel + step, step > 0 ? 2 : 1, false, pixel != start || (from & 1023) == 0);
            }
            if (stop) {
                if (horizontal) {
                    // Stops on the last free pixel, with the fraction dropped.
                    moveTo(pixel << 10, posY);
                    velX = 0;
                    accelX = 0;
                } else {
                    moveTo(posX, pixel << 10);
                    velY = 0;
                }
                return;
            }
            pixel += step;
        }
        if (horizontal) {
            // Nothing in the way, so the whole fractional move is kept.
            moveTo(from + delta, posY);
        } else {
            moveTo(posX, from + delta);
        }
    }

    /**
     * Whether the box at sprite position x, y runs into something on the side given as a
     * Graphics anchor bit (4 left, 8 right, 1 up, 2 down). Down lands on one-way tiles and
     * platform blockers only at their top edge, and only when fromAbove. A blocker landed or
     * stood on is touched; probe marks the standing check, which remembers the blocker stood on.
     */
    private boolean blocked(int x, int y, int side, boolean probe, boolean fromAbove) {
        Game w = world;
        if (probe) {
            // A standing check first forgets the old support, so stepping off a blocker clears it.
            support = null;
        }
        int left = x + sprite.getBoxX();
        int top = y + sprite.getBoxY();
        // Right and bottom are inclusive here, unlike AnimatedSprite's getRight and getBottom.
        int right = left + sprite.getBoxWidth() - 1;
        int bottom = top + sprite.getBoxHeight() - 1;
        // Sideways, tiles always block; up and down, only with physics bit 4.
        boolean solid = side >= 4 || (physicsFlags & 4) != 0;
        boolean oneWay = side == 2 && fromAbove && (physicsFlags & 2) != 0;
        int edge = side == 4 ? left : side == 8 ? right : side == 1 ? top : bottom;
        boolean column = side >= 4;
        int from = column ? top : left;
        int to = column ? bottom : right;
        int size = column ? w.tileHeight : w.tileWidth;
        // Samples one point per tile along the edge, plus the far end. From 0 to 20 with tiles 16
        // high, it checks 0, 16 and 20.
        for (int p = from; p <= to + size - 1; p += size) {
            int q = Math.min(p, to);
            int tile = column ? w.getTileAt(edge, q) : w.getTileAt(q, edge);
            // A one-way tile only counts when the probed row is its top row.
            if (solid && w.tileHasFlag(tile, 1) || oneWay && w.tileHasFlag(tile, 2) && edge % w.tileHeight == 0) {
                return true;
            }
        }
        for (int i = w.blockers.size() - 1; i >= 0; i--) {
            GameActor b = (GameActor) w.blockers.elementAt(i);
            AnimatedSprite s = b.sprite;
            if (b == this || b.mode == 0 || s.getLeft() > right || s.getRight() <= left || s.getTop() > bottom || s.getBottom() <= top) {
                continue;
            }
            // Mode 2 blocks like a solid tile. Other blockers block only as a platform whose top
            // is exactly the probed row.
            if (b.mode == 2 && solid || oneWay && s.getTop() == bottom) {
                if (probe) {
                    support = b;
                }
                if (side == 2) {
                    b.onTouch(this);
                }
                return true;
            }
        }
        return false;
    }
}
