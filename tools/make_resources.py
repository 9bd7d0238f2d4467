#!/usr/bin/env python3
"""Builds the game's resource packs into the folder given (target/classes/res).

Resource id = pack << 10 | entry. Each pack is one file, <pack>.bin: a short count, then for each
entry a type byte (0 MIDI, 1 WAV; GameBaseCanvas.resourceTypes) and an int length, then the
entries' bytes back to back. Shorts and ints are big-endian, as GameBaseCanvas reads them.

The art is placeholder art: one flat colour per image or frame, except the font's glyphs.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, '..', 'src', 'main', 'data')


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def png(width, height, pixel):
    """pixel(x, y) -> (r, g, b, a)."""
    rows = b''.join(b'\0' + bytes(c for x in range(width) for c in pixel(x, y)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def flat(width, height, rgb):
    return png(width, height, lambda x, y: rgb + (255,))


def strip(frames):
    """One image holding flat frames side by side; frames are (width, height, rgb, offsetX, offsetY).
    Returns the image and the Sprite.setFrame rows (offset x, y, source x, y, width, height, 4 unused)."""
    total = sum(f[0] for f in frames) or 1
    height = max([f[1] for f in frames] + [1])
    starts, x = [], 0
    for f in frames:
        starts.append(x)
        x += f[0]

    def pixel(px, py):
        for f, sx in zip(frames, starts):
            if sx <= px < sx + f[0]:
                return f[2] + (255,) if py < f[1] else (0, 0, 0, 0)
        return (0, 0, 0, 0)
    rows = [[f[3], f[4], sx, 0, f[0], f[1], 0, 0, 0, 0] for f, sx in zip(frames, starts)]
    return png(total, height, pixel), rows


def sprite_set(image_id, rows):
    return shorts([image_id, len(rows)] + [v for r in rows for v in r])


def table(rows):
    """The row tables readSpriteTable reads: a count, then each row's length and values."""
    return shorts([len(rows)] + [v for r in rows for v in [len(r)] + list(r)])


def midi(notes, tempo=400000):
    """A one-track MIDI file; notes are (key, sixteenths)."""
    events = struct.pack('>BBBB', 0, 0xFF, 0x51, 3) + struct.pack('>I', tempo)[1:]
    events += bytes([0, 0xC0, 80])
    for key, length in notes:
        ticks = length * 24
        delta = bytes([0x80 | (ticks >> 7), ticks & 0x7F]) if ticks > 127 else bytes([ticks])
        events += bytes([0, 0x90, key, 100]) + delta + bytes([0x80, key, 0])
    events += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events


# The font: 5x7 glyphs under one accent row, 12 px high, in GameBaseCanvas.FONT_CHARS order.
FONT = {
    ' ': '00000 00000 00000 00000 00000 00000 00000', '!': '00100 00100 00100 00100 00100 00000 00100',
    '"': '01010 01010 00000 00000 00000 00000 00000', '#': '01010 11111 01010 01010 11111 01010 00000',
    '$': '00100 01111 10100 01110 00101 11110 00100', '%': '11001 11010 00010 00100 01000 01011 10011',
    '&': '01100 10010 10100 01000 10101 10010 01101', "'": '00100 00100 00000 00000 00000 00000 00000',
    '(': '00010 00100 01000 01000 01000 00100 00010', ')': '01000 00100 00010 00010 00010 00100 01000',
    '*': '00000 00100 10101 01110 10101 00100 00000', '+': '00000 00100 00100 11111 00100 00100 00000',
    ',': '00000 00000 00000 00000 00000 00100 01000', '-': '00000 00000 00000 11111 00000 00000 00000',
    '.': '00000 00000 00000 00000 00000 00000 00100', '/': '00001 00010 00010 00100 01000 01000 10000',
    '0': '01110 10001 10011 10101 11001 10001 01110', '1': '00100 01100 00100 00100 00100 00100 01110',
    '2': '01110 10001 00001 00010 00100 01000 11111', '3': '11110 00001 00001 01110 00001 00001 11110',
    '4': '00010 00110 01010 10010 11111 00010 00010', '5': '11111 10000 11110 00001 00001 10001 01110',
    '6': '00110 01000 10000 11110 10001 10001 01110', '7': '11111 00001 00010 00100 01000 01000 01000',
    '8': '01110 10001 10001 01110 10001 10001 01110', '9': '01110 10001 10001 01111 00001 00010 01100',
    ':': '00000 00100 00000 00000 00000 00100 00000', ';': '00000 00100 00000 00000 00000 00100 01000',
    '<': '00010 00100 01000 10000 01000 00100 00010', '=': '00000 00000 11111 00000 11111 00000 00000',
    '>': '01000 00100 00010 00001 00010 00100 01000', '?': '01110 10001 00001 00010 00100 00000 00100',
    '@': '01110 10001 10111 10101 10111 10000 01110', 'A': '01110 10001 10001 11111 10001 10001 10001',
    'B': '11110 10001 10001 11110 10001 10001 11110', 'C': '01110 10001 10000 10000 10000 10001 01110',
    'D': '11110 10001 10001 10001 10001 10001 11110', 'E': '11111 10000 10000 11110 10000 10000 11111',
    'F': '11111 10000 10000 11110 10000 10000 10000', 'G': '01110 10001 10000 10111 10001 10001 01111',
    'H': '10001 10001 10001 11111 10001 10001 10001', 'I': '01110 00100 00100 00100 00100 00100 01110',
    'J': '00111 00010 00010 00010 00010 10010 01100', 'K': '10001 10010 10100 11000 10100 10010 10001',
    'L': '10000 10000 10000 10000 10000 10000 11111', 'M': '10001 11011 10101 10101 10001 10001 10001',
    'N': '10001 11001 10101 10011 10001 10001 10001', 'O': '01110 10001 10001 10001 10001 10001 01110',
    'P': '11110 10001 10001 11110 10000 10000 10000', 'Q': '01110 10001 10001 10001 10101 10010 01101',
    'R': '11110 10001 10001 11110 10100 10010 10001', 'S': '01111 10000 10000 01110 00001 00001 11110',
    'T': '11111 00100 00100 00100 00100 00100 00100', 'U': '10001 10001 10001 10001 10001 10001 01110',
    'V': '10001 10001 10001 10001 10001 01010 00100', 'W': '10001 10001 10001 10101 10101 10101 01010',
    'X': '10001 10001 01010 00100 01010 10001 10001', 'Y': '10001 10001 01010 00100 00100 00100 00100',
    'Z': '11111 00001 00010 00100 01000 10000 11111',
    'ß': '01100 10010 10010 10110 10001 10001 10110', '¡': '00100 00000 00100 00100 00100 00100 00100',
    '¿': '00100 00000 00100 01000 10000 10001 01110', 'Ç': '01110 10001 10000 10000 10001 01110 00100',
}
ACCENTS = {'À': ('A', '01000'), 'Á': ('A', '00010'), 'Â': ('A', '01010'), 'Ä': ('A', '01010'),
           'È': ('E', '01000'), 'É': ('E', '00010'), 'Ê': ('E', '01010'), 'Ì': ('I', '01000'),
           'Í': ('I', '00010'), 'Ñ': ('N', '01101'), 'Ò': ('O', '01000'), 'Ó': ('O', '00010'),
           'Ö': ('O', '01010'), 'Ù': ('U', '01000'), 'Ú': ('U', '00010'), 'Ü': ('U', '01010')}
FONT_CHARS = ''.join(chr(c) for c in range(32, 91)) + 'ÀÁÂÄÇÈÉÊÌÍÑÒÓÖÙÚÜß¡¿'


def font():
    glyphs = []
    for c in FONT_CHARS:
        accent = '00000'
        if c in ACCENTS:
            c, accent = ACCENTS[c]
        rows = [accent] + FONT[c].split() + ['00000'] * 4
        used = [x for x in range(5) if any(r[x] == '1' for r in rows)] or [0, 1, 2]
        glyphs.append([r[used[0]:used[-1] + 1] for r in rows])
    widths = [len(g[0]) for g in glyphs]
    starts = [sum(widths[:i]) for i in range(len(glyphs))]

    def pixel(x, y):
        i = max(i for i, s in enumerate(starts) if s <= x)
        return (255, 255, 255, 255) if glyphs[i][y][x - starts[i]] == '1' else (0, 0, 0, 0)
    image = png(sum(widths), 12, pixel)
    return image, [[0, 0, s, 0, w, 12, 0, 0, 0, 0] for s, w in zip(starts, widths)]


def strings(resource_id):
    with open(os.path.join(DATA, 'strings', '%d.txt' % resource_id), 'rb') as f:
        return f.read().rstrip(b'\n')


def resources():
    res = {}
    font_image, font_rows = font()
    res[5121] = font_image
    res[5120] = sprite_set(5121, font_rows)
    for resource_id in range(6144, 6149):
        res[resource_id] = strings(resource_id)
    res[10241] = flat(18, 11, (255, 255, 255))
    res[10242] = flat(96, 48, (40, 80, 160))
    res[10243] = flat(96, 48, (160, 40, 40))
    res[10244] = flat(100, 80, (30, 120, 60))
    # HUD set 4099 on image 4097: the player (aiMode) 0-2, attack modes (attackMode) 3-5, ammo icon 6-7
    hud = [(12, 12, (200, 200, 60), 0, -12)] * 3 \
        + [(12, 12, c, 0, -12) for c in ((60, 200, 200), (60, 90, 230), (230, 90, 200))] \
        + [(6, 12, (200, 60, 60), 0, -12), (6, 12, (90, 30, 30), 0, -12)]
    res[4097], rows = strip(hud)
    res[4099] = sprite_set(4097, rows)
    res.update(levels.resources(strip, sprite_set, table, shorts, flat))
    # music and sounds (SoundManager's slots and each level's music); all MIDI, type 0
    tune = [(60, 4), (64, 4), (67, 4), (72, 8), (67, 4), (64, 4), (60, 8)]
    res[20494] = midi(tune)
    res[2049] = midi([(48, 4), (55, 4), (51, 4), (55, 4)] * 4)
    res[8193] = midi([(50, 4), (57, 4), (53, 4), (57, 4)] * 4)
    res[11265] = midi([(45, 2), (45, 2), (52, 4), (48, 4), (47, 4)] * 4)
    for resource_id, key in ((20482, 84), (20489, 79), (20490, 91), (20493, 40), (20483, 70), (20484, 62)):
        res[resource_id] = midi([(key, 1), (key + 5, 1)], 200000)
    return res


def write_packs(folder):
    packs = {}
    for resource_id, data in resources().items():
        packs.setdefault(resource_id >> 10, {})[resource_id & 1023] = data
    os.makedirs(folder, exist_ok=True)
    for pack, entries in packs.items():
        count = max(entries) + 1
        body = [entries.get(i, b'') for i in range(count)]
        with open(os.path.join(folder, '%d.bin' % pack), 'wb') as f:
            f.write(struct.pack('>h', count))
            for data in body:
                f.write(struct.pack('>bi', 0, len(data)))
            f.write(b''.join(body))


sys.path.insert(0, HERE)
import levels  # noqa: E402  the levels' maps, objects, tables and sprites

if __name__ == '__main__':
    write_packs(sys.argv[1])
