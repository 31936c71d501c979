#!/usr/bin/env python3
"""Makes every data file in src/main/resources/ from the readable text files in data/.

Run from anywhere:  python3 data/make_data.py
Standard library only. The output is deterministic: running it again gives identical files.
It prints one line, the file count.

Sources (all in data/):
  lang.txt   strings, one per line: index<TAB>text            -> lang.dat
  multi.txt  languages, one per line: display name<TAB>file   -> multi.dat (+ each file from
             data/<file stem>.txt, e.g. lang.dat from lang.txt)
  *.txt      every other .txt file is a block file (sprites.txt, images.txt, pak1.txt,
             sounds.txt, ...): see "Block files" below.

Block files
  A block starts with a header line at column 0 whose first word is a block keyword (the keys
  of BLOCKS below); every following line up to the next header belongs to the block (indent
  the body lines). Blank lines are ignored. A line whose first non-blank character is '#'
  followed by a blank (or nothing) is a comment, and so is the rest of a line after " # ".
  Colours are #RRGGBB or 0xRRGGBB.

  sprite NAME W H #RRGGBB [N]
      N frames of W x H (default 1) side by side in NAME.png, plus NAME.sprite, plus NAME.ani
      when a box/attach/anim/anims line is given. Each frame is a box of the colour.
    frame K[-K2] TOKENS...   draws frame K (or K..K2) instead as boxes on a clear frame: a
                             colour token sets the colour of the boxes after it (start: the
                             block's colour); 'box' fills the frame, x,y,w,h a rectangle
    entries F[:T] ...        the .sprite entries (frame index, Sprite transform); default one
                             per frame with transform 0. Give at least N entries (the game
                             makes its frame array entry-count long).
    box X Y W H              collision box relative to the frame's top-left (default whole frame)
    attach X Y [X Y ...]     attach points (0 = left-facing hand, 1 = right-facing)
    anim F:MS F:MS ... [box=X,Y,W,H]
                             one animation (F indexes the entries); one line per animation;
                             box= gives the animation a collision box of its own
    anims N MS               N animations, each showing every entry in order at MS ms
                             (anim and anims lines are numbered in the order written)

  png TARGET W H #RRGGBB [N]
      An image drawn like a sprite (same frame lines), written as TARGET: a file name in
      resources (brand0.png) or 'P.pak:K' (entry K of pak P).

  pak P COUNT
      Declares P.pak with entries 0..COUNT-1. Entries no block targets ('P.pak:K') are tiny
      1x1 PNGs. Entry K's id is the Java String.hashCode of "entryK".

  midi N MS      N.res: silent type-0 MIDI file MS milliseconds long
  wav N MS       N.res: silent PCM WAV (8 kHz, 8-bit, mono) MS milliseconds long

Adding a kind of block (e.g. levels): write 'def block_level(block, out)' that reads
block.args / block.lines (or block.raw for layout-sensitive rows), encodes with DataOut and
stores bytes with out.put(name, data); then add it to BLOCKS. A data/levels.txt is read
automatically.
"""

import os
import re
import struct
import zlib

DATA_DIR = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(DATA_DIR)
RES_DIR = os.path.join(ROOT, 'src', 'main', 'resources')

# Files in data/ that are not block files.
LANG_LIST = 'multi.txt'

# Header size every .res / .sprite / .ani starts with (Input.openResourceStream skips 4 bytes).
HEADER = b'\0\0\0\0'


# ---------------------------------------------------------------------------------------------
# Binary helpers (Java DataOutputStream style, big-endian)
# ---------------------------------------------------------------------------------------------

def java_utf(text):
    """Java's modified UTF-8 as written by DataOutputStream.writeUTF (without the length)."""
    out = bytearray()
    units = text.encode('utf-16-be')
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0x0001 <= c <= 0x007F:
            out.append(c)
        elif c <= 0x07FF:          # includes U+0000 as C0 80
            out += bytes((0xC0 | (c >> 6), 0x80 | (c & 0x3F)))
        else:                      # BMP chars and each surrogate half: three bytes
            out += bytes((0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)))
    return bytes(out)


def java_hash(text):
    """Java's String.hashCode (over UTF-16 code units), as a signed 32-bit int."""
    h = 0
    units = text.encode('utf-16-be')
    for i in range(0, len(units), 2):
        h = (31 * h + ((units[i] << 8) | units[i + 1])) & 0xFFFFFFFF
    return h - (1 << 32) if h >= 1 << 31 else h


class DataOut:
    """Mirrors java.io.DataOutputStream: byte/short/int big-endian, writeUTF."""

    def __init__(self):
        self.buf = bytearray()

    def byte(self, v):
        self.buf += struct.pack('>B', v & 0xFF)
        return self

    def short(self, v):
        self.buf += struct.pack('>H', v & 0xFFFF)
        return self

    def int(self, v):
        self.buf += struct.pack('>I', v & 0xFFFFFFFF)
        return self

    def utf(self, text):
        data = java_utf(text)
        self.short(len(data))
        self.buf += data
        return self

    def raw(self, data):
        self.buf += data
        return self

    def bytes(self):
        return bytes(self.buf)


# ---------------------------------------------------------------------------------------------
# Output collection
# ---------------------------------------------------------------------------------------------

PAK_TARGET = re.compile(r'^(\d+)\.pak:(\d+)$')


class Output:
    """Collects every generated file by name; 'P.pak:K' names become pak entries."""

    def __init__(self):
        self.files = {}
        self.paks = {}        # pak number -> entry count

    def put(self, name, data):
        self.files[name] = bytes(data)

    def finish(self):
        """Builds the paks; returns {file name: bytes} of the files to write."""
        result = {}
        for name, data in self.files.items():
            if not PAK_TARGET.match(name):
                result[name] = data
        for pak, count in sorted(self.paks.items()):
            entries = []
            for k in range(count):
                data = self.files.get('%d.pak:%d' % (pak, k))
                entries.append(('entry%d' % k, data if data is not None else tiny_png()))
            out = DataOut().short(count)
            for name, data in entries:
                out.int(java_hash(name)).int(0).int(len(data))
            for name, data in entries:
                out.raw(data)
            result['%d.pak' % pak] = out.bytes()
        return result


# ---------------------------------------------------------------------------------------------
# Strings
# ---------------------------------------------------------------------------------------------

def read_lang(path):
    """index<TAB>text lines -> list of strings. In text, \\n is a newline and \\t a tab;
    everything else (e.g. the page break \\p) is kept as written."""
    entries = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\r\n')
            if not line.strip() or line.lstrip().startswith('#'):
                continue
            index, text = line.split('\t', 1)
            entries[int(index)] = text.replace('\\n', '\n').replace('\\t', '\t')
    return [entries[i] for i in range(max(entries) + 1)]


def make_strings(out):
    languages = []
    with open(os.path.join(DATA_DIR, LANG_LIST), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\r\n')
            if not line.strip() or line.lstrip().startswith('#'):
                continue
            name, file_name = line.split('\t')
            languages.append((name.strip(), file_name.strip()))
    listing = DataOut().int(len(languages))
    for name, _ in languages:
        listing.utf(name)
    for _, file_name in languages:
        listing.utf(file_name)
    out.put('multi.dat', listing.bytes())
    for _, file_name in languages:
        strings = read_lang(os.path.join(DATA_DIR, os.path.splitext(file_name)[0] + '.txt'))
        data = DataOut().int(len(strings))
        for s in strings:
            data.utf(s)
        out.put(file_name, data.bytes())


# ---------------------------------------------------------------------------------------------
# PNG images
# ---------------------------------------------------------------------------------------------

def png_bytes(width, height, pixels):
    """pixels: list of rows, each a list of (r, g, b, a). Writes an RGBA truecolour PNG."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    raw = bytearray()
    for row in pixels:
        raw.append(0)
        for r, g, b, a in row:
            raw += bytes((r, g, b, a))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9))
            + chunk(b'IEND', b''))


def tiny_png():
    return png_bytes(1, 1, [[(0, 0, 0, 0)]])


def parse_colour(token):
    m = re.match(r'^(?:#|0x)([0-9a-fA-F]{6})$', token)
    if not m:
        return None
    v = int(m.group(1), 16)
    return (v >> 16, (v >> 8) & 0xFF, v & 0xFF)


def draw_sheet(block, w, h, colour, count):
    """Draws the frames of a sprite/png block; returns the PNG bytes (frames in one row)."""
    frames = [[[colour] * w for _ in range(h)] for _ in range(count)]
    drawn = set()
    for words in block.lines:
        if words[0] != 'frame':
            continue
        first, _, last = words[1].partition('-')
        for k in range(int(first), int(last or first) + 1):
            if k not in drawn:
                frames[k] = [[None] * w for _ in range(h)]
                drawn.add(k)
            current = colour
            for token in words[2:]:
                c = parse_colour(token)
                if c is not None:
                    current = c
                    continue
                x, y, rw, rh = (0, 0, w, h) if token == 'box' else map(int, token.split(','))
                for yy in range(max(y, 0), min(y + rh, h)):
                    for xx in range(max(x, 0), min(x + rw, w)):
                        frames[k][yy][xx] = current
    rows = []
    for y in range(h):
        row = []
        for frame in frames:
            for c in frame[y]:
                row.append((c[0], c[1], c[2], 255) if c is not None else (0, 0, 0, 0))
        rows.append(row)
    return png_bytes(w * count, h, rows)


# ---------------------------------------------------------------------------------------------
# Block files
# ---------------------------------------------------------------------------------------------

class Block:
    def __init__(self, words):
        self.kind = words[0]
        self.args = words[1:]
        self.lines = []     # comment-free body lines, split into words
        self.raw = []       # body lines as written (right-stripped), blank lines included


def strip_comment(line):
    s = line.strip()
    if s == '#' or s.startswith('# ') or s.startswith('#\t'):
        return ''
    i = line.find(' # ')
    return (line[:i] if i >= 0 else line).strip()


def read_blocks(path):
    blocks = []
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\r\n')
            words = strip_comment(line).split()
            if line[:1] not in ('', ' ', '\t') and words and words[0] in BLOCKS:
                blocks.append(Block(words))
            elif blocks:
                blocks[-1].raw.append(line.rstrip())
                if words:
                    blocks[-1].lines.append(words)
    return blocks


def parse_image_header(block):
    """NAME W H #RRGGBB [N]"""
    a = block.args
    return a[0], int(a[1]), int(a[2]), parse_colour(a[3]), int(a[4]) if len(a) > 4 else 1


def block_png(block, out):
    target, w, h, colour, count = parse_image_header(block)
    out.put(target, draw_sheet(block, w, h, colour, count))


def block_sprite(block, out):
    name, w, h, colour, count = parse_image_header(block)
    out.put(name + '.png', draw_sheet(block, w, h, colour, count))

    entries = [(k, 0) for k in range(count)]
    box, attach, anims, has_ani = (0, 0, w, h), [], [], False
    for words in block.lines:
        key, rest = words[0], words[1:]
        if key == 'entries':
            entries = []
            for token in rest:
                parts = [int(v) for v in token.split(':')]
                entries.append((parts[0], parts[1] if len(parts) == 2 else 0))
        elif key == 'box':
            box = [int(v) for v in rest]
            has_ani = True
        elif key == 'attach':
            values = [int(v) for v in rest]
            attach = [(values[i], values[i + 1]) for i in range(0, len(values), 2)]
            has_ani = True
        elif key == 'anim':
            steps = []
            anim_box = None
            for token in rest:
                if token.startswith('box='):
                    anim_box = [int(v) for v in token[4:].split(',')]
                    continue
                steps.append([int(v) for v in token.split(':')])
            anims.append(('steps', (steps, anim_box)))
            has_ani = True
        elif key == 'anims':
            n, ms = [int(v) for v in rest]
            anims += [('all', ([(e, ms) for e in range(len(entries))], None))] * n
            has_ani = True

    sheet = DataOut().raw(HEADER).byte(len(entries)).byte(w).byte(h)
    for frame, transform in entries:
        sheet.byte(frame).byte(transform)
    out.put(name + '.sprite', sheet.bytes())

    if has_ani:
        if not anims:
            anims = [('all', ([(e, 100) for e in range(len(entries))], None))]
        ani = DataOut().raw(HEADER)
        for v in box:
            ani.short(v)
        ani.byte(len(attach))
        for dx, dy in attach:
            ani.short(dx).short(dy)
        ani.byte(len(anims))
        for kind, value in anims:
            steps, anim_box = value
            ani.byte(len(steps))
            for frame, ms in steps:
                ani.byte(frame).short(ms)
            ani.byte(0 if anim_box is None else 1)
            for v in anim_box or ():
                ani.short(v)
        out.put(name + '.ani', ani.bytes())


def block_pak(block, out):
    pak, count = map(int, block.args)
    out.paks[pak] = count


def vlq(n):
    """MIDI variable-length quantity."""
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def block_midi(block, out):
    number, ms = map(int, block.args)
    division = 96                                   # ticks per quarter note
    tempo = 500000                                  # microseconds per quarter (120 bpm)
    ticks = ms * 1000 * division // tempo
    track = (b'\x00\xff\x51\x03' + struct.pack('>I', tempo)[1:]     # set tempo
             + vlq(ticks) + b'\xff\x2f\x00')                        # end of track
    smf = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, division)
           + b'MTrk' + struct.pack('>I', len(track)) + track)
    out.put('%d.res' % number, HEADER + smf)


def block_wav(block, out):
    number, ms = map(int, block.args)
    rate = 8000
    samples = b'\x80' * (rate * ms // 1000)
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    wav = (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(samples)) + b'WAVE'
           + b'fmt ' + struct.pack('<I', len(fmt)) + fmt
           + b'data' + struct.pack('<I', len(samples)) + samples)
    out.put('%d.res' % number, HEADER + wav)


# Block keyword -> handler(block, out). Add new kinds of data here.

# Level files: N.lvl, read by Game.loadLevel. Tile flag bits: 1 passable, 2 solid, 4 one-way,
# 8 ground one can stand on. Map characters are tile numbers through the 'char' lines.
EVENT_OPS = {'trigger': 1, 'release': 2, 'text': 3, 'shop': 4, 'save': 5, 'shake': 6, 'walkx': 7,
             'walky': 8, 'next': 9, 'waitdefeat': 10, 'fadein': 11, 'fadeout': 12}


def block_level(block, out):
    """level N LABEL MUSIC, then: tiles SHEET W H BLOCK EMPTY / tile K FLAGS V0 V1 V2 /
    char C K / row TEXT (one per map row) / sprites NAME... / range RX RY /
    template NAME KIND SPRITE GROUP RANGE [DATA...] / place LABEL TEMPLATE COL ROW [ANCHOR
    [PLACEMENT [ACTIVE]]] / event NAME COMMAND [ARGS] [; COMMAND [ARGS]]...
    DATA tokens: a number (a byte), w:N (a big-endian short, two bytes), @place, $template,
    %sprite, !event (their indices). A place stands at the bottom centre of its tile (anchor 33)."""
    number, label, music = map(int, block.args)
    lines = [(l if l.split()[0] == 'char' else l.split(' # ')[0]).split() for l in block.raw
             if l.strip() and not l.strip().startswith('# ')]
    names = {'@': [], '$': [], '%': [], '!': []}
    for words in lines:
        key = {'place': '@', 'template': '$', 'event': '!'}.get(words[0])
        if key:
            names[key].append(words[1])
        elif words[0] == 'sprites':
            names['%'] += words[1:]

    def value(token):
        if token[0] in names:
            return names[token[0]].index(token[1:])
        return int(token)

    def data(tokens):
        result = []
        for token in tokens:
            if token.startswith('w:'):
                v = int(token[2:]) & 0xFFFF
                result += [v >> 8, v & 0xFF]
            else:
                result.append(value(token))
        return result

    chars, tiles, rows, ranges, templates, places, events = {}, [], [], [], [], [], []
    sheet = None
    for words in lines:
        key, rest = words[0], words[1:]
        if key == 'tiles':
            sheet = rest
        elif key == 'tile':
            tiles.append([int(w) for w in rest[1:]])
        elif key == 'char':
            chars[rest[0]] = int(rest[1])
        elif key == 'row':
            rows.append([chars[c] for c in rest[0]])
        elif key == 'range':
            ranges.append([int(w) for w in rest])
        elif key == 'template':
            templates.append([int(rest[1]), value(rest[2]), int(rest[3]), int(rest[4]), data(rest[5:])])
        elif key == 'place':
            col, row = int(rest[2]), int(rest[3])
            extra = [int(w) for w in rest[4:]] + [33, 0, 0][len(rest) - 4:]
            places.append([value('$' + rest[1]), col * int(sheet[1]) + int(sheet[1]) // 2, (row + 1) * int(sheet[2])] + extra)
        elif key == 'event':
            commands = []
            for part in ' '.join(rest[1:]).split(';'):
                op = part.split()
                actor = -1
                args = []
                for token in op[1:]:
                    if token.startswith('@'):
                        actor = value(token)
                    else:
                        args.append(value(token))
                if op[0] == 'text':
                    args = [args[0] >> 8, args[0] & 0xFF] + args[1:]
                commands.append((actor, [EVENT_OPS[op[0]]] + args))
            events.append(commands)
    o = DataOut().raw(HEADER).short(label).byte(music).utf(sheet[0])
    o.byte(int(sheet[1])).byte(int(sheet[2])).byte(int(sheet[3])).byte(int(sheet[4])).byte(len(tiles))
    for flags, v0, v1, v2 in tiles:
        o.byte(flags).byte(v0).byte(v1).byte(v2)
    o.short(len(rows[0])).short(len(rows))
    for r in rows:
        o.raw(bytes(r))
    o.byte(len(names['%']))
    for name in names['%']:
        o.utf(name)
    o.byte(len(ranges))
    for rx, ry in ranges:
        o.short(rx).short(ry)
    o.short(len(templates))
    for kind, sprite, group, rng, d in templates:
        o.byte(kind).byte(sprite).byte(group).byte(rng).byte(len(d))
        for b in d:
            o.byte(b)
    o.short(len(places))
    for template, x, y, anchor, placement, active in places:
        o.short(template).short(x).short(y).byte(anchor).byte(placement).byte(active)
    o.short(len(events))
    for commands in events:
        o.byte(len(commands))
        for actor, d in commands:
            o.short(actor).byte(len(d))
            for b in d:
                o.byte(b)
    out.put('%d.lvl' % number, o.bytes())


BLOCKS = {
    'level': block_level,
    'sprite': block_sprite,
    'png': block_png,
    'pak': block_pak,
    'midi': block_midi,
    'wav': block_wav,
}


def block_files():
    lang_files = {LANG_LIST}
    try:
        with open(os.path.join(DATA_DIR, LANG_LIST), encoding='utf-8') as f:
            for line in f:
                if '\t' in line and not line.lstrip().startswith('#'):
                    lang_files.add(os.path.splitext(line.split('\t')[1].strip())[0] + '.txt')
    except OSError:
        pass
    return [os.path.join(DATA_DIR, n) for n in sorted(os.listdir(DATA_DIR))
            if n.endswith('.txt') and n not in lang_files]


# ---------------------------------------------------------------------------------------------

def main():
    out = Output()
    make_strings(out)
    for path in block_files():
        for block in read_blocks(path):
            BLOCKS[block.kind](block, out)
    files = out.finish()
    os.makedirs(RES_DIR, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(RES_DIR, name), 'wb') as f:
            f.write(data)
    print('%d data files' % len(files))


if __name__ == '__main__':
    main()
