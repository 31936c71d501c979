import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animated, positioned sprite: the frames of a sprite sheet (Input.loadSpriteSheet) played as
 * timed animations from X.ani, with a collision box and attach points relative to x/y, the
 * top-left corner of the drawn frame. Copies share frames and animation data but keep their own
 * position, animation state and visibility.
 */
public class AnimatedSprite {

    // Returned for a missing attach point; callers only read it.
    private static final short[] noPoint = { 0, 0 };

    public int x;
    public int y;
    /**
     * Per animation, its steps as pairs: animations[a][2 * i] is the frame index and
     * animations[a][2 * i + 1] the step's duration in ms (at least 1).
     */
    public short[][] animations;
    /**
     * Set when an animation started with loops >= 1 has played that many times; it then stays on
     * its last step. Callers may also set it themselves.
     */
    public boolean finished;

    private Sprite[] frames;
    private short boxX;
    private short boxY;
    private short boxWidth;
    private short boxHeight;
    private short[][] attachPoints;
    // Per animation, its own box (x, y, width, height) or null for the sprite's box
    private short[][] boxes;

    private int animation;
    private int step;
    private int stepTime;
    // Plays still to complete; -1 repeats forever, 0 holds the last step. Kept apart from the
    // public finished flag, which callers set on their own. A new sprite plays its first
    // animation once, so effects that are never told what to play still finish.
    private int loopsLeft = 1;
    private boolean visible = true;

    /**
     * X.ani, after its 4 skipped header bytes: short boxX, boxY, boxW, boxH; byte count of
     * (short dx, short dy) attach points; byte count of animations, each a byte step count, that
     * many (byte frame, short ms) steps and a byte that, when not 0, is followed by the
     * animation's own box (short x, y, width, height), e.g. a swing that reaches one way.
     */
    public AnimatedSprite(String name) {
        frames = Input.loadSpriteSheet(name);
        try {
            DataInputStream in = new DataInputStream(Input.openResourceStream(name + ".ani"));
            boxX = in.readShort();
            boxY = in.readShort();
            boxWidth = in.readShort();
            boxHeight = in.readShort();
            attachPoints = new short[in.readUnsignedByte()][];
            for (int i = 0; i < attachPoints.length; i++) {
                attachPoints[i] = new short[] { in.readShort(), in.readShort() };
            }
            animations = new short[in.readUnsignedByte()][];
            boxes = new short[animations.length][];
            for (int a = 0; a < animations.length; a++) {
                // Step count times two: one frame index and one duration per step.
                short[] steps = animations[a] = new short[in.readUnsignedByte() << 1];
                for (int i = 0; i < steps.length; i += 2) {
                    // Frame indices are read unsigned, 0 to 255.
                    steps[i] = (short) in.readUnsignedByte();
                    steps[i + 1] = in.readShort();
                }
                if (in.readByte() != 0) {
                    boxes[a] = new short[] { in.readShort(), in.readShort(), in.readShort(), in.readShort() };
                }
            }
            in.close();
        }
        catch (Exception ex) {
            // No (or a broken) .ani: the box is the whole frame, there are no attach points, and
            // one animation shows every frame in order at 100 ms each.
            boxX = boxY = 0;
            // The box takes the size of frame 0, so the sheet needs at least one frame here.
            boxWidth = frames[0].width;
            boxHeight = frames[0].height;
            attachPoints = new short[0][];
            // One pair per frame of the sheet, e.g. 4 frames give 8 shorts, with frame i at index
            // 2i.
            animations = new short[1][frames.length << 1];
            boxes = new short[1][];
            for (int i = 0; i < frames.length; i++) {
                animations[0][i << 1] = (short) i;
                animations[0][(i << 1) + 1] = 100;
            }
        }
    }

    public AnimatedSprite(AnimatedSprite source) {
        // Shared by reference: frames, animations, attach points and boxes are the source's
        // arrays, so a change to animations shows in every copy.
        frames = source.frames;
        animations = source.animations;
        boxX = source.boxX;
        boxY = source.boxY;
        boxWidth = source.boxWidth;
        boxHeight = source.boxHeight;
        attachPoints = source.attachPoints;
        boxes = source.boxes;
        x = source.x;
        y = source.y;
        // The animation state is copied too, so the copy carries on from the step the source is
        // on.
        animation = source.animation;
        step = source.step;
        stepTime = source.stepTime;
        loopsLeft = source.loopsLeft;
        finished = source.finished;
        visible = source.visible;
    }

    /** Starts animation from its first step; loops <= 0 repeats it forever. */
    public void setOffset(int animation, int loops) {
        this.animation = animation;
        step = 0;
        stepTime = 0;
        loopsLeft = loops > 0 ? loops : -1;
        finished = false;
    }

    public void update(int dt) {
        short[] steps = animations[animation];
        // After the last counted play the step no longer changes until setOffset starts an
        // animation again.
        if (loopsLeft == 0) {
            return;
        }
        stepTime += dt;
        // A long frame time can pass several steps, or wrap the animation more than once.
        while (stepTime >= steps[(step << 1) + 1]) {
            stepTime -= steps[(step << 1) + 1];
            // Steps are stored as pairs, so with 3 steps (length 6) the wrap comes when step
            // reaches 3.
            if (++step << 1 >= steps.length) {
                // A loopsLeft of -1 is never counted down, so the animation wraps forever. On the
                // last counted play, step goes back onto the final step and is held there.
                if (loopsLeft > 0 && --loopsLeft == 0) {
                    step--;
                    stepTime = 0;
                    finished = true;
                    return;
                }
                // stepTime keeps its remainder across the wrap.
                step = 0;
            }
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (visible) {
            // x, y is the top-left of the frame. The sprite's own x/y are not used here; callers
            // pass the screen position.
            frames[animations[animation][step << 1]].draw(g, x, y);
        }
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        draw(g, animations[animation][step << 1], x, y, anchor);
    }

    /**
     * Draws frames[frame]. The anchor is applied here to the frame size, since callers pass
     * single-axis anchors (Graphics.LEFT alone) that drawImage would reject.
     */
    public void draw(Graphics g, int frame, int x, int y, int anchor) {
        if (!visible) {
            return;
        }
        Sprite sprite = frames[frame];
        // HCENTER wins over RIGHT and VCENTER over BOTTOM; LEFT and TOP need no shift. Halving
        // rounds down, so a width of 15 moves by 7.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= sprite.width >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= sprite.width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= sprite.height >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= sprite.height;
        }
        sprite.draw(g, x, y);
    }

    public int getWidth() {
        return getBoxWidth();
    }

    public int getHeight() {
        return getBoxHeight();
    }

    public int getLeft() {
        return x + getBoxX();
    }

    /** Exclusive, like getBottom. */
    public int getRight() {
        // E.g. left 10 and width 8 give 18, while the last pixel inside is 17.
        return getLeft() + getBoxWidth();
    }

    public int getTop() {
        return y + getBoxY();
    }

    public int getBottom() {
        return getTop() + getBoxHeight();
    }

    public int getCenterX() {
        return getLeft() + (getBoxWidth() >> 1);
    }

    public int getCenterY() {
        return getTop() + (getBoxHeight() >> 1);
    }

    public int getBoxX() {
        // While an animation with its own box plays, that box replaces the sprite's box in every
        // box getter.
        return boxes[animation] != null ? boxes[animation][0] : boxX;
    }

    public int getBoxY() {
        return boxes[animation] != null ? boxes[animation][1] : boxY;
    }

    public int getBoxWidth() {
        return boxes[animation] != null ? boxes[animation][2] : boxWidth;
    }

    public int getBoxHeight() {
        return boxes[animation] != null ? boxes[animation][3] : boxHeight;
    }

    /** Centre of the current frame rather than of the box, e.g. where a hanging chain is fixed. */
    public int getPivotX() {
        // Uses the frame of the current step, so the value can change from step to step when
        // frames differ in width.
        return x + (frames[animations[animation][step << 1]].width >> 1);
    }

    public int getAnimation() {
        return animation;
    }

    /** Total ms of one play of animation anim. */
    public int getAnimationLength(int anim) {
        short[] steps = animations[anim];
        int length = 0;
        // Odd indices hold the durations: {0, 100, 1, 50} gives 150.
        for (int i = 1; i < steps.length; i += 2) {
            length += steps[i];
        }
        return length;
    }

    /** Jumps to a step of the current animation, at the start of its time. */
    public void setFrame(int step) {
        // Leaves loopsLeft and finished as they are. step must be below getFrameCount.
        this.step = step;
        stepTime = 0;
    }

    /** Steps in the current animation. */
    public int getFrameCount() {
        return animations[animation].length >> 1;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Offset from x/y; point 0 faces left, 1 right. */
    public short[] getAttachPoint(int i) {
        // Indices past the list get the shared {0, 0}.
        return i < attachPoints.length ? attachPoints[i] : noPoint;
    }

    /** Box overlap; with visibleOnly, a hidden sprite on either side never collides. */
    public boolean collides(AnimatedSprite other, boolean visibleOnly) {
        if (visibleOnly && (!visible || !other.visible)) {
            return false;
        }
        // Strict comparisons on exclusive edges: boxes that only share an edge, one's right equal
        // to the other's left, do not collide.
        return getLeft() < other.getRight() && other.getLeft() < getRight()
                && getTop() < other.getBottom() && other.getTop() < getBottom();
    }
}
