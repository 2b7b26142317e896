#!/usr/bin/env python3
"""Makes the game's data: packs /1 ... /7 and /neA.png, plain placeholders laid out as the code
reads them (field by field, see SelectionHandler's loaders). Run from the project root:

    python3 tools/packs/gen.py [output dir, default src/main/resources]

Texts are "T<id>", images and sprite modules single-colour rectangles, sounds silent clips.
readByte values that the code uses as counts, ids or divisors stay below 128, and 255 ("none")
is written 0xFF, so they read the same as signed or unsigned bytes.
"""

import os
import struct
import sys

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from pack import write_pack, text_table, silent_wav  # noqa: E402
from png import solid_png  # noqa: E402
from sprite import make_sprite  # noqa: E402


def u8(*values):
    return bytes(v & 0xFF for v in values)


def s16(*values):
    return b"".join(struct.pack(">H", v & 0xFFFF) for v in values)


def rgb(*colors):
    return b"".join(u8(c >> 16, c >> 8, c) for c in colors)


# ---- /1: texts, font metrics, option table -------------------------------------------------

CATEGORY_TEXT = 340          # our own ids for the 9 tuning categories ...
OPTION_TEXT = 350            # ... and their 4 options each (350 + 4 * row + option)
TEXT_COUNT = OPTION_TEXT + 9 * 4
# Glyph size per font 0..3; metrics: gap after a glyph, top offset, line height, space width.
FONTS = [(5, 7), (5, 8), (7, 10), (7, 10)]
PRICES = [0, 2, 5, 10]       # price / 1000 of options 1..3 (x 10000 money unlocks them)


def pack1():
    options = u8(5, 5, 5, 5)                                    # bonus rate % of stats 1..4
    for row in range(9):
        first = OPTION_TEXT + 4 * row
        options += s16(CATEGORY_TEXT + row) + u8(row, 4) + s16(first)
        for j in range(1, 4):                                   # row 0 (paint) changes no stat
            stats = 0 if row == 0 else j << 4 * ((row - 1) % 4)
            options += s16(first + j) + u8(j, PRICES[j]) + s16(stats)
    metrics = [s16(1, 1, h + 3, w) for w, h in FONTS]
    return [text_table(["T%d" % i for i in range(TEXT_COUNT)])] + metrics + [options]


# ---- /2: six stage blocks (event records, scene, one track) --------------------------------

# (segments, curve, slopes): curve and slope are signed 5-bit steps of 360/2048 of a turn.
TRACK = [(6, 0, [0]), (8, 3, [0]), (4, 0, [0]), (9, 0, [2, 4, 4, 2, 0, -2, -4, -4, -2]),
         (8, -3, [0]), (5, 0, [0])]
# hits; seconds (x 1000 on read); mode 2 counts banked streak seconds: a clean two-lap drive
# banks about 24; mode 3 times the drive with its penalty seconds: a clean one takes about 30
GOALS = {1: (3, 2, 1), 2: (12, 18, 23), 3: (31, 36, 44)}
MODES = [0, 5, 1, 2, 3, 4]   # record r of entry e plays mode MODES[(e + r) % 6]
SCENE = (u8(2, 3)                          # "/4" images: background layers A, B
         + u8(0, 0, 120, 100)              # layer y bases (+66) and scales (divisors)
         + rgb(0x4090E0, 0x308030, 0x308030, 0x308030, 0x90B0D0)  # sky, band, ground, base, fog
         + s16(5120)                       # fog start
         + u8(4, 5) + s16(100, 0, 1000)    # "/4" road textures; strip centre / fade widths
         + rgb(0x209020, 0x288028)         # ground tones, even / odd segments
         + u8(0, 0, 0) + s16(300, 0)       # road half width, speed ray colour
         + rgb(0x606060, 0x707070)
         + u8(0x37)                        # 3 lanes, mask 0b111
         + rgb(0x206020, 0x206020) + u8(0xFF)
         + rgb(0x505050, 0x404040, 0x585858, 0x484848, 0x303030)  # tunnel walls / fills / top
         + s16(256, 200, 800)              # tunnel inset, rise, height
         + rgb(0xA0A0A0, 0x909090)         # wall tones
         + s16(100) + u8(64, 64, 64)       # barrier offset and shades
         + u8(0)                           # barriers
         + s16(1) + u8(12, 0, 0xFF, 0xFF) + s16(0, 0)   # row 0: sprite 12 frame 0, no link
         + s16(0) + s16(0)                 # shapes, side types
         + s16(2) + u8(0) + s16(500) + u8(0) + s16(-500)  # decor: row 0 right / left of road
         + u8(0))


def track():
    packed = []
    for count, curve, slopes in TRACK:
        for i in range(count):
            packed.append((curve & 31) << 11 | (slopes[i % len(slopes)] & 31) << 6)
    scenery = [0x1000 | (i // 4) % 2 if i % 4 == 0 else 0 for i in range(len(packed))]
    return s16(len(packed), *packed) + s16(*scenery) + bytes(len(packed))


def stage_block(entry):
    length = sum(count for count, _, _ in TRACK)
    block = u8(5)
    for r in range(5):
        mode = MODES[(entry + r) % 6]
        block += (u8(mode) + s16(*GOALS.get(mode, (0, 0, 0)))
                  + u8(0, 2, 0) + s16(r + 1) + u8(0, 0)   # track 0, 2 laps, no requirement
                  + u8(1 << 5 | 20) * 32                  # preview outline: a flat circle
                  + u8(1) + s16(0) + u8(0) + s16(0)       # one weather point, level 0
                  + s16(length) + bytes(2 * length))      # scenery per segment: 0 = the track's
    return block + SCENE + track()


def pack2():
    return [stage_block(e) for e in range(6)]


# ---- sprites ("/4" 27-34, "/5" 0-50) --------------------------------------------------------

GREY = 0xFF808080
ANCHORS = {"c": (-0.5, -0.5), "b": (-0.5, -1), "tc": (-0.5, 0), "t": (0, 0), "bl": (0, -1)}


def sprite(w, h, anchor, color, colors=None, modules=1, first=0, parts=None, extra=(),
           anims=None):
    """Frames 0-39, each one w x h module (frame i: module first + i % (modules - first));
    parts overrides frames by index and may use the extra (w, h) modules, numbered on from
    modules. Anims 0-7 step through frames 3a, 3a+1, 3a+2, unless anims overrides them by index.
    Palette p is [transparent, colors[p]]."""
    fx, fy = ANCHORS[anchor]
    x, y = int(fx * w), int(fy * h)
    colors = colors or [color, GREY, color | 0x404040, color & 0xFF7F7F7F, 0xFFFFFFFF]
    frames = [[(first + i % (modules - first), x, y, 0)] for i in range(40)]
    for i, frame in (parts or {}).items():
        frames[i] = frame
    steps = [[(3 * a + k, 2) for k in range(3)] for a in range(8)]
    for a, anim in (anims or {}).items():
        steps[a] = anim
    sizes = [(w, h, 1)] * modules + [(mw, mh, 1) for mw, mh in extra]
    return make_sprite([[0, c] for c in colors], sizes, frames, steps)


def font(n):
    w, h = FONTS[n]
    colors = [0xFFFF6000, 0xFF0080FF, 0xFF808080, 0xFF00A000, 0xFFE00000]  # on light and dark
    frames = [[(0, 0, 0, 0)]] * 134                 # one glyph per charCodes entry
    modules = [(w, h, 1)]
    if n == 3:                                      # race sprite 3: icon 134, digits 135-144
        modules += [(16, 16, 1), (12, 16, 1)]
        frames += [[(1, 0, 0, 0)]] + [[(2, 0, 0, 0)]] * 10
    return make_sprite([[0, c] for c in colors], modules, frames,
                       [[(k, 2) for k in range(3)]] * 8)


CAR_PAINT = [0xFFC03030, 0xFF3050C0]
# id: (w, h, anchor, colour); others are 8 x 8 centred
SPRITES5 = {
    4: (16, 16, "b", 0xFFE0E000), 5: (40, 24, "b", 0xFF202080), 6: (16, 16, "c", 0xFFFFA000),
    7: (40, 8, "c", 0xFF000000), 8: (16, 16, "c", 0xFFFF4000), 11: (40, 24, "b", 0xFF606060),
    12: (12, 40, "b", 0xFFE0E0E0), 23: (40, 24, "b", 0xFF008080), 26: (24, 24, "c", 0xFFFFFF00),
    28: (32, 16, "t", 0xFF4080FF), 29: (60, 80, "bl", 0xFFE080A0), 30: (60, 80, "bl", 0xFF80E0A0),
    31: (60, 80, "bl", 0xFFA080E0), 32: (64, 32, "c", 0xFFFF8000), 33: (16, 16, "c", 0xFF00C0FF),
    34: (32, 24, "c", 0xFF80C040), 45: (32, 16, "c", 0xFFFF6060), 46: (16, 16, "c", 0xFFC0C0C0),
    47: (16, 16, "c", 0xFF40FF80), 48: (48, 32, "c", 0xFFC06000), 49: (24, 24, "c", 0xFF8080FF),
    50: (16, 16, "c", 0xFFFFD700),
}


def sprite5(n):
    if n < 4:
        return font(n)
    if 35 <= n <= 44:                               # cars: paints 0, 1; palette 2 = locked
        return sprite(40, 24, "b", 0, colors=CAR_PAINT + [GREY] * 3)
    if n == 9:                                      # car add-on: loaded with modules 8..21 only
        return sprite(16, 6, "b", 0xFFFFFFFF, modules=22, first=8)
    w, h, anchor, color = SPRITES5.get(n, (8, 8, "c", 0xFFFF00FF))
    if n == 23:                                     # the race keeps only modules 3, 4 cached
        return sprite(w, h, anchor, color, modules=5)
    if n == 33:                                     # frame 7: stage map, part k = stage k
        # Frame 1: the dialog title bar at (120, 0), over the 34 rows above the dialog body.
        # Frame 11: the screen background, drawn at (120, 0) and y-flipped at (120, 320): the top
        # half, 240 x 160, in four 240 x 40 modules (a module must fit the 15000-pixel buffer).
        # Anim 0, the experience bar's sparkle, keeps to the small frame 0.
        return sprite(w, h, anchor, color, extra=[(240, 40), (240, 34)], anims={0: [(0, 2)]},
                      parts={1: [(2, -120, 0, 0)],
                             7: [(0, -100 + 40 * k, -8 + 8 * (k % 2), 0) for k in range(6)],
                             11: [(1, -120, 40 * k, 0) for k in range(4)]})
    return sprite(w, h, anchor, color)


SPRITES4 = {27: (120, 80, "c", 0xFF2060C0), 28: (64, 24, "tc", 0xFFFFC000)}


def pack4():
    images = {1: solid_png(96, 48, 0xFFFF8000),            # logo
              2: solid_png(240, 70, 0xFF6080A0),           # background layer A
              3: solid_png(240, 50, 0xFF407040),           # background layer B
              4: solid_png(64, 16, 0xFF505050),            # road texture 0
              5: solid_png(64, 16, 0xFF585858)}            # road texture 1
    for n in range(27, 35):                                # 29-34: stage pictures
        images[n] = sprite(*SPRITES4.get(n, (48, 32, "t", 0xFF40A0A0 + 0x1000 * (n - 29))))
    return [images.get(n, b"") for n in range(35)]        # 0, 6-26: unused, empty


# ---- /7: car records 0-9, extra entity 10 ---------------------------------------------------

def entity(sprite_id):
    return (u8(sprite_id, 0) + s16(1, 64, 60, 100, 140, 180)   # "/5" sprite, flag 0; mass,
            # weight, gear thresholds (km/h)
            + u8(0)                                            # no extra speed steps
            # stats 0-2 (durability 1000), 4-8, 9 (ram 400: a few hard slams take down a
            # rival that copies the car at half its ram), 10, 11 (sprite 9 anims)
            + u8(50, 50, 10, 10, 10, 10, 10, 10, 40, 0, 1)
            + u8(0) * 6)                                       # six empty colour tables


def pack7():
    cars = [entity(35 + i) + u8(2) + rgb(*CAR_PAINT) + u8(0xFF)   # 2 paints; no extra sprite
            + s16(150 + 10 * i, 100 + 5 * i) + u8(50 + i, 60 + i)   # base stats (non-zero)
            + u8(0)                                                # no option-grid pairs
            for i in range(10)]
    return cars + [entity(11) + u8(0)]


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join("src", "main", "resources")
    if not os.path.isdir(out):
        os.makedirs(out)
    packs = {"1": pack1(), "2": pack2(), "3": [b"", b"", b""], "4": pack4(),
             "5": [sprite5(n) for n in range(51)], "6": [silent_wav(100)] * 9, "7": pack7()}
    for name, entries in packs.items():
        write_pack(os.path.join(out, name), entries)
    with open(os.path.join(out, "neA.png"), "wb") as f:
        f.write(solid_png(16, 8, 0xFFFFFF00))


if __name__ == "__main__":
    main()
