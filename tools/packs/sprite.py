"""Writes a sprite entry in the byte format Button.load reads (big-endian):
u16 paletteCount; per palette u16 colorCount, colorCount x u32 ARGB.
u16 moduleCount; per module u16 w, u16 h, u16 runCount, runCount x (u16 runLength, u8 colorIndex).
u16 frameCount; per frame u16 partCount, per part u16 module, s16 x, s16 y, u8 flags.
u16 animCount; per anim u16 stepCount, per step u16 frame, u8 duration.
"""

import struct


def make_sprite(palettes, modules, frames, anims):
    """palettes: [[argb, ...], ...]; modules: [(w, h, colorIndex)] (single-colour rectangles);
    frames: [[(module, x, y, flags), ...], ...] (flags bit0 flip x, bit1 flip y);
    anims: [[(frame, duration), ...], ...]. Returns the entry bytes."""
    out = bytearray(struct.pack('>H', len(palettes)))
    for colors in palettes:
        out += struct.pack('>H', len(colors))
        for argb in colors:
            out += struct.pack('>I', argb & 0xFFFFFFFF)
    out += struct.pack('>H', len(modules))
    for w, h, color in modules:
        runs = []
        left = w * h
        while left > 0:
            runs.append(min(left, 0xFFFF))
            left -= runs[-1]
        out += struct.pack('>HHH', w, h, len(runs))
        for length in runs:
            out += struct.pack('>HB', length, color)
    out += struct.pack('>H', len(frames))
    for parts in frames:
        out += struct.pack('>H', len(parts))
        for module, x, y, flags in parts:
            out += struct.pack('>HhhB', module, x, y, flags)
    out += struct.pack('>H', len(anims))
    for steps in anims:
        out += struct.pack('>H', len(steps))
        for frame, duration in steps:
            out += struct.pack('>HB', frame, duration)
    return bytes(out)
