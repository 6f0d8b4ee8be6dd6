#!/usr/bin/env python3
"""Writes src/main/resources/gd.dat, the game's data file, in its plainest working form.

Layout (read by gaplus.loadDataBlob, getBlob, loadTileRow and loadLevelData): a header of 52
entries (16-bit length, 16-bit offset; entry n's data starts at n*4 + 4 + offset). Entries 0..42
are flight-path rows, one unsigned byte per step: a halved angle 0..179, or 240 remove, 254
restart above the top, 255 home to the formation slot. Entries 43..50 are the challenge-stage
bonus patterns (x, y pairs of 4-pixel cells). Entry 51 holds the tables in loadLevelData's order.
World units: the field is 224 wide and 256 high, y down; angles: 0 right, 90 up.
Run from the project's root: python3 tools/make_gd.py
"""
import math, os, struct

STEP = 512          # one path step: 2 world units in 8.8 fixed point


# ---- flight paths -----------------------------------------------------------------------------
def straight(deg, n):
    return [deg] * n


def arc(a, b, n):
    return [a + (b - a) * (i + 1) / n for i in range(n)]


def halved(degs):
    return [int(round(d / 2.0)) % 180 for d in degs]


def mirror(degs):
    return [180 - d for d in degs]


def until_below(degs, y0, bottom=272):
    """Appends straight-down steps until a path started at y0 is below the field."""
    y = y0 - sum(math.sin(math.radians(d)) * 2 for d in degs)
    extra = []
    while y < bottom:
        extra.append(270)
        y += 2
    return degs + extra


TOP_L = straight(270, 30) + arc(270, 90, 24)                 # in from the top, loop left, up
SIDE_L = straight(30, 24) + arc(30, 150, 20)                  # in from the lower left, curve up
TOP_L2 = straight(270, 20) + arc(270, 450, 36) + straight(90, 6)   # variant: full loop
SIDE_L2 = straight(60, 30) + arc(60, 180, 16)
DIVE_L = until_below(arc(90, 270, 18) + straight(270, 10) + arc(270, 300, 10) + straight(300, 24)
                     + arc(300, 240, 20), 70)
DIVE_L2 = until_below(arc(90, 270, 14) + arc(270, 330, 12) + straight(330, 16) + arc(330, 210, 30), 70)
BOSS_L = until_below(arc(90, 300, 20) + straight(300, 16) + arc(300, 420, 30) + arc(420, 270, 24), 50)
FAST_L = until_below(arc(90, 270, 12), 70)
CARRIER = arc(90, 240, 16) + straight(240, 20) + arc(240, 360, 20) + straight(0, 40) + arc(0, 90, 16)
BOUNCE = straight(135, 6) + arc(135, 270, 12) + straight(270, 140)
ROUTE = straight(0, 24) + arc(0, -360, 36) + straight(0, 100)

HOME, RESTART, REMOVE = 255, 254, 240


def row(degs, end):
    return halved(degs) + [end]


blobs = [
    row(TOP_L, HOME), row(mirror(TOP_L), HOME),            # 0, 1   entry, set 0
    row(SIDE_L, HOME), row(mirror(SIDE_L), HOME),          # 2, 3
    row(TOP_L2, HOME), row(mirror(TOP_L2), HOME),          # 4, 5   entry, set 1
    row(SIDE_L2, HOME), row(mirror(SIDE_L2), HOME),        # 6, 7
    row(DIVE_L, RESTART), row(mirror(DIVE_L), RESTART),    # 8, 9   dives (rows 16, 17)
    row(DIVE_L2, RESTART), row(mirror(DIVE_L2), RESTART),  # 10, 11
    row(BOUNCE, REMOVE), row(mirror(BOUNCE), REMOVE),      # 12, 13 challenge bounces (rows 0, 1)
    row(straight(90, 140), REMOVE),                        # 14     bounce straight up (row 2)
    row(ROUTE, REMOVE), row(mirror(ROUTE), REMOVE),        # 15, 16 challenge routes (row 3)
]
while len(blobs) < 43:
    blobs.append([HOME])

# bonus patterns: 165 cells of the 28x12 cell bonus image, filled row by row from a start row
for p in range(8):
    cells = []
    for k in range(165):
        cells += [k % 28, (k // 28 + p) % 12]
    blobs.append(cells)

# fixed rows 18..27, kept in the tables of entry 51
FIXED = [
    row(BOSS_L, RESTART), row(BOSS_L, RESTART), row(mirror(BOSS_L), RESTART),   # 18, 19, 20
    row(mirror(BOSS_L), RESTART), row(BOSS_L, RESTART), row(mirror(BOSS_L), RESTART),  # 21..23
    row(CARRIER, HOME), row(mirror(CARRIER), HOME), row(CARRIER, HOME),        # 24, 25, 26
    row(FAST_L, RESTART),                                                      # 27
]


# ---- tables -----------------------------------------------------------------------------------
def pair_x(k):
    return 8 + 16 * k


# formation slots (offsets from the sway centre 112, 88, in 8.8); pairs 2k, 2k+1 mirror
positions = [(0, 0)] * 48


def place(first, count, y):
    for k in range(count // 2):
        positions[first + 2 * k] = (-pair_x(k) * 256, y * 256)
        positions[first + 2 * k + 1] = (pair_x(k) * 256, y * 256)


place(0, 10, 0)
place(10, 10, 16)
place(20, 10, -16)
place(30, 8, -32)
place(38, 4, -48)
positions[42] = (0, -64 * 256)

# entry script: 7 groups, left side even slots, right side odd; 14 and 15 come last
groups = [(0, 2, 4), (10, 12, 16), (6, 8, 18), (20, 22, 24), (26, 28, 30), (32, 34, 36), (38, 40, 14)]
script = [[list(g) + [-1], [s + 1 for s in g] + [-1]] for g in groups]
spawn = [[[[2 * g + side] * 4 for side in range(2)] for g in range(7)] for layout in range(2)]
TOP, SIDE = [(80, 8), (144, 8)], [(8, 168), (216, 168)]
entry_points = [[[TOP[s] if (g + layout) % 2 == 0 else SIDE[s] for g in range(7)] for s in range(2)]
                for layout in range(2)]
# base sets (rows 0..15): 0 and 1 for play, 2 and 3 for challenge stages
set0 = [0, 1, 2, 3] * 4
set1 = [4, 5, 6, 7] * 4
base_sets = [set0, set1, [12, 13, 14, 15] + [-1] * 12, [12, 13, 14, 16] + [-1] * 12]
# an entry row's path: group g even takes the top shape when layout 0
for layout in range(2):
    for g in range(7):
        for side in range(2):
            top = (g + layout) % 2 == 0
            spawn[layout][g][side] = [(0 if top else 2) + side + 4 * (g % 4 // 2)] * 4
extra_sets = [[8, 9], [10, 11]]
refill_points = [(40, 8), (184, 8), (112, 8), (8, 120), (216, 120)]
group_sets = [[0, 1, 0, 2, 3] if s % 2 == 0 else [4, 5, 4, 6, 7] for s in range(8)]

levels = []
for i in range(60):
    challenge = i % 10 in (2, 7)
    levels.append([
        i % 4,                       # 0 enemy sheet e<n>.png, allies' colour
        [1, 0, 2, 3, 4, 5][i % 6],   # 1 carrier's power-up item (sprite 13 + n, image b<n>.png)
        min(i // 3, 4),              # 2 bombs thrown by dying enemies
        2 + (i // 10) % 3,           # 3 refill waves
        i % 2,                       # 4 entry layout
        min(i // 10, 3),             # 5 levelTable row
        3,                           # 6 entry speed
        2 + min(i // 15, 3),         # 7 dive speed
        0,                           # 8 (not read)
        (2 + (i // 5) % 2) if challenge else (i // 3) % 2,   # 9 base set (challenge: route + 2)
        (i // 4) % 2,                # 10 extra set
    ])

level_table = [  # grid, dive timing rows, bullets - 1, refill below, obstacles below, groups
    [0, 0, 0, 0, 0, 20, 8, 2],
    [1, 1, 1, 1, 1, 22, 10, 3],
    [1, 1, 1, 1, 1, 24, 10, 3],
    [2, 2, 2, 2, 2, 26, 12, 4],
]
grid = [[2, 3, 4, 5], [3, 4, 5, 6], [4, 5, 6, 7]]
speed_values = [[480, 360, 280, 200], [400, 300, 240, 160], [320, 240, 200, 140]]
timing = [[240, 200, 160, 120], [200, 160, 130, 100], [160, 130, 110, 90]]
timing2 = [[200, 160, 120, 100], [160, 130, 100, 80], [130, 110, 90, 70]]
route_points = [(8, 60), (216, 40)]
lanes = [16, -16, 32, -32, 48, -48, 64, -64, 80, -80, 96, -96]
bounds = []
for n in range(13):
    left = max([0] + [-o for o in lanes[:min(n, 6)] if o < 0])
    right = max([0] + [o for o in lanes[:min(n, 6)] if o > 0])
    bounds.append([8 + left, 216 - right])


def sway(amplitude, cycles):
    pts = [int(round(amplitude * math.sin(2 * math.pi * cycles * i / 144))) for i in range(145)]
    return [pts[i + 1] - pts[i] for i in range(144)]


angle_x = [int(round(math.cos(math.radians(a)) * STEP)) for a in range(360)]
angle_y = [int(round(-math.sin(math.radians(a)) * STEP)) for a in range(360)]
# angleOf returns the first angle whose threshold the slope (y / x * 256) exceeds
thresholds = [max(-32768, min(32767, int(round(-math.tan(math.radians(a + 0.5)) * 256)))) for a in range(360)]


# ---- writing ----------------------------------------------------------------------------------
def u16(v):
    return struct.pack(">H", v)


def s8(vals):
    return struct.pack(">%db" % len(vals), *vals)


def s16(vals):
    return struct.pack(">%dh" % len(vals), *vals)


def bytes_2d(rows):
    return u16(len(rows)) + bytes([len(rows[0])]) + b"".join(s8(r) for r in rows)


def shorts_2d(rows):
    return u16(len(rows)) + bytes([len(rows[0])]) + b"".join(s16(r) for r in rows)


def tables():
    out = u16(2) + bytes([7, 2, 4])
    out += b"".join(s8(spawn[l][g][s]) for l in range(2) for g in range(7) for s in range(2))
    out += u16(7) + bytes([2, 4]) + b"".join(s8(script[g][s]) for g in range(7) for s in range(2))
    out += bytes_2d([[38, 30, 32], [39, 31, 33], [40, 34, 36], [41, 35, 37]])   # escortSchedule
    out += bytes_2d([[5, 5, 5], [4, 5, 5]])                                      # routeTable
    out += bytes_2d(base_sets) + bytes_2d(extra_sets) + bytes_2d(group_sets)
    out += bytes_2d(grid) + bytes_2d(level_table) + bytes_2d(levels)
    for vec in ([8, 8, 10, 10, 12, 12, 12, 14],                                  # bonusTable
                [0, 1, 10, 11, 2, 3, 12, 13, 4, 5, 16, 17, 6, 7, 18, 19, 8, 9, 14, 15],  # spawnOrder
                [20, 21, 30, 31, 22, 23, 32, 33, 24, 25, 34, 35, 26, 27, 36, 37, 28, 29],  # spawnOrder2
                [12, 10, 8, 7, 6, 5, 5, 4],                                       # levelSpeedTable
                [28, 29, 30, 31, 32],                                             # stepTable
                [2] * 8 + [3] * 8 + [4] * 16,                                     # speedTable
                [0, 1, 0, 1, 0, 1, 0, 1]):                                        # routeOrder
        out += u16(len(vec)) + s8(vec)
    out += u16(2) + bytes([2, 7, 2])
    out += b"".join(s16(entry_points[l][s][g]) for l in range(2) for s in range(2) for g in range(7))
    out += u16(8) + bytes([5, 2]) + b"".join(s16(p) for _ in range(8) for p in refill_points)
    out += shorts_2d(positions) + shorts_2d(speed_values) + shorts_2d(timing) + shorts_2d(timing2)
    out += shorts_2d(route_points)
    out += u16(len(bounds)) + bytes([2]) + b"".join(struct.pack(">2i", *b) for b in bounds)
    out += u16(len(lanes)) + struct.pack(">%di" % len(lanes), *lanes)
    for vec in (angle_x, angle_y, thresholds):
        out += u16(len(vec)) + s16(vec)
    for vec in (sway(2048, 1), sway(1024, 2)):
        out += u16(len(vec)) + s16(vec)
    for r in FIXED:
        out += u16(len(r)) + bytes(r)
    return out


def build():
    entries = [bytes(b) for b in blobs] + [tables()]
    assert len(entries) == 52
    header, data, pos = b"", b"", 52 * 4
    for n, e in enumerate(entries):
        offset = pos - (n * 4 + 4)
        assert len(e) < 32768 and offset < 32768
        header += u16(len(e)) + u16(offset)
        data += e
        pos += len(e)
    return header + data


if __name__ == "__main__":
    with open(os.path.join("src", "main", "resources", "gd.dat"), "wb") as f:
        f.write(build())
