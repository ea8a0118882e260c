#!/usr/bin/env python3
"""Writes the placeholder level data into src/main/resources (run: python3 tools/levels.py).

Files, as MapRenderer reads them (all values big-endian):
  NN_v1.srn       per scene: 8-byte header (level, scene, cols/rows of layers 0, 1, 2), then the
                  hit grid (u16 hit id per layer-1 cell), then the tiles of each non-empty layer
                  (u16 block id per cell, row order). Only layer 1 is used here.
  NN_b3.mod       4-byte header, then 48 bytes per 32x32 block: 16 x (flags<<4 | bank, u16 sub-tile)
  NN_8x8.csr      32 bytes per 8x8 sub-tile, 4 bits per pixel, high nibble left
  pal_lib_v1.col  u16 offset of the colour data, 2 spare bytes, then per scene (scene,
                  banks<<4 | level, bank...), then 32 bytes per bank: 16 colours 0RRRRRGGGGGBBBBB
  hit_lib_v1.hit  16 property bytes (4x4 cells) per hit id; bit 0x01 = solid

Each map is sky above a flat floor that is solid down to the bottom row (findEdge climbs back to
the surface from any point below it); a side without an exit gets a full-height wall.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# (level, scene): (cols, rows, floor row, left side, right side)
# side: 'wall' (no exit) or 'open'. Sizes cover every coordinate of the transition, start, zone
# and spawn tables. Floors sit where the objects that end a stage stand (spawn y / 2) and where
# level 2's triggers expect the player (row 9). startTransition picks, among a side's exits, the one
# whose row is nearest the player's row (= the floor row when standing). On a side with two exits
# the floor is the highest row that still picks the lower exit, so walking off takes the lower
# exit and jumping across the edge takes the upper one.
SCENES = {
    (0,  0): (22, 16,  9, 'wall', 'open'),
    (0,  1): (18, 21,  4, 'open', 'open'),
    (0,  2): (14, 16,  9, 'open', 'open'),
    (0,  3): (15, 16,  9, 'open', 'open'),
    (0,  4): (12, 16,  9, 'open', 'open'),
    (0,  5): (13, 16,  9, 'open', 'open'),
    (0,  6): (16, 16,  6, 'open', 'wall'),
    (0,  7): (11, 16,  9, 'open', 'open'),
    (0,  8): (11, 16,  9, 'open', 'open'),
    (0,  9): (15, 16,  9, 'open', 'open'),
    (0, 10): (11, 16,  9, 'open', 'open'),
    (1,  0): (11, 16,  7, 'wall', 'open'),
    (1,  1): (11, 16,  9, 'open', 'open'),
    (1,  2): (13, 16,  9, 'open', 'wall'),
    (1,  3): (11, 16,  9, 'open', 'open'),
    (1,  4): (11, 16,  7, 'wall', 'open'),
    (1,  5): (11, 16,  9, 'open', 'open'),
    (1,  6): (11, 16,  7, 'open', 'open'),
    (1,  7): (11, 16,  9, 'open', 'open'),
    (1,  8): (11, 16,  9, 'open', 'open'),
    (1,  9): (11, 16,  7, 'open', 'wall'),
    (1, 10): (11, 16,  9, 'wall', 'open'),
    (1, 11): (11, 22,  9, 'open', 'open'),
    (1, 12): (11, 16,  9, 'open', 'wall'),
    (1, 13): (38, 24, 17, 'open', 'wall'),
    (1, 14): (16, 16,  9, 'open', 'open'),
    (1, 15): (16, 16,  9, 'open', 'open'),
    (1, 16): (35, 19,  9, 'open', 'open'),
    (1, 17): (31, 19,  9, 'open', 'open'),
    (2,  0): (60, 16,  9, 'wall', 'wall'),
    (2,  1): (60, 16,  9, 'wall', 'wall'),
    (2,  2): (60, 16,  9, 'wall', 'wall'),
    (2,  3): (60, 16,  9, 'wall', 'wall'),
    (3,  0): (11, 16,  7, 'wall', 'open'),
    (3,  1): (11, 16,  9, 'open', 'open'),
    (3,  2): (18, 16,  9, 'open', 'wall'),
    (3,  3): (14, 16,  9, 'open', 'open'),
    (3,  4): (17, 16,  9, 'open', 'open'),
    (3,  5): (11, 16,  9, 'wall', 'open'),
    (3,  6): (17, 16,  9, 'open', 'open'),
    (3,  7): (13, 16,  9, 'open', 'open'),
    (3,  8): (15, 16,  9, 'open', 'open'),
    (3,  9): (11, 16,  7, 'open', 'open'),
    (3, 10): (11, 16,  9, 'open', 'open'),
    (3, 11): (25, 16,  9, 'open', 'wall'),
    (4,  0): (29, 16,  9, 'wall', 'open'),  # under 31 columns: GameWorld blocks x >= 271939 here
    (4,  1): (18, 16,  9, 'open', 'open'),
    (4,  2): (32, 14,  7, 'open', 'wall'),
}

# Hit ids: 0 empty, 1 solid, 2 left wall (cell columns 0-2 solid), 3 right wall (columns 1-3).
# The right wall leaves column 0 free, where a player arriving at the right edge is placed.
HIT = [[0] * 4, [1] * 4, [1, 1, 1, 0], [0, 1, 1, 1]]
BLOCK_OF_HIT = [1, 2, 4, 5]  # block drawn for each hit id
# Blocks (4x4 sub-tiles; sub-tile n is flat colour n): 0 unused, 1 sky, 2 ground, 3 unused,
# 4 left wall, 5 right wall.
BLOCKS = [[0] * 4, [0] * 4, [1] * 4, [2] * 4, [2, 2, 2, 0], [0, 2, 2, 2]]
SKY = [(12, 20, 31), (20, 24, 31), (31, 24, 16), (16, 16, 24), (24, 28, 31)]  # one bank per level
GROUND, WALL = (14, 10, 4), (18, 18, 18)


def scene_grid(cols, rows, floor, left, right):
    hit = [[1 if r >= floor else 0 for c in range(cols)] for r in range(rows)]
    for side, col, wall in (left, 0, 2), (right, cols - 1, 3):
        if side == 'wall':
            for r in range(floor):
                hit[r][col] = wall
    return hit


def u16s(values):
    return b''.join(struct.pack('>H', v) for v in values)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    for level in range(5):
        srn = b''
        for (lv, scene), (cols, rows, floor, left, right) in sorted(SCENES.items()):
            if lv != level:
                continue
            cells = [h for row in scene_grid(cols, rows, floor, left, right) for h in row]
            srn += bytes([level, scene, 0, 0, cols, rows, 0, 0])
            srn += u16s(cells) + u16s(BLOCK_OF_HIT[h] for h in cells)
        write('%02d_v1.srn' % level, srn)
        # every sub-tile of a block uses bank 0, no flips; row r of a block repeats BLOCKS[b]
        write('%02d_b3.mod' % level,
              bytes(4) + b''.join(b'\0' + struct.pack('>H', t) for b in BLOCKS for r in range(4) for t in b))
        write('%02d_8x8.csr' % level, b''.join(bytes([n * 17] * 32) for n in range(3)))

    records = b''.join(bytes([scene, 0x10 | level, level]) for level, scene in sorted(SCENES))
    colour = lambda rgb: struct.pack('>H', rgb[0] << 10 | rgb[1] << 5 | rgb[2])
    banks = b''.join(colour(sky) + colour(GROUND) + colour(WALL) + bytes(26) for sky in SKY)
    write('pal_lib_v1.col', struct.pack('>HH', 4 + len(records), 0) + records + banks)
    write('hit_lib_v1.hit', bytes(v for row in HIT for v in row * 4))


if __name__ == '__main__':
    main()
