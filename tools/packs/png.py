"""Writes single-colour PNG images (stdlib zlib only)."""

import struct
import zlib


def _chunk(kind, data):
    return (struct.pack(">I", len(data)) + kind + data
            + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff))


def solid_png(w, h, argb):
    """A w x h PNG (8-bit RGBA) filled with the colour argb (0xAARRGGBB)."""
    pixel = bytes([(argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, (argb >> 24) & 0xff])
    rows = (b"\x00" + pixel * w) * h
    return (b"\x89PNG\r\n\x1a\n"
            + _chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + _chunk(b"IDAT", zlib.compress(rows))
            + _chunk(b"IEND", b""))
