import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game session and its world: the level's tile map and placed actors, the entities and their
 * collisions, the events, items and money, and the screen in play. Input creates it for a new or
 * loaded game and calls update and paint each frame while playing (state 100).
 */
public final class Game implements MenuListener {
    public static GameActor weapon;
    // Milliseconds of play
    public static int time;
    public static int blockTile;
    public static int emptyTile;
    public static final int[] coinValues = { 1, 5, 10 };
    // Common effect sprites by index; GameActor reads 1-6, 8 and 10
    private static final String[] spriteNames = { null, "dust", "smoke", "spark", "weapon", "flash", "debris", null, "sparkle", null, "mark" };
    // Items by type (0 sword, 1 gun, 2 armour, 3 boots): name string, level and gun flash, money
    // value (also the shop price) and the figure getStat gives, with the figure of no item last
    public final int[][] itemNames = { { 55, 56, 57 }, { 58, 59, 60 }, { 61, 62, 63 }, { 64, 65, 66 } };
    public final byte[][][] itemData = { { { 1, 0 }, { 2, 0 }, { 3, 0 } }, { { 1, 0 }, { 2, 1 }, { 3, 2 } }, { { 1, 0 }, { 2, 0 }, { 3, 0 } }, { { 1, 0 }, { 2, 0 }, { 3, 0 } } };
    public final byte[][] itemLevels = { { 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3 } };
    public final int[][] itemValues = { { 50, 150, 400 }, { 100, 250, 500 }, { 80, 200, 450 }, { 120, 300, 600 } };
    private static final int[][] itemStats = { { 10, 20, 35, 5 }, { 15, 25, 40, 0 }, { 60, 80, 100, 40 }, { 1, 2, 3, 0 } };
    private static final int[] shotColours = { 0xffff80, 0xffffff, 0xffc040, 0x80ffff, 0xff8080 };

    private final Input input;
    public String label;
    private int labelIndex;
    private int level;
    private int music = -1;
    private int money;
    /**
     * -1 is no item, and only slot 0 is used; item 0 of type 0 starts equipped.
     */
    public byte[][] equipped = { { 0 }, { -1 }, { -1 }, { -1 } };

    // The tile map
    public int tileWidth;
    public int tileHeight;
    public byte[] tiles;
    public int mapWidth;
    private int mapHeight;
    private byte[] tileFlags;
    private byte[][] tileValues;
    private Sprite[] tileFrames;

    // Art
    public AnimatedSprite[] sprites = new AnimatedSprite[spriteNames.length];
    public AnimatedSprite[] extraSprites;
    public AnimatedSprite[] coinSprites = new AnimatedSprite[coinValues.length];
    public Sprite[] icons;
    public AnimatedSprite valueSprites;

    // Entities, one Vector per group; group 3 are the enemies
    public Vector[] layers = new Vector[8];
    public Vector blockers = new Vector();
    public Vector pendingActors = new Vector();
    public GameActor player;
    public GameActor target;

    // Actor templates and placed actors, with the state each placed actor keeps
    private byte[] templateKinds;
    private byte[] templateSprites;
    private byte[] templateGroups;
    private byte[] templateRanges;
    private byte[][] templateData;
    private short[] placedTemplates;
    private byte[] placedActive;
    private byte[] anchors;
    private GameActor[] live;
    public int[] actorIndex;
    public byte[] actorStates;
    public short[] savedX;
    public short[] savedY;
    public byte[] toggleStates;
    public boolean[] switchStates;
    public int[] rangeX;
    public int[] rangeY;
    public int focusX;
    public int focusY;

    // The view
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    public int screenWidth;
    public int screenHeight;

    // Play state
    public String message;
    public int messageTime;
    public int state;
    public boolean cutscene;
    public boolean inputEnabled = true;
    public int fadeTime;
    private int fadeDirection;
    public int effectType;
    public int effectVariant;
    private int effectTime;
    private int shakeTime;
    private int shakeX;
    private int shakeY;
    private Menu textMenu;
    private boolean showingMessage;
    private Menu shopMenu;
    private int shopType;
    private boolean nextLevel;

    // Events: lists of commands, and the ones running as {event, step}
    private Command[][] events;
    private Vector scripts = new Vector();

    public Game(Input input, boolean newGame) {
        this.input = input;
        // Entities reach the world through this static, so only the newest Game is live.
        Entity.world = this;
        time = 0;
        screenWidth = viewWidth = GameScreen.screenWidth;
        screenHeight = viewHeight = GameScreen.screenHeight;
        for (int i = 0; i < sprites.length; i++) {
            if (spriteNames[i] != null) {
                sprites[i] = new AnimatedSprite(spriteNames[i]);
            }
        }
        for (int i = 0; i < coinSprites.length; i++) {
            coinSprites[i] = new AnimatedSprite("coin" + i);
        }
        icons = Input.loadSpriteSheet("icons");
        valueSprites = new AnimatedSprite("items");
        Input.setProgress(50, 10240);
        // Sounds 5 to 9: swing, shot, hit, pickup and defeat
        for (int i = 5; i <= 9; i++) {
            GameScreen.runCommandWithArg(5, i);
        }
        // A game to be loaded waits for loadState
        if (newGame) {
            loadLevel(1);
            startLevel();
        }
    }

    /**
     * Reads level n ("n.lvl"): header, tiles, art, ranges, actor templates, placed actors and
     * events. Returns false when there is no such level.
     */
    private boolean loadLevel(int n) {
        byte[] data = Input.readResource(n + ".lvl", true);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            level = n;
            labelIndex = in.readShort();
            label = Input.getText(labelIndex);
            // Applied only after the whole level has been read, so a level that fails to parse
            // leaves the music as it was.
            int newMusic = in.readByte();
            tileFrames = Input.loadSpriteSheet(in.readUTF());
            tileWidth = in.readUnsignedByte();
            tileHeight = in.readUnsignedByte();
            blockTile = in.readUnsignedByte();
            emptyTile = in.readUnsignedByte();
            int count = in.readUnsignedByte();
            tileFlags = new byte[count];
            // Three values per tile type, read by getTileValue; index 2 is the slope.
            tileValues = new byte[count][3];
            for (int i = 0; i < count; i++) {
                tileFlags[i] = in.readByte();
                in.readFully(tileValues[i]);
            }
            mapWidth = in.readShort();
            mapHeight = in.readShort();
            // Row-major, one byte per tile, read back unsigned by getTile.
            tiles = new byte[mapWidth * mapHeight];
            in.readFully(tiles);
            Input.setProgress(70, 10240);
            extraSprites = new AnimatedSprite[in.readUnsignedByte()];
            for (int i = 0; i < extraSprites.length; i++) {
                extraSprites[i] = new AnimatedSprite(in.readUTF());
            }
            count = in.readUnsignedByte();
            rangeX = new int[count];
            rangeY = new int[count];
            for (int i = 0; i < count; i++) {
                rangeX[i] = in.readShort();
                rangeY[i] = in.readShort();
            }
            count = in.readShort();
            templateKinds = new byte[count];
            templateSprites = new byte[count];
            templateGroups = new byte[count];
            templateRanges = new byte[count];
            templateData = new byte[count][];
            for (int i = 0; i < count; i++) {
                templateKinds[i] = in.readByte();
                templateSprites[i] = in.readByte();
                templateGroups[i] = in.readByte();
                templateRanges[i] = in.readByte();
                in.readFully(templateData[i] = new byte[in.readUnsignedByte()]);
            }
            count = in.readShort();
            placedTemplates = new short[count];
            placedActive = new byte[count];
            anchors = new byte[count];
            live = new GameActor[count];
            actorIndex = new int[count];
            actorStates = new byte[count];
            savedX = new short[count];
            savedY = new short[count];
            toggleStates = new byte[count];
            switchStates = new boolean[count];
            for (int i = 0; i < count; i++) {
                placedTemplates[i] = in.readShort();
                savedX[i] = in.readShort();
                savedY[i] = in.readShort();
                anchors[i] = in.readByte();
                // The placement (0 home, 1 far end) is what toggleStates flips
                toggleStates[i] = in.readByte();
                placedActive[i] = in.readByte();
                actorIndex[i] = i;
            }
            // An event's command count is an unsigned byte, so it is at most 255.
            events = new Command[in.readShort()][];
            for (int i = 0; i < events.length; i++) {
                events[i] = new Command[in.readUnsignedByte()];
                for (int j = 0; j < events[i].length; j++) {
                    int actor = in.readShort();
                    byte[] command = new byte[in.readUnsignedByte()];
                    in.readFully(command);
                    events[i][j] = new Command(command, actor);
                }
            }
            if (newMusic != music) {
                if (music != -1) {
                    GameScreen.runCommandWithArg(4, music);
                }
                music = newMusic;
                GameScreen.runCommandWithArg(5, music);
            }
        } catch (Exception ex) {
            return false;
        }
        // Reset only after a successful read: entity lists, blockers, pending actors and running
        // events start empty.
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Vector();
        }
        blockers.removeAllElements();
        pendingActors.removeAllElements();
        scripts.removeAllElements();
        target = null;
        textMenu = null;
        return true;
    }

    /**
     * Creates the player from the level's kind-0 actor, then every actor that is never parked,
     * and starts the music with the view fading in.
     */
    private void startLevel() {
        // Every kind-0 slot is made a player; with several, the last one stays player.
        for (int i = 0; i < placedTemplates.length; i++) {
            if (templateKinds[placedTemplates[i]] == 0) {
                player = createPlaced(i, false);
                // The player is not one of the actors that are parked and brought back
                player.linkedIndex = -1;
                // A slot in state 2 is never brought back by range and is saved as 2.
                actorStates[i] = 2;
            }
        }
        for (int i = 0; i < placedTemplates.length; i++) {
            // Slots with a negative range are created now; the others wait until the focus comes
            // within range.
            if (actorStates[i] == 0 && templateRanges[placedTemplates[i]] < 0) {
                createPlaced(i, false);
            }
        }
        state = 0;
        cutscene = false;
        inputEnabled = true;
        // With fadeTime 1200 and direction -1, the level starts dark and fades in.
        fadeTime = 1200;
        fadeDirection = -1;
        fade(0, true);
        GameScreen.runCommandWithArg(3, music);
    }

    /**
     * Creates placed actor i where it was saved; pending ones join the world at the end of the
     * frame. The saved place is kept as the box centre from then on.
     */
    private GameActor createPlaced(int i, boolean pending) {
        int t = placedTemplates[i];
        GameActor actor = new GameActor(extraSprites[templateSprites[t]], templateKinds[t], templateGroups[t], placedActive[i] != 0, templateData[t],
                switchStates[i], savedX[i], savedY[i], anchors[i], toggleStates[i]);
        actor.rangeIndex = templateRanges[t];
        actor.linkedIndex = i;
        // From here on the saved place is the box centre with a centre anchor, which the range
        // checks and getState use.
        savedX[i] = (short) actor.sprite.getCenterX();
        savedY[i] = (short) actor.sprite.getCenterY();
        anchors[i] = Graphics.HCENTER | Graphics.VCENTER;
        live[i] = actor;
        if (pending) {
            // State 1 keeps the range check from creating the actor again before it joins at the
            // end of the frame.
            actorStates[i] = 1;
            pendingActors.addElement(actor);
        } else {
            actorStates[i] = 3;
            addEntity(actor);
        }
        return actor;
    }

    /**
     * The live actor of a placed slot; a parked one is created first.
     */
    public GameActor findActor(int linked) {
        // Created at once rather than pending, so the command acts on it this frame.
        if (actorStates[linked] == 0) {
            return createPlaced(linked, false);
        }
        return live[linked];
    }

    public GameActor spawnActor(int template, int x, int y, int anchor) {
        GameActor actor = new GameActor(extraSprites[templateSprites[template]], templateKinds[template], templateGroups[template], false,
                templateData[template], false, x, y, anchor);
        actor.rangeIndex = templateRanges[template];
        addEntity(actor);
        return actor;
    }

    public void addEntity(Entity entity) {
        // A re-added entity updates and collides again.
        entity.removed = false;
        if (!layers[entity.group].contains(entity)) {
            layers[entity.group].addElement(entity);
        }
        // Actors whose mode is not 0 are blockers.
        if (entity instanceof GameActor && ((GameActor) entity).mode != 0) {
            respawn((GameActor) entity);
        }
    }

    void removeEntity(Entity entity) {
        // Taken out of every list it might be in.
        layers[entity.group].removeElement(entity);
        blockers.removeElement(entity);
        pendingActors.removeElement(entity);
    }

    // Makes the actor a blocker (again)
    public void respawn(GameActor actor) {
        if (!blockers.contains(actor)) {
            blockers.addElement(actor);
        }
    }

    public void update(int dt) {
        if (player == null) {
            return;
        }
        if (state == 2) {
            input.leaveGame();
            return;
        }
        // A text on screen holds the world until it is read
        if (textMenu == null && message != null && !showingMessage) {
            showText(message, null);
            // Marks the open text as the message, so message is cleared when it closes and is not
            // shown twice.
            showingMessage = true;
        }
        if (textMenu != null) {
            messageTime += dt;
            textMenu.handleInput(dt);
            if (textMenu.finished) {
                textMenu = null;
                if (showingMessage) {
                    showingMessage = false;
                    message = null;
                }
                // Cleared so the key that closed the text does not also act in play.
                Input.clearKeys();
            }
            return;
        }
        if (Input.consumeKeyState(64 | 128, true)) {
            Input.pauseMenu = Menu.createList(null, new String[] { Input.strings[11], Input.strings[10], Input.strings[6], Input.strings[7], Input.strings[2] },
                    screenWidth, screenHeight, 0, true);
            Input.pauseMenu.backAllowed = true;
            Input.pauseMenu.listener = input;
            GameScreen.runCommand(1);
            Input.showMenu(Input.pauseMenu);
            return;
        }
        // Time stands still while a text or the pause menu is up.
        time += dt;
        focusX = player.sprite.getCenterX();
        focusY = player.sprite.getCenterY();
        // Parked actors whose saved place is back in range come back
        for (int i = 0; i < actorStates.length; i++) {
            int range = templateRanges[placedTemplates[i]];
            // A box around the focus: with rangeX 120, slots whose saved x is within 120 pixels of
            // the player's centre come back.
            if (actorStates[i] == 0 && range >= 0 && Math.abs(focusX - savedX[i]) <= rangeX[range] && Math.abs(focusY - savedY[i]) <= rangeY[range]) {
                createPlaced(i, true);
            }
        }
        // A snapshot: entities added during the loop wait for the next frame, and ones removed
        // earlier in this frame are skipped.
        Entity[] all = entities();
        for (int i = 0; i < all.length; i++) {
            if (!all[i].removed) {
                all[i].update(dt);
            }
        }
        // The player is hit by pickups, enemies, shots and remains; enemies by the weapon and
        // remains
        for (int g = 2; g <= 5; g++) {
            collide(player, g);
        }
        Entity[] enemies = snapshot(layers[3]);
        for (int i = 0; i < enemies.length; i++) {
            collide((GameActor) enemies[i], 1);
            collide((GameActor) enemies[i], 5);
        }
        // Pending actors join after the collision pass, so their first update comes next frame.
        for (int i = 0; i < pendingActors.size(); i++) {
            GameActor actor = (GameActor) pendingActors.elementAt(i);
            actorStates[actor.linkedIndex] = 3;
            addEntity(actor);
        }
        pendingActors.removeAllElements();
        runScripts();
        // The level change comes after the events; with no next level the game is left.
        if (nextLevel) {
            nextLevel = false;
            if (loadLevel(level + 1)) {
                startLevel();
            } else {
                input.leaveGame();
                return;
            }
        }
        // fadeTime runs from 0 to 1200: up while fading out, and down while fading in until 0 ends
        // the fade.
        if (fadeDirection > 0) {
            fadeTime = Math.min(fadeTime + dt, 1200);
        } else if (fadeDirection < 0 && (fadeTime -= dt) <= 0) {
            fadeTime = 0;
            fadeDirection = 0;
        }
        // A screen effect lasts 150 ms.
        if (effectType != 0 && (effectTime += dt) >= 150) {
            effectType = 0;
            effectTime = 0;
        }
        if (shakeTime > 0) {
            shakeTime -= dt;
        }
        // The camera follows the player by snapping every frame.
        fade(0, true);
        // A key stays pressed while it is held; one let go is dropped once a frame has seen it
        Input.pressedKeys &= Input.heldKeys;
    }

    private void collide(GameActor receiver, int group) {
        Entity[] others = snapshot(layers[group]);
        for (int i = 0; i < others.length; i++) {
            // Checked for each pair, since onHit can remove either side during the loop.
            if (!receiver.removed && !others[i].removed && receiver.sprite.collides(others[i].sprite, true)) {
                receiver.onHit(others[i]);
            }
        }
    }

    private static Entity[] snapshot(Vector vector) {
        Entity[] array = new Entity[vector.size()];
        vector.copyInto(array);
        return array;
    }

    // Every entity, in draw order: by layer, and in the order they joined within one
    private Entity[] entities() {
        Vector all = new Vector();
        for (int g = 0; g < layers.length; g++) {
            for (int i = 0; i < layers[g].size(); i++) {
                Entity entity = (Entity) layers[g].elementAt(i);
                int at = all.size();
                // Inserted behind every entity of the same or a lower layer, so equal layers keep
                // group order and then join order. E.g. layers 1, 0, 1 come out as 0, 1, 1, with
                // the two 1s in their order.
                while (at > 0 && ((Entity) all.elementAt(at - 1)).layer > entity.layer) {
                    at--;
                }
                all.insertElementAt(entity, at);
            }
        }
        return snapshot(all);
    }

    /**
     * Direction 1 fades out, -1 back in, 0 leaves the fade as it is; snapView puts the view on
     * the player at once.
     */
    public void fade(int direction, boolean snapView) {
        if (direction != 0) {
            fadeDirection = direction;
        }
        if (snapView) {
            // Clamped to the map, and a map narrower than the view gives 0. E.g. a centre of 100
            // with a 176 wide view gives 12.
            cameraX = Math.max(0, Math.min(player.sprite.getCenterX() - viewWidth / 2, mapWidth * tileWidth - viewWidth));
            cameraY = Math.max(0, Math.min(player.sprite.getCenterY() - viewHeight / 2, mapHeight * tileHeight - viewHeight));
        }
    }

    public void runEvent(int id) {
        if (id >= 0 && id < events.length) {
            // Each call starts a new script at step 0, so the same event can run more than once at
            // a time.
            scripts.addElement(new int[] { id, 0 });
        }
    }

    private void runScripts() {
        // Stops as soon as a text opens or the game leaves state 100; the remaining scripts run
        // next frame.
        for (int s = 0; s < scripts.size() && textMenu == null && Input.state == 100;) {
            int[] script = (int[]) scripts.elementAt(s);
            Command[] event = events[script[0]];
            // A command that returns false is called again next frame, and the event stays on it.
            while (script[1] < event.length && runCommand(event[script[1]])) {
                // Cleared so the command starts fresh when the event runs again.
                event[script[1]++].started = false;
            }
            if (script[1] >= event.length) {
                // s is not advanced, because the next script has moved into this index.
                scripts.removeElementAt(s);
            } else {
                s++;
            }
        }
    }

    /**
     * Carries out a command; false while it still waits (a text until it is read, a menu until
     * it is left, a fade, a walk or a defeat).
     */
    public boolean runCommand(Command command) {
        byte[] d = command.data;
        // first is true only on the command's first call in this run of the event.
        boolean first = !command.started;
        command.started = true;
        switch (d[0]) {
            case 1:
                findActor(command.actor).triggerAction();
                break;
            case 2:
                findActor(command.actor).releaseAction();
                break;
            case 3:
                // A text, with a picture from entry d[3] of pak 1 unless it is -1
                if (first) {
                    // The text index comes from two bytes, with d[2] read unsigned: d[1] 1 and
                    // d[2] -56 give 456.
                    showText(Input.getText((d[1] << 8) | (d[2] & 0xff)), d[3] == -1 ? null : Input.loadResource(65536 + d[3]));
                }
                // Done once the text has been closed, never on the call that opened it.
                return textMenu == null && !first;
            case 4:
                if (first) {
                    openShop(d[1]);
                }
                // Done from the call after the one that opened the shop.
                return !first;
            case 5:
                if (first) {
                    (Input.startupDialog = Menu.createList(Input.getText(69), new String[] { Input.strings[30], Input.strings[31] }, screenWidth, screenHeight, 0, true)).listener = input;
                    Input.showMenu(Input.startupDialog);
                }
                return !first;
            case 6:
                // Shakes by d[1], d[2] pixels for d[4] and vibrates for d[5] steps of 50 ms
                shakeX = scale(d[1]);
                shakeY = scale(d[2]);
                // Duration d[4] in steps of 50 ms, e.g. 10 gives 500 ms.
                shakeTime = d[4] * 50;
                GameScreen.vibrate(d[5] * 50);
                break;
            case 7:
            case 8:
                // Walks the player to a column or a row
                if (first) {
                    // d[1] is read unsigned, 0 to 255. The command is done once the param is back
                    // at -1.
                    player.params[d[0] == 7 ? 12 : 13] = d[1] & 0xff;
                }
                return player.params[d[0] == 7 ? 12 : 13] == -1;
            case 9:
                nextLevel = true;
                break;
            case 10:
                // Done when the slot is in state 2 or its actor has no health; a parked actor is
                // created so it can be checked.
                return actorStates[command.actor] == 2 || findActor(command.actor).health == 0;
            case 11:
                fade(-1, false);
                break;
            case 12:
                if (first) {
                    fadeTime = 0;
                    fade(1, false);
                }
                // Waits until the view is fully faded out.
                return fadeTime >= 1200;
        }
        return true;
    }

    private void showText(String text, byte[] picture) {
        textMenu = Menu.createText(text, picture, screenWidth, screenHeight / 3, 0, 0, false, false);
        textMenu.setPosition(screenWidth / 2, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        Input.clearKeys();
    }

    private void openShop(int type) {
        int count = itemNames[type].length;
        String[] names = new String[count];
        String[] prices = new String[count];
        int[] figures = new int[count];
        int[] levels = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = Input.getText(itemNames[type][i]);
            prices[i] = String.valueOf(itemValues[type][i]);
            figures[i] = itemStats[type][i];
            levels[i] = itemLevels[type][i];
        }
        shopMenu = Menu.createValueMenu(this, type, names, prices, figures, levels, screenWidth, screenHeight);
        shopMenu.valid = true;
        shopMenu.backAllowed = true;
        shopMenu.listener = this;
        shopType = type;
        Input.showMenu(shopMenu);
    }

    // Buying in the shop: the money is taken and the item unlocked, or the shop says it is short
    public void handleMenuAction(Menu menu, int index, int action) {
        if (menu == shopMenu && action == 64) {
            String text;
            if (money >= itemValues[shopType][index]) {
                addMoney(-itemValues[shopType][index]);
                unlockItem(shopType, index);
                text = Input.formatText(39, Input.getText(itemNames[shopType][index]));
            } else {
                text = Input.getText(68);
            }
            Menu dialog = Menu.createDialog(null, null, text, screenWidth, screenHeight / 2, 0, true);
            // Closing the dialog returns to the shop.
            dialog.subMenu = menu;
            Input.showMenu(dialog);
        }
    }

    public void playSound(int n) {
        GameScreen.runCommandWithArg(3, n);
    }

    public void addMoney(int amount) {
        money += amount;
    }

    /**
     * Equipped when it is better than the equipped one.
     */
    public void unlockItem(int type, int index) {
        // Any item beats none; otherwise only a higher level replaces the equipped one, so buying
        // a weaker item keeps the better.
        if (equipped[type][0] == -1 || itemLevels[type][index] > itemLevels[type][equipped[type][0]]) {
            equipped[type][0] = (byte) index;
            if (type == 3) {
                // Boots set the player's extra jumps, kept in params[6].
                player.params[6] = getStat(3, 0);
            }
        }
    }

    /**
     * The equipped item's figure: 0 attack, 1 gun damage, 2 maximum health, 3 extra jumps.
     */
    public int getStat(int type, int slot) {
        int item = equipped[type][slot];
        // -1 (no item) reads column 3.
        return itemStats[type][item == -1 ? 3 : item];
    }

    // The second figure the info and shop menus show: a weapon's level, -1 for the other types
    public int getMaxValue(int type, int slot) {
        if (type > 1 || equipped[type][slot] == -1) {
            return -1;
        }
        return itemLevels[type][equipped[type][slot]];
    }

    public int getTile(int column, int row) {
        // Outside the map counts as solid
        if (column < 0 || row < 0 || column >= mapWidth || row >= mapHeight) {
            return blockTile;
        }
        // Masked so tile types run 0 to 255.
        return tiles[row * mapWidth + column] & 0xff;
    }

    // The tile under a pixel
    public int getTileAt(int x, int y) {
        // Checked before dividing, since integer division rounds -5 / 16 to 0, which would read
        // column 0.
        if (x < 0 || y < 0) {
            return blockTile;
        }
        return getTile(x / tileWidth, y / tileHeight);
    }

    public void setTile(int tile, int column, int row) {
        tiles[row * mapWidth + column] = (byte) tile;
    }

    /**
     * Bit 0 passable, 1 solid, 2 one-way platform, 3 ground one can stand on.
     */
    public boolean tileHasFlag(int tile, int bit) {
        return (tileFlags[tile] >> bit & 1) != 0;
    }

    // Value 2 is the slope
    public int getTileValue(int tile, int n) {
        return tileValues[tile][n];
    }

    public void paint(Graphics g) {
        if (player == null) {
            return;
        }
        int offsetX = 0;
        int offsetY = 0;
        if (shakeTime > 0) {
            // Random offsets of 0 to shakeX and 0 to shakeY pixels.
            offsetX = Input.randomBelow(shakeX + 1);
            offsetY = Input.randomBelow(shakeY + 1);
        }
        Input.fillScreen(g, 0x203048);
        // The <= takes one more row and column, so a partly shown tile at the far edge is drawn.
        for (int row = cameraY / tileHeight; row <= (cameraY + viewHeight) / tileHeight && row < mapHeight; row++) {
            for (int column = cameraX / tileWidth; column <= (cameraX + viewWidth) / tileWidth && column < mapWidth; column++) {
                int tile = getTile(column, row);
                // Tile types without a frame in the sheet are skipped too.
                if (tile != emptyTile && tile < tileFrames.length) {
                    tileFrames[tile].draw(g, toScreenX(column * tileWidth) + offsetX, toScreenY(row * tileHeight) + offsetY);
                }
            }
        }
        Entity[] all = entities();
        for (int i = 0; i < all.length; i++) {
            all[i].render(g, offsetX, offsetY);
        }
        if (effectType == 1) {
            g.setColor(shotColours[effectVariant]);
            g.drawLine(toScreenX(player.params[2]) + offsetX, toScreenY(player.params[3]) + offsetY, toScreenX(player.params[4]) + offsetX,
                    toScreenY(player.params[5]) + offsetY);
        }
        int margin = scale(2);
        // The bar is at least 4 pixels high.
        drawBar(g, player.health, getStat(2, 0), margin, margin, screenWidth / 3, Math.max(margin * 2, 4), 1);
        drawText(g, "$" + money, 0, screenWidth - margin, margin, Graphics.TOP | Graphics.RIGHT);
        if (textMenu != null) {
            textMenu.paint(g, 0, 0);
        }
        if (fadeTime > 0) {
            // Alpha over black in the top byte: fadeTime 600 gives 127, i.e. 0x7F000000.
            GameScreen.fillColorRect(g, interpolate(0, 255, Math.min(fadeTime, 1200), 1200) << 24, 0, 0, screenWidth, screenHeight);
        }
    }

    // Style 1 is the damage font
    public void drawText(Graphics g, String text, int style, int x, int y, int anchor) {
        TextRenderer.drawText(style == 1 ? 1 : 0, g, text, x, y, anchor);
    }

    // Style 0 is a boss bar, 1 the player's
    public void drawBar(Graphics g, int value, int max, int x, int y, int w, int h, int style) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        if (value > 0 && max > 0) {
            g.setColor(style == 0 ? 0xe03030 : 0x30d040);
            // The fill is clamped to max: with w 58, a value of 30 of 60 fills 28 of the 56 inner
            // pixels.
            g.fillRect(x + 1, y + 1, (w - 2) * Math.min(value, max) / max, h - 2);
        }
    }

    public void dispose() {
        if (music != -1) {
            GameScreen.runCommandWithArg(4, music);
        }
        // With no player, update and paint do nothing afterwards.
        player = null;
        weapon = null;
    }

    /**
     * The whole game: level, the player's place, health, money and items, then each placed
     * actor's state. Live actors are kept as parked, to come back where they were saved.
     */
    public byte[] getState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(level);
            out.writeShort(player.sprite.getCenterX());
            out.writeShort(player.sprite.getCenterY());
            out.writeShort(player.health);
            out.writeInt(money);
            for (int t = 0; t < equipped.length; t++) {
                out.writeByte(equipped[t][0]);
            }
            out.writeShort(actorStates.length);
            for (int i = 0; i < actorStates.length; i++) {
                // Only state 2 survives a save; every other slot is written as parked.
                out.writeByte(actorStates[i] == 2 ? 2 : 0);
                out.writeShort(savedX[i]);
                out.writeShort(savedY[i]);
                out.writeByte(anchors[i]);
                out.writeByte(toggleStates[i]);
                out.writeBoolean(switchStates[i]);
            }
        } catch (Exception ex) {
        }
        return bytes.toByteArray();
    }

    public void loadState(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            loadLevel(in.readByte());
            int x = in.readShort();
            int y = in.readShort();
            int health = in.readShort();
            money = in.readInt();
            for (int t = 0; t < equipped.length; t++) {
                equipped[t][0] = in.readByte();
            }
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                // count comes from the save, while the arrays are sized by the level.
                actorStates[i] = in.readByte();
                savedX[i] = in.readShort();
                savedY[i] = in.readShort();
                anchors[i] = in.readByte();
                toggleStates[i] = in.readByte();
                switchStates[i] = in.readBoolean();
            }
            // startLevel makes the player from its place whatever the slot's state, then moves it
            startLevel();
            // Placed by its centre, as getState wrote it.
            player.setPosition(x, y, Graphics.HCENTER | Graphics.VCENTER);
            player.health = health;
            fade(0, true);
        } catch (Exception ex) {
        }
    }

    /**
     * The slot summary: the level's number, the place's string index and the money.
     */
    public byte[] saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(level);
            out.writeShort(labelIndex);
            out.writeInt(money);
        } catch (Exception ex) {
        }
        return bytes.toByteArray();
    }

    public static int toScreenX(int x) {
        return x - Entity.world.cameraX;
    }

    public static int toScreenY(int y) {
        return y - Entity.world.cameraY;
    }

    // Scales a size meant for a 176 pixel wide screen
    public static int scale(int n) {
        // E.g. 2 on a 240 wide screen stays 2; on a 352 wide one it is 4.
        return n * GameScreen.screenWidth / 176;
    }

    // Degrees to x1024
    public static int cos(int degrees) {
        // Truncated: cos(60) gives 512 and cos(90) gives 0.
        return (int) (Math.cos(Math.toRadians(degrees)) * 1024);
    }

    public static int sin(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    /**
     * The direction from x2, y2 to x1, y1 in whole degrees, 0 to 359, with y up. CLDC has no
     * atan2, so the angle whose direction best matches is taken.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int angle = 0; angle < 360; angle++) {
            // Largest for the closest angle: dx 0 and dy 10 give 90. Longs keep dx * 1024 within
            // range.
            long dot = dx * cos(angle) + dy * sin(angle);
            if (dot > bestDot) {
                // Strict > keeps the lowest angle on a tie.
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }

    /**
     * Blends each 8-bit channel from a to b by t of total, so plain 0-255 values work too.
     */
    public static int interpolate(int a, int b, int t, int total) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = a >> shift & 0xff;
            int to = b >> shift & 0xff;
            // Each channel on its own and masked: from 0 to 255 at t 600 of 1200 gives 127.
            result |= (from + (to - from) * t / total & 0xff) << shift;
        }
        return result;
    }

    /**
     * Draws the part of a sprite that time of total has revealed; mode 0 reveals from an edge:
     * dir 0 from the left, 1 from the right, 2 from the bottom, 3 from the top.
     */
    public static void drawProgress(Graphics g, int mode, int time, int total, int dir, Sprite sprite, int x, int y, int w, int h) {
        // Directions 0 and 1 reveal the width, 2 and 3 the height; e.g. w 40 at time 300 of 1200
        // shows 10.
        int shownW = dir < 2 ? w * time / total : w;
        int shownH = dir < 2 ? h : h * time / total;
        // Saved and restored, so the caller's clip is unchanged.
        Input.saveClip(g);
        // Revealing from the right or the bottom puts the clip against the far edge.
        g.clipRect(dir == 1 ? x + w - shownW : x, dir == 2 ? y + h - shownH : y, shownW, shownH);
        sprite.draw(g, x, y);
        Input.restoreClip(g);
    }
}
