"""The levels' data for make_resources: frame tables, the sine table, sprites, maps and objects."""
import math


def resources(strip, sprite_set, table, shorts, flat):
    res = {}
    res[1028] = shorts([int(round(math.sin(math.radians(d)) * 10000)) for d in range(91)])
    res[1024] = b''.join(table([[0]]) for _ in range(12))
    res[4096], rows = strip([(12, 36, (0, 200, 0), -6, -36)] * 40)
    res[4098] = sprite_set(4096, rows)
    return res
