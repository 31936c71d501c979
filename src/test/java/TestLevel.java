import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a small level in the N.lvl format that Game reads (see block_level in
 * data/make_data.py) and starts it the way a loaded game does: Game(input, false), then
 * loadState with a state naming the level. Map: '.' sky, '#' ground, '=' one-way plank. Sprites
 * are the shipped ones, by name. Places stand on the bottom centre of their tile; the first
 * place is the player's.
 */
final class TestLevel {
    private final String[] rows;
    private final List<String> sprites = new ArrayList<>();
    private final List<byte[]> templates = new ArrayList<>();
    private final List<int[]> places = new ArrayList<>();
    private final List<byte[][]> events = new ArrayList<>();
    private final List<int[]> eventActors = new ArrayList<>();
    /**
     * Each start writes a new file number from 90 on. The number is also written as one byte in
     * the state, so it must stay below 256.
     */
    private static int next = 90;

    TestLevel(String... rows) {
        this.rows = rows;
    }

    /** A sprite's index in the level's list, for data that names one. */
    int sprite(String name) {
        // Each name is stored once; asking again returns its first index.
        if (!sprites.contains(name)) {
            sprites.add(name);
        }
        return sprites.indexOf(name);
    }

    /** Template index; data are bytes. */
    int template(int kind, String sprite, int group, int range, int... data) {
        // 5 header bytes come before the data: kind, sprite, group, range and count. Each value is
        // cast to a byte, so range -1 becomes 0xFF and 200 becomes -56.
        byte[] t = new byte[5 + data.length];
        t[0] = (byte) kind;
        t[1] = (byte) sprite(sprite);
        t[2] = (byte) group;
        t[3] = (byte) range;
        t[4] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            t[5 + i] = (byte) data[i];
        }
        templates.add(t);
        return templates.size() - 1;
    }

    /** Index into the placed actors; anchor 33 stands it on the bottom of its tile. */
    int place(int template, int col, int row, int active) {
        // x is the tile's centre and y its bottom: col 3, row 11 gives 56, 192.
        places.add(new int[] {template, col * 16 + 8, (row + 1) * 16, 33, 0, active});
        return places.size() - 1;
    }

    int place(int template, int col, int row) {
        return place(template, col, row, 0);
    }

    /** An event of commands, each acting on the placed actor of the same index (-1 none). */
    int event(int[] actors, byte[]... commands) {
        // actors needs an entry for each command, because start reads actors[c] for command c.
        events.add(commands);
        eventActors.add(actors);
        return events.size() - 1;
    }

    Game start(Input input) throws Exception {
        int number = next++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeShort(52);
        out.writeByte(1);
        out.writeUTF("tiles");
        out.write(new byte[] {16, 16, 1, 0, 5, 1, 0, 0, 0, 10, 0, 0, 0, 10, 0, 0, 0, 13, 0, 0, 0, 1, 0, 0, 0});
        out.writeShort(rows[0].length());
        out.writeShort(rows.length);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                // '.' is 0, '?' 1, '#' 2 and '=' 3. Any other character gives -1, written as 0xFF.
                out.writeByte(".?#=".indexOf(c));
            }
        }
        // The sprite count is one byte, so 256 names would be written as 0.
        out.writeByte(sprites.size());
        for (String s : sprites) {
            out.writeUTF(s);
        }
        out.writeByte(1);
        out.writeShort(120);
        out.writeShort(120);
        out.writeShort(templates.size());
        for (byte[] t : templates) {
            out.write(t);
        }
        out.writeShort(places.size());
        for (int[] p : places) {
            out.writeShort(p[0]);
            out.writeShort(p[1]);
            out.writeShort(p[2]);
            out.writeByte(p[3]);
            out.writeByte(p[4]);
            out.writeByte(p[5]);
        }
        out.writeShort(events.size());
        for (int e = 0; e < events.size(); e++) {
            // Commands per event and bytes per command are one byte each.
            out.writeByte(events.get(e).length);
            for (int c = 0; c < events.get(e).length; c++) {
                out.writeShort(eventActors.get(e)[c]);
                out.writeByte(events.get(e)[c].length);
                out.write(events.get(e)[c]);
            }
        }
        // The folder of the compiled tests, where TestLevel.class sits.
        File file = new File(TestLevel.class.getResource("/TestLevel.class").toURI()).getParentFile();
        try (FileOutputStream f = new FileOutputStream(new File(file, number + ".lvl"))) {
            f.write(bytes.toByteArray());
        }
        // A saved game at this level: the player (the hero's box is 22 high) where it is placed,
        // 40 health, no money, the first sword, no placed actor states
        int[] player = places.get(0);
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(state);
        s.writeByte(number);
        s.writeShort(player[1]);
        // The hero's box is 22 high, so 11 up from the feet is its middle: 192 - 11 = 181.
        s.writeShort(player[2] - 11);
        s.writeShort(40);
        s.writeInt(0);
        // -1 marks an empty slot, as it does in equipped.
        s.write(new byte[] {0, -1, -1, -1});
        s.writeShort(0);
        Game game = new Game(input, false);
        game.loadState(state.toByteArray());
        // Play (runs events), no keys down
        Input.clearKeys();
        Input.state = 100;
        return game;
    }

    /** The money, as the slot summary gives it. */
    static int money(Game game) throws Exception {
        // Four bytes from offset 3 of saveState, read as a big-endian int.
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(game.saveState(), 3, 4)).readInt();
    }

    /** Runs the world for ms milliseconds in frames of 40 ms. */
    static void run(Game game, int ms) {
        // An ms that is not a multiple of 40 is rounded up: 50 runs two frames, 80 ms.
        for (int t = 0; t < ms; t += 40) {
            game.update(40);
        }
    }
}
