#!/usr/bin/env python3
"""Makes every data file in src/main/resources/ from the readable text files in data/.

Run from anywhere:  python3 data/make_data.py
Standard library only. The output is deterministic: running it again gives identical files
(a file whose bytes did not change is not rewritten). It prints one line, the file count.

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

  sprite NAME W H #RRGGBB [N] [border] [outline] [flat]
      N frames of W x H (default 1) side by side in NAME.png, plus NAME.sprite, plus NAME.ani
      when a box/attach/anim/anims line is given. Frame k is filled with the colour, made a
      little lighter for each k (k % 4) unless 'flat'. 'border' darkens the outer pixels of
      what is drawn; 'outline' adds a dark 1 px ring around it (in the clear pixels next to it).
    frame K[-K2] TOKENS...   how to draw frame K (or K..K2) instead of a full box: tokens are
                             drawn in order on a clear frame; a colour token sets the colour
                             for the tokens after it (start: the frame's shaded colour);
                             shapes: box left right up down tick cross (arrows: 1 px inset);
                             x,y,w,h = a rectangle; border / outline = as above, applied to
                             what this line has drawn so far
    entries F[:T] ...        the .sprite entries (frame index, Sprite transform); default one
                             per frame with transform 0. Needs at least N entries (the game
                             makes its frame array entry-count long).
    box X Y W H              collision box relative to the frame's top-left (default whole frame)
    attach X Y [X Y ...]     attach points (0 = left-facing hand, 1 = right-facing)
    anim F:MS F:MS ... [box=X,Y,W,H]
                             one animation (F indexes the entries); one line per animation;
                             box= gives the animation a collision box of its own
    anims N MS               N animations, each showing every entry in order at MS ms
                             (anim and anims lines are numbered in the order written)

  png TARGET W H #RRGGBB [N] [border] [outline] [flat]
      An image drawn like a sprite (same frame lines), written as TARGET: a file name in
      resources (brand0.png) or 'P.pak:K' (entry K of pak P).

  pak P COUNT
      Declares P.pak with entries 0..COUNT-1. Entries no block targets ('P.pak:K') are tiny
      1x1 PNGs. Body lines 'name K NAME' set the name whose Java String.hashCode is entry K's id
      (default name "entryK").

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
import sys
import zlib

DATA_DIR = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(DATA_DIR)
RES_DIR = os.path.join(ROOT, 'src', 'main', 'resources')

# Files in data/ that are not block files.
LANG_LIST = 'multi.txt'
MIN_STRINGS = 233

# Header size every .res / .sprite / .ani starts with (Input.openResourceStream skips 4 bytes).
HEADER = b'\0\0\0\0'


class DataError(Exception):
    pass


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
        if not -128 <= v <= 255:
            raise DataError('byte out of range: %d' % v)
        self.buf += struct.pack('>B', v & 0xFF)
        return self

    def short(self, v):
        if not -32768 <= v <= 65535:
            raise DataError('short out of range: %d' % v)
        self.buf += struct.pack('>H', v & 0xFFFF)
        return self

    def int(self, v):
        self.buf += struct.pack('>I', v & 0xFFFFFFFF)
        return self

    def utf(self, text):
        data = java_utf(text)
        if len(data) > 65535:
            raise DataError('string too long for writeUTF: %r...' % text[:20])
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
        self.paks = {}        # pak number -> (count, {entry: name})

    def put(self, name, data):
        if name in self.files:
            raise DataError('%s is made twice' % name)
        self.files[name] = bytes(data)

    def finish(self):
        """Builds the paks; returns {file name: bytes} of the files to write."""
        result = {}
        for name, data in self.files.items():
            if not PAK_TARGET.match(name):
                result[name] = data
        for pak, (count, names) in sorted(self.paks.items()):
            entries = []
            for k in range(count):
                data = self.files.get('%d.pak:%d' % (pak, k))
                entries.append((names.get(k, 'entry%d' % k), data if data is not None else tiny_png()))
            out = DataOut().short(count)
            for name, data in entries:
                out.int(java_hash(name)).int(0).int(len(data))
            for name, data in entries:
                out.raw(data)
            result['%d.pak' % pak] = out.bytes()
        for name in self.files:
            m = PAK_TARGET.match(name)
            if m and (int(m.group(1)) not in self.paks or int(m.group(2)) >= self.paks[int(m.group(1))][0]):
                raise DataError('%s: no such pak entry (declare it with "pak %s COUNT")' % (name, m.group(1)))
        return result


# ---------------------------------------------------------------------------------------------
# Strings
# ---------------------------------------------------------------------------------------------

def read_lang(path):
    """index<TAB>text lines -> list of strings. In text, \\n is a newline and \\t a tab;
    everything else (e.g. the page break \\p) is kept as written."""
    entries = {}
    with open(path, encoding='utf-8') as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip('\r\n')
            if not line.strip() or line.lstrip().startswith('#'):
                continue
            if '\t' not in line:
                raise DataError('%s:%d: expected index<TAB>text' % (path, number))
            index, text = line.split('\t', 1)
            try:
                index = int(index.strip())
            except ValueError:
                raise DataError('%s:%d: bad index %r' % (path, number, index))
            if index in entries:
                raise DataError('%s:%d: index %d given twice' % (path, number, index))
            entries[index] = text.replace('\\n', '\n').replace('\\t', '\t')
    count = max(max(entries) + 1 if entries else 0, MIN_STRINGS)
    missing = [i for i in range(count) if i not in entries]
    if missing:
        raise DataError('%s: missing indices %s' % (path, ', '.join(map(str, missing[:20]))))
    if any(i < 0 for i in entries):
        raise DataError('%s: negative index' % path)
    return [entries[i] for i in range(count)]


def make_strings(out):
    languages = []
    with open(os.path.join(DATA_DIR, LANG_LIST), encoding='utf-8') as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip('\r\n')
            if not line.strip() or line.lstrip().startswith('#'):
                continue
            parts = line.split('\t')
            if len(parts) != 2:
                raise DataError('%s:%d: expected name<TAB>file' % (LANG_LIST, number))
            languages.append((parts[0].strip(), parts[1].strip()))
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


def lighten(colour, amount):
    return tuple(c + (255 - c) * amount // 100 for c in colour)


def darken(colour, amount):
    return tuple(c * (100 - amount) // 100 for c in colour)


class Frame:
    """One W x H cell; mask[y][x] is a colour or None (transparent)."""

    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = [[None] * w for _ in range(h)]

    def set(self, x, y, colour):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = colour

    def rect(self, x, y, w, h, colour):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.set(xx, yy, colour)

    def line(self, x0, y0, x1, y1, colour, thick=2):
        steps = max(abs(x1 - x0), abs(y1 - y0), 1)
        for i in range(steps + 1):
            x = x0 + (x1 - x0) * i / steps
            y = y0 + (y1 - y0) * i / steps
            self.rect(int(round(x)), int(round(y)), thick, thick, colour)

    def shape(self, name, colour):
        w, h = self.w, self.h
        if name == 'box':
            self.rect(0, 0, w, h, colour)
        elif name in ('left', 'right', 'up', 'down'):
            # Triangle with a 1 px inset, its tip at the named side; a pixel is drawn when its
            # centre lies within half a pixel of the triangle.
            across = name in ('left', 'right')
            length, span = (w - 2, h - 2) if across else (h - 2, w - 2)
            if length < 1 or span < 1:
                raise DataError('frame too small for an arrow')
            for y in range(h):
                for x in range(w):
                    along, side = (x, y) if across else (y, x)
                    pos = along + 0.5 - 1
                    if name in ('right', 'down'):
                        pos = length - pos
                    if not 0 <= pos <= length:
                        continue
                    half = pos * span / (2.0 * length) + 0.5
                    if abs(side + 0.5 - (1 + span / 2.0)) <= half:
                        self.set(x, y, colour)
        elif name == 'tick':
            self.line(2, h // 2 - 1, w // 3, h - 4, colour)
            self.line(w // 3, h - 4, w - 4, 1, colour)
        elif name == 'cross':
            self.line(2, 1, w - 4, h - 3, colour)
            self.line(w - 4, 1, 2, h - 3, colour)
        else:
            raise DataError('unknown shape %r' % name)

    def outline(self):
        """Darkens every drawn pixel next to a transparent pixel or the frame edge."""
        edge = []
        for y in range(self.h):
            for x in range(self.w):
                if self.px[y][x] is None:
                    continue
                for dx, dy in ((1, 0), (-1, 0), (0, 1), (0, -1)):
                    nx, ny = x + dx, y + dy
                    if not (0 <= nx < self.w and 0 <= ny < self.h) or self.px[ny][nx] is None:
                        edge.append((x, y))
                        break
        for x, y in edge:
            self.px[y][x] = darken(self.px[y][x], 45)

    def ring(self):
        """Adds a dark 1 px ring around the drawing, in the transparent pixels next to it."""
        ring = {}
        for y in range(self.h):
            for x in range(self.w):
                if self.px[y][x] is None:
                    continue
                for dx, dy in ((1, 0), (-1, 0), (0, 1), (0, -1)):
                    nx, ny = x + dx, y + dy
                    if 0 <= nx < self.w and 0 <= ny < self.h and self.px[ny][nx] is None:
                        ring.setdefault((nx, ny), darken(self.px[y][x], 70))
        for (x, y), c in sorted(ring.items()):
            self.px[y][x] = c


def frame_range(token, count, where):
    m = re.match(r'^(\d+)(?:-(\d+))?$', token)
    if not m:
        raise DataError('%s: bad frame number %r' % (where, token))
    first = int(m.group(1))
    last = int(m.group(2)) if m.group(2) else first
    if not 0 <= first <= last < count:
        raise DataError('%s: frame %s outside 0..%d' % (where, token, count - 1))
    return range(first, last + 1)


def draw_sheet(block, w, h, colour, count, flags):
    """Draws the frames of a sprite/png block; returns the PNG bytes (frames in one row)."""
    where = block.where
    frames = []
    for k in range(count):
        shade = colour if 'flat' in flags else lighten(colour, 15 * (k % 4))
        frame = Frame(w, h)
        frame.base = shade
        frame.rect(0, 0, w, h, shade)
        frame.custom = False
        frames.append(frame)
    for words in block.lines:
        if words[0] != 'frame':
            continue
        if len(words) < 3:
            raise DataError('%s: frame K TOKENS...' % where)
        for k in frame_range(words[1], count, where):
            frame = frames[k]
            if not frame.custom:
                frame.px = [[None] * w for _ in range(h)]
                frame.custom = True
            current = frame.base
            for token in words[2:]:
                c = parse_colour(token)
                if c is not None:
                    current = c
                elif token == 'border':
                    frame.outline()
                elif token == 'outline':
                    frame.ring()
                elif re.match(r'^-?\d+,-?\d+,\d+,\d+$', token):
                    x, y, rw, rh = map(int, token.split(','))
                    frame.rect(x, y, rw, rh, current)
                else:
                    frame.shape(token, current)
    for frame in frames:
        if 'border' in flags:
            frame.outline()
        if 'outline' in flags:
            frame.ring()
    rows = []
    for y in range(h):
        row = []
        for frame in frames:
            for x in range(w):
                c = frame.px[y][x]
                row.append((c[0], c[1], c[2], 255) if c is not None else (0, 0, 0, 0))
        rows.append(row)
    return png_bytes(w * count, h, rows)


# ---------------------------------------------------------------------------------------------
# Block files
# ---------------------------------------------------------------------------------------------

class Block:
    def __init__(self, path, number, words):
        self.where = '%s:%d' % (os.path.basename(path), number)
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
        for number, line in enumerate(f, 1):
            line = line.rstrip('\r\n')
            text = strip_comment(line)
            words = text.split()
            if line[:1] not in ('', ' ', '\t') and words and words[0] in BLOCKS:
                blocks.append(Block(path, number, words))
                continue
            if not blocks:
                if words:
                    raise DataError('%s:%d: expected a block header (%s)' % (path, number, ', '.join(sorted(BLOCKS))))
                continue
            blocks[-1].raw.append(line.rstrip())
            if words:
                blocks[-1].lines.append(words)
    return blocks


def parse_image_header(block, min_args):
    a = block.args
    if len(a) < min_args + 3:
        raise DataError('%s: %s NAME W H #RRGGBB [N] [border] [outline] [flat]' % (block.where, block.kind))
    try:
        w, h = int(a[1]), int(a[2])
    except ValueError:
        raise DataError('%s: bad size %s %s' % (block.where, a[1], a[2]))
    colour = parse_colour(a[3])
    if colour is None:
        raise DataError('%s: bad colour %r' % (block.where, a[3]))
    count, flags = 1, set()
    for token in a[4:]:
        if token.isdigit():
            count = int(token)
        elif token in ('border', 'outline', 'flat'):
            flags.add(token)
        else:
            raise DataError('%s: unknown option %r' % (block.where, token))
    if w < 1 or h < 1 or count < 1:
        raise DataError('%s: size and frame count must be positive' % block.where)
    return a[0], w, h, colour, count, flags


def known_lines(block, keywords):
    for words in block.lines:
        if words[0] not in keywords:
            raise DataError('%s: unknown line %r in %s block' % (block.where, ' '.join(words), block.kind))


def ints(block, words, name):
    try:
        return [int(v) for v in words]
    except ValueError:
        raise DataError('%s: %s takes numbers' % (block.where, name))


def block_png(block, out):
    known_lines(block, ('frame',))
    target, w, h, colour, count, flags = parse_image_header(block, 1)
    out.put(target, draw_sheet(block, w, h, colour, count, flags))


def block_sprite(block, out):
    known_lines(block, ('frame', 'entries', 'box', 'attach', 'anim', 'anims'))
    name, w, h, colour, count, flags = parse_image_header(block, 1)
    if w > 255 or h > 255:
        raise DataError('%s: frame size must fit a byte' % block.where)
    out.put(name + '.png', draw_sheet(block, w, h, colour, count, flags))

    entries = [(k, 0) for k in range(count)]
    box, attach, anims, has_ani = (0, 0, w, h), [], [], False
    for words in block.lines:
        key, rest = words[0], words[1:]
        if key == 'entries':
            entries = []
            for token in rest:
                parts = ints(block, token.split(':'), 'entries')
                if len(parts) > 2 or not 0 <= parts[0] < count or not 0 <= (parts + [0])[1] <= 7:
                    raise DataError('%s: bad entry %r (frame 0..%d, transform 0..7)' % (block.where, token, count - 1))
                entries.append((parts[0], parts[1] if len(parts) == 2 else 0))
        elif key == 'box':
            box = tuple(ints(block, rest, 'box'))
            if len(box) != 4:
                raise DataError('%s: box X Y W H' % block.where)
            has_ani = True
        elif key == 'attach':
            values = ints(block, rest, 'attach')
            if not values or len(values) % 2:
                raise DataError('%s: attach X Y [X Y ...]' % block.where)
            attach = [(values[i], values[i + 1]) for i in range(0, len(values), 2)]
            has_ani = True
        elif key == 'anim':
            steps = []
            anim_box = None
            for token in rest:
                if token.startswith('box='):
                    anim_box = ints(block, token[4:].split(','), 'anim box')
                    continue
                parts = ints(block, token.split(':'), 'anim')
                if len(parts) != 2:
                    raise DataError('%s: anim steps are FRAME:MS' % block.where)
                steps.append(tuple(parts))
            anims.append(('steps', (steps, anim_box)))
            has_ani = True
        elif key == 'anims':
            values = ints(block, rest, 'anims')
            if len(values) != 2:
                raise DataError('%s: anims N MS' % block.where)
            anims += [('all', ([(e, values[1]) for e in range(len(entries))], None))] * values[0]
            has_ani = True
    if len(entries) < count:
        raise DataError('%s: %d entries for %d frames (need at least one entry per frame)' % (block.where, len(entries), count))
    if len(entries) > 255:
        raise DataError('%s: more than 255 entries' % block.where)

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
            if not steps:
                raise DataError('%s: an animation needs at least one step' % block.where)
            ani.byte(len(steps))
            for frame, ms in steps:
                if not 0 <= frame < len(entries):
                    raise DataError('%s: animation frame %d outside 0..%d' % (block.where, frame, len(entries) - 1))
                if not 0 < ms <= 32767:
                    raise DataError('%s: duration %d outside 1..32767' % (block.where, ms))
                ani.byte(frame).short(ms)
            ani.byte(0 if anim_box is None else 1)
            for v in anim_box or ():
                ani.short(v)
        out.put(name + '.ani', ani.bytes())


def block_pak(block, out):
    known_lines(block, ('name',))
    values = ints(block, block.args, 'pak')
    if len(values) != 2 or values[0] < 1 or not 0 < values[1] <= 32767:
        raise DataError('%s: pak P COUNT' % block.where)
    pak, count = values
    if pak in out.paks:
        raise DataError('%s: pak %d declared twice' % (block.where, pak))
    names = {}
    for words in block.lines:
        if len(words) != 3 or not words[1].isdigit() or not int(words[1]) < count:
            raise DataError('%s: name K NAME (K in 0..%d)' % (block.where, count - 1))
        names[int(words[1])] = words[2]
    out.paks[pak] = (count, names)


def res_number(block):
    values = ints(block, block.args, block.kind)
    if len(values) != 2 or values[0] < 0 or values[1] <= 0:
        raise DataError('%s: %s N MS' % (block.where, block.kind))
    if block.lines:
        raise DataError('%s: %s takes no body lines' % (block.where, block.kind))
    return values


def vlq(n):
    """MIDI variable-length quantity."""
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def block_midi(block, out):
    number, ms = res_number(block)
    division = 96                                   # ticks per quarter note
    tempo = 500000                                  # microseconds per quarter (120 bpm)
    ticks = ms * 1000 * division // tempo
    track = (b'\x00\xff\x51\x03' + struct.pack('>I', tempo)[1:]     # set tempo
             + vlq(ticks) + b'\xff\x2f\x00')                        # end of track
    smf = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, division)
           + b'MTrk' + struct.pack('>I', len(track)) + track)
    out.put('%d.res' % number, HEADER + smf)


def block_wav(block, out):
    number, ms = res_number(block)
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
    number, label, music = ints(block, block.args, 'level')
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
            if token[1:] not in names[token[0]]:
                raise DataError('%s: unknown %s' % (block.where, token))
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
        elif key != 'sprites':
            raise DataError('%s: unknown level line %r' % (block.where, key))
    if any(len(r) != len(rows[0]) for r in rows):
        raise DataError('%s: map rows differ in length' % block.where)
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
    blocks = [b for path in block_files() for b in read_blocks(path)]
    # Paks first, so entries can be checked against their declaration in any order.
    for block in sorted(blocks, key=lambda b: b.kind != 'pak'):
        BLOCKS[block.kind](block, out)
    files = out.finish()
    os.makedirs(RES_DIR, exist_ok=True)
    for name, data in sorted(files.items()):
        path = os.path.join(RES_DIR, name)
        try:
            with open(path, 'rb') as f:
                if f.read() == data:
                    continue
        except OSError:
            pass
        with open(path, 'wb') as f:
            f.write(data)
    print('%d data files' % len(files))


if __name__ == '__main__':
    try:
        main()
    except DataError as e:
        sys.exit('make_data: %s' % e)
