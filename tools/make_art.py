#!/usr/bin/env python3
"""Writes the blank placeholder art and sounds into src/main/resources.

The game's art and sounds are missing: each image is one flat colour, sized for how the code
cuts it, and each sound is an empty AMR file (its 6-byte header).
Run from the project's root: python3 tools/make_art.py
"""
import os, struct, zlib

OUT = os.path.join("src", "main", "resources")


def png(name, w, h, rgb):
    row = b"\0" + bytes(rgb) * w
    raw = zlib.compress(row * h, 9)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    with open(os.path.join(OUT, name), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


# name: (width, height, colour)
IMAGES = {
    "t1_7.png": (112, 35, (200, 200, 200)),   # font, 16 cells of 7 px a row
    "t1_8.png": (128, 40, (200, 200, 200)),   # font, 16 cells of 8 px a row; menu icon at 104,0
    "0.png": (24, 8, (60, 220, 60)),          # player, bonus item
    "2.png": (32, 32, (60, 160, 255)),        # allies; menu icon 12x12 at 0,0
    "3.png": (32, 24, (255, 255, 120)),       # shots, obstacles, bullets, bombs, trail cells
    "4.png": (32, 8, (255, 140, 0)),          # markers, bursts
    "5.png": (64, 16, (255, 255, 255)),       # player explosion
    "6.png": (64, 16, (255, 200, 80)),        # enemy explosion
    "7.png": (32, 48, (120, 120, 255)),       # beam
    "8.png": (8, 50, (120, 120, 255)),        # narrow beam
    "9.png": (9, 56, (255, 255, 255)),        # combo popup
    "10.png": (32, 16, (60, 220, 60)),        # HUD: reserve ships, bonus slots, sound mark
    "splash.png": (96, 9, (255, 255, 255)),
    "namco.png": (40, 8, (200, 0, 0)),
    "title.png": (96, 32, (80, 80, 255)),
}
for i in range(4):
    IMAGES["p%d.png" % i] = (32, 32, (255, 60 * i, 200))   # carrier tokens, title ships
for i in range(6):
    IMAGES["b%d.png" % i] = (16, 16, (255, 220, 40 * i))   # power-up items
for i in range(4):
    IMAGES["e%d.png" % i] = (48, 48, (230, 40, 40 + 50 * i))  # enemy sheets

SKIPPED = {2, 3, 6, 13, 14, 16, 21, 23}   # sounds gaplus.java does not load

if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, rgb) in IMAGES.items():
        png(name, w, h, rgb)
    for i in range(27):
        if i not in SKIPPED:
            with open(os.path.join(OUT, "%d.amr" % i), "wb") as f:
                f.write(b"#!AMR\n")
