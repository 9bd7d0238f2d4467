"""The levels' data for make_resources: frame tables, the sine table, sprites, maps and objects.

A map is drawn in rooms of 16 x 20 cells of 8 px (GameScene shows y 8 to 136 of each 160 px room
row): '#' a wall or floor (tile 1), '.' space (tile 0: the map draws every cell that holds a tile,
so a door that opens onto it is drawn open). Objects are the rows of the level's object table,
as GameScreen.initLevelObjects and GameScene read them (column 0 the type, 1 and 2 the position).
"""
import math

# The player's poses, one row per state: (images on layer 0, px moved a frame in the facing way)
POSES = {0: ([0], [0]), 1: ([1, 1], [0, 0]), 2: ([2, 3, 2, 3], [2, 2, 2, 2]), 3: ([2, 3, 2, 3], [3, 3, 3, 3]),
         4: ([4, 4], [0, 0]), 5: ([4], [0]), 6: ([4, 4], [0, 0]), 7: ([5, 5, 5, 5], [2, 2, 2, 2]),
         8: ([4, 0], [0, 0]), 9: ([6] * 4, [3] * 4), 10: ([7] * 3, [0] * 3), 11: ([6] * 4, [3] * 4),
         12: ([8], [0]), 13: ([4, 0], [0, 0]), 14: ([8], [0]), 22: ([5] * 3, [0] * 3), 24: ([7], [0]),
         27: ([7] * 9, [2] * 9), 31: ([12] * 4, [0] * 4), 32: ([11] * 20, [0] * 20),
         53: ([12] * 6, [0] * 6), 64: ([0] * 10, [0] * 10), 68: ([8], [0]), 69: ([12] * 6, [0] * 6),
         70: ([11] * 20, [0] * 20), 71: ([11] * 20, [0] * 20)}
for pushing in (15, 16, 17, 19, 20, 21, 76):
    POSES[pushing] = ([9] * 4, [2] * 4)
POSES[18] = ([9] * 4, [-2] * 4)
# An enemy's poses on layer 3, one row per state of GameScene.updateEnemy: it appears (0), stands
# (1-5, 18), walks its patrol (6), aims and shoots (8-16), is hit (17-25, 34), lies down (26), fades
# out (27) and crawls (28-33)
ENEMY = {0: ([0] * 4, [0] * 4), 6: ([1, 2], [1, 1]), 18: ([0] * 7, [0] * 7)}
for standing in range(1, 6):
    ENEMY[standing] = ([0] * 2, [0] * 2)
for aiming in range(8, 17):
    ENEMY[aiming] = ([4] * 5, [0] * 5) if 11 <= aiming <= 13 else ([4] * 3, [0] * 3)
for hit in (17, 19, 20, 21, 22, 23, 24, 25, 34):
    ENEMY[hit] = ([5] * 6, [0] * 6)
for down in range(26, 34):
    ENEMY[down] = ([3] * 6, [0] * 6)

PLAYER_IMAGES = [(12, 36, (0, 200, 0)), (10, 36, (0, 170, 0)), (12, 36, (60, 220, 60)), (14, 34, (90, 230, 90)),
                 (14, 20, (0, 150, 80)), (24, 12, (0, 130, 60)), (12, 30, (120, 240, 120)), (10, 40, (0, 200, 160)),
                 (12, 32, (80, 160, 80)), (14, 34, (160, 200, 0)), (12, 36, (0, 90, 0)), (30, 8, (120, 0, 0)),
                 (18, 36, (200, 240, 0))]
ENEMY_IMAGES = [(12, 36, (200, 40, 40)), (12, 36, (220, 70, 70)), (12, 36, (180, 30, 30)), (12, 20, (120, 20, 20)),
                (14, 36, (230, 120, 40)), (12, 32, (160, 0, 90))]

LEVEL0 = [
    '#' * 96,
] + ['#' + '.' * 94 + '#'] * 9 + [
    '#.......................########' + '.' * 63 + '#',
] * 5 + ['#' * 45 + '..' + '#' * 49] * 24 + ['#' * 96]


def level0_objects():
    rows = [[25, 8, 120, 0] for _ in range(20)]
    # rooms 0-1 (x 0-255): the start, terminals, a ledge to climb and the link down to room 2
    rows[0] = [18, 40, 120, 55]                       # terminal
    rows[7] = [18, 230, 80, 61]                       # terminal on the ledge: the blaster
    # rooms 2-3 (x 256-511): the guards, and a pit too deep to fall into
    # a guard: type, x, y, facing (4 left), status, turn hint (1: patrols), patrol from x to x
    rows[1] = [0, 300, 120, 4, 0, 1, 272, 340, 0, 0]
    rows[4] = [1, 420, 120, 4, 0, 1, 400, 450, 0, 0]
    rows[5] = [14, 480, 120, 4, 0, 1, 460, 500, 0, 0]
    # rooms 4-5 (x 512-767): the other objects, then the goal. A row's columns are those its
    # updater in GameScene reads; group (column 1) links a camera to its turret.
    rows[3] = [26, 540, 120, 84]                      # door: x, y, first frame; opens when near
    rows[2] = [6, 560, 120, 2, 0, 0]                  # tile door, armed (2): opens when approached
    rows[16] = [18, 580, 120, 62]                     # terminal
    rows[6] = [16, 596, 120]                          # restart point, refills the power
    rows[8] = [2, 628, 119]                           # mine: goes off when the feet are at y + 1
    rows[18] = [25, 516, 120, 3]                      # decoration
    # noise sensor: group, x, y (its room), the noise that starts the beams of its group
    rows[15] = [13, 2, 648, 16, 30]
    # beam: group, 2 unused, x, y, 2 unused, min angle, max angle, -1 = min to max, latch, on
    rows[12] = [8, 2, 0, 0, 656, 16, 0, 0, 260, 300, -1, 0, 0]
    # laser: group, target, x1, y1, x2, y2, -1 = always on, 2 = level, on, no slide
    rows[10] = [5, -1, 1, 684, 92, 716, 92, -1, 2, 1, 0, 0, 0, 0]
    # blade: group, x1, y1, x2, y2 (y2 above y1), angle, -1 = starts at x2, y2, 0 = it cuts
    rows[14] = [10, -1, 724, 95, 724, 20, 90, -1, 0]
    # camera: group, x, y, 5 unused, min angle, max angle, cone width, latch, -1 = min to max
    rows[9] = [3, 1, 740, 16, 0, 0, 0, 0, 0, 260, 280, 10, 0, -1]
    rows[11] = [7, 1, 750, 16]                        # turret: fires while its camera sees him
    return rows


# Level 1, THE COMPLEX: three rooms on one floor; the goal is the way into the last room, where the
# last guard (status 8) gives up when he first sees the player there
LEVEL1 = ['#' * 48] + ['#' + '.' * 46 + '#'] * 14 + ['#' * 48] * 5


def level1_objects():
    return [[18, 60, 120, 67],                        # terminal
            [0, 180, 120, 4, 0, 1, 150, 210, 0, 0],   # guard: patrols
            [26, 140, 120, 84],                       # door
            [18, 230, 120, 74],                       # terminal
            [0, 372, 120, 4, 8, 0, 360, 380, 0, 0]]   # the last guard


# Level 2, THE DUEL: one room (x 136-247, open at the top for the belt) over a pit; the floor (row 15)
# opens at x 176-199 once the trapdoor has taken five crates, and the goal lies below it
LEVEL2 = ['#' * 17 + '.' * 14 + '#'] * 15 + ['#' * 32] \
    + ['#' * 17 + '.' * 14 + '#'] * 14 + ['#' * 32] * 10


def level2_objects():
    rows = [[25, 8, 120, 0] for _ in range(19)]
    rows[0] = [18, 160, 120, 80]                      # terminal
    for i in range(5):                                # rows 2-6: crates on the belt, row 6 leading
        rows[2 + i] = [19, 112 + 32 * i, 8]
    rows[7] = [20, 192, 128, 0, 0]                    # trapdoor in the floor
    rows[8] = [7, 3, 176, 16, 0, 0, 270, 30, 0]       # guns of routes 2 and 3
    rows[9] = [7, 4, 208, 16, 0, 0, 270, 30, 0]
    # rows 10-13: the leader's routes; routes 0 and 1 share group 1 with both beams, so the beam
    # left working clears the route when the other is shot; routes 2 and 3 have a gun each
    for i, (x, group) in enumerate(((156, 1), (180, 1), (216, 3), (240, 4))):
        rows[10 + i] = [21, group, x, 120, 0]
    rows[14] = [22, 240, 112, 0, 4, 0]                # the leader
    rows[15] = [9, 232, 115]                          # energy pick-up
    rows[17] = [5, 1, 0, 152, 8, 152, 120, 1, 3, 0, 0, 0, 0, 0]   # beams of routes 0 and 1
    rows[18] = [5, 1, 0, 224, 8, 224, 120, 1, 3, 0, 0, 0, 0, 0]
    return rows


def level_map(lines, wall=2, space=1):
    return [len(lines[0]), len(lines)] + [wall if c == '#' else space for line in lines for c in line]


def resources(strip, sprite_set, table, shorts, flat):
    res = {}
    res[1028] = shorts([int(round(math.sin(math.radians(d)) * 10000)) for d in range(91)])
    player = [POSES.get(state, ([0], [0])) for state in range(77)]
    enemy = [ENEMY.get(state, ([0], [0])) for state in range(35)]
    tables = [player] * 3 + [enemy] * 2 + [[]]
    res[1024] = b''.join(table([pose[0] for pose in t]) for t in tables) \
        + b''.join(table([pose[1] for pose in t]) for t in tables)
    # layer 6 (set 4098, image 4096): 90 small images, the door 84-86 taller
    colours = [((i * 53) % 200 + 55, (i * 97) % 200 + 55, (i * 31) % 200 + 55) for i in range(90)]
    res[4096], rows = strip([(8, 32 if 84 <= i <= 86 else 8, c, -4, -32 if 84 <= i <= 86 else -8)
                             for i, c in enumerate(colours)])
    res[4098] = sprite_set(4096, rows)
    res[16384], rows = strip([(w, h, c, -(w // 2), -h) for w, h, c in PLAYER_IMAGES])
    res[16385] = sprite_set(16384, rows)
    res[13312], rows = strip([(w, h, c, -(w // 2), -h) for w, h, c in ENEMY_IMAGES])
    res[13313] = sprite_set(13312, rows)
    # each level: map just below its music, tile image above it (16 flat tiles), objects 1025+
    # (a wall is tile 1 in level 0 and tile 3 in levels 1 and 2, Actor.SOLID_TILES; the space is
    # tile 0 in level 0 and tile 1 in levels 1 and 2, which the map draws)
    res[2050] = strip([(8, 8, (110, 110, 140) if tile else (235, 235, 225), 0, 0) for tile in range(16)])[0]
    res[2048] = shorts([2050, 8, 8] + level_map(LEVEL0))
    header = [24, 120, 752, 120, 1, 4, 250, 80, 280, 120]
    res[1025] = shorts(header) + table(level0_objects())
    levels = ((8192, (90, 120, 110), LEVEL1, [24, 120, 276, 120, 0, 4], level1_objects()),
              (11264, (140, 100, 90), LEVEL2, [152, 80, 184, 240, 0, 4], level2_objects()))
    for level, (base, wall, lines, header, objects) in enumerate(levels):
        res[base + 2] = strip([(8, 8, wall if tile == 3 else (235, 235, 225), 0, 0) for tile in range(16)])[0]
        res[base] = shorts([base + 2, 8, 8] + level_map(lines, 4, 2))
        res[1026 + level] = shorts(header) + table(objects)
    return res
