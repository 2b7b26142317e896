"""Writers for the game's resource packs, text table and silent sound clips (big-endian)."""

import struct


def write_pack(path, entries):
    """Writes a pack: u16 entry count, count + 1 u32 offsets into the data area, the data area."""
    offsets = [0]
    for entry in entries:
        offsets.append(offsets[-1] + len(entry))
    with open(path, "wb") as out:
        out.write(struct.pack(">H", len(entries)))
        out.write(struct.pack(">%dI" % len(offsets), *offsets))
        for entry in entries:
            out.write(bytes(entry))


def text_table(texts):
    """The text table: u16 count, then per text u16 byte length and its ASCII bytes."""
    out = bytearray(struct.pack(">H", len(texts)))
    for text in texts:
        data = text.encode("ascii")
        out += struct.pack(">H", len(data)) + data
    return bytes(out)


def silent_wav(ms):
    """A silent WAV clip of ms milliseconds: PCM, 8 kHz, mono, 8-bit (silence is 0x80)."""
    rate = 8000
    samples = bytes([0x80]) * (rate * ms // 1000)
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(samples)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(samples)) + samples)
