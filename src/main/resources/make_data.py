#!/usr/bin/env python3
"""Writes the game's data files beside this script, in the formats the code reads.

r        46 big-endian offsets, then the packed entries (placeholder PNGs, MIDI tracks 21..25);
         a negative offset is minus the size of a separate file named by its index.
l        the string table: one language, English.
m        the menu script.
7, 8     track and rider textures; 30, 31 rider and shadow; 33..44 the rider's actions
         (placeholder bytes for the renderer stand-in; an action begins with its frame count).
26       the stage: figures, segments, obstacles, cameras, markers, waypoints.
27       the camera path; 28 the collision mesh; 29 its grid.
Run: python3 make_data.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def short(*values):
    return b"".join(struct.pack(">h", v) for v in values)


def ubyte(*values):
    return bytes(values)


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def png(width, height, rgb):
    """A blank placeholder image of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def midi(track):
    """A valid MIDI file whose one track is empty and lasts `track` beats, so each track differs."""
    ticks = track * 96
    end = bytes([0x80 | ticks >> 7, ticks & 0x7f]) + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(end)) + end


# ---------------------------------------------------------------- strings (l)
STRINGS = {
    0: "Mission",
    1: "Main menu", 2: "Continue", 3: "New game", 4: "High scores", 5: "Options", 6: "Help",
    7: "Exit", 8: "Music", 9: "on", 10: "off", 11: "Language",
    12: "Steer with LEFT and RIGHT. FIRE jumps, higher from a ramp or a rail. In the air 1, 2 and 3"
        " grab, 7 spins and 9 twists: land before the trick ends or you crash. On a rail keep your"
        " balance with LEFT and RIGHT. Pickups raise your boost. Press 0 to read the mission again.",
    13: "Do you really want to quit?", 14: "Choose mode", 15: "Training", 16: "Missions",
    17: "Race", 18: "Tournament", 19: "Choose level",
    20: "Left carve", 21: "Right carve", 22: "Indy grab", 23: "Method grab", 24: "Stalefish grab",
    25: "Spin", 26: "Twist", 27: "Ramp", 28: "Rail", 29: "Power-up", 30: "Pickup",
    31: "Landed +%U", 32: "Crash!", 33: "Quit", 34: "Select", 35: "Back", 36: "Yes", 37: "No",
    39: "Languages",
    40: "Training %U: ride over the ramp and land cleanly.",
    41: "Training %U: jump with FIRE, press 1 in the air for a grab and land cleanly.",
    42: "Training %U: jump with FIRE, press 2 in the air for a grab and land cleanly.",
    43: "Training %U: jump with FIRE, press 3 in the air for a grab and land cleanly.",
    44: "Training %U: jump high from the ramp with FIRE, spin with 7 and land cleanly.",
    45: "Training %U: jump high from the ramp with FIRE, twist with 9 and land cleanly.",
    46: "Training %U: ride the rail, keeping your balance with LEFT and RIGHT.",
    58: "Race: ride to the finish. Your score enters the high-score table.",
    59: "Tournament round %U: ride to the finish. Your score enters the high-score table.",
    60: "Well done!\\nScore: %U", 61: "Failed.\\nScore: %U",
    69: "OK", 70: "OK", 71: "Back", 73: "Yes", 74: "No", 75: "Do you want sound?",
    82: "High scores", 119: "New high score! Rank ", 120: "Not in the top ", 123: "Retry",
    124: "Choose level",
}
for level in range(1, 12):
    STRINGS[46 + level] = ("Level %d" % level if level < 11 else "Final mission") + \
        ": score at least %U points before the finish. You have four minutes."
for level in range(1, 11):
    STRINGS[99 + level] = "Level %d" % level


def strings_file():
    languages = [("en-US", "English")]
    count = len(languages)
    start = 2 + 7 * count + 520 * count + 4
    block = b""
    offsets = []
    for i in range(130):
        offsets.append(start + len(block))
        block += utf(STRINGS.get(i, ""))
    out = short(count) + b"".join(utf(code) for code, _ in languages)
    out += b"".join(struct.pack(">130i", *offsets) for _ in languages)
    out += struct.pack(">i", len(block)) + block
    return out + b"".join(utf(name) for _, name in languages)


# ---------------------------------------------------------------- menu script (m)
OK, BACK, EXIT = 4, 2, 7
SELECT = [(34, OK), (35, BACK)]


def list_scene(title, commands, items, mode=0):
    """items: (key, type, label, target, mask, subtexts, values)."""
    body = ubyte(mode) + short(title, -1) + ubyte(len(commands))
    body += b"".join(short(label) + ubyte(kind) for label, kind in commands)
    body += ubyte(len(items), sum(len(i[5]) for i in items), sum(len(i[6]) for i in items))
    for key, kind, label, target, mask, subtexts, values in items:
        body += ubyte(key, kind) + short(label, -1) + ubyte(target, mask, len(subtexts))
        body += short(*subtexts) + ubyte(len(values), *values)
    return body


def item(label, target, values=(), key=0, kind=0):
    # Bit 0 goes to the target; bit 5 sets the (key, value) pairs first.
    return (key, kind, label, target, 0x21 if values else 1, (), values)


MAIN, LANGUAGES, START, SCORES, OPTIONS, HELP, QUIT, MODES, LEVELS = range(1, 10)
SCENES = {
    MAIN: ubyte(0, MAIN, MAIN) + list_scene(1, [(34, OK), (7, EXIT)], [
        item(2, START, (18, 1), key=17, kind=1),
        item(3, MODES), item(4, SCORES), item(5, OPTIONS), item(6, HELP), item(7, QUIT)]),
    LANGUAGES: ubyte(0, OPTIONS, OPTIONS) + ubyte(0) + short(39, -1) + ubyte(2) + short(69) + ubyte(OK)
    + short(35) + ubyte(BACK),
    START: ubyte(3, MAIN, MAIN),
    SCORES: ubyte(4, MAIN, MAIN),
    OPTIONS: ubyte(0, MAIN, MAIN) + list_scene(5, SELECT, [
        (11, 0, 8, 0, 4, (9, 10), ()),
        item(11, LANGUAGES, key=14, kind=1)]),
    HELP: ubyte(2, MAIN, MAIN) + ubyte(1) + short(12),
    QUIT: ubyte(1, MAIN, MAIN) + ubyte(0) + short(33, -1) + ubyte(2) + short(36) + ubyte(OK) + short(37)
    + ubyte(BACK) + short(13) + ubyte(2, 0),
    MODES: ubyte(0, MAIN, MAIN) + list_scene(14, SELECT, [
        item(15, START, (21, 2, 18, 0)), item(16, LEVELS, (21, 3, 18, 0)),
        item(17, START, (21, 4, 18, 0)), item(18, START, (21, 5, 38, 2, 18, 0))]),
    LEVELS: ubyte(0, START, MODES) + list_scene(19, SELECT, [
        item(99 + level, START, (26, level), key=26 + level, kind=0 if level == 1 else 1)
        for level in range(1, 11)]),
}
# Soft-key label colour, then background, border and text of box modes 0 and 1, the highlighted
# row, rows not available, and the title.
TABLE = [0xffffff, 0x203060, 0xffffff, 0xffffff, 0xffffff, 0x000000, 0x000000, 0x4080ff, 0x808080,
         0xffd040]


def menu_file():
    count = len(SCENES)
    header_size = 1 + 2 * count + 40
    offsets, body = [], b""
    for i in range(1, count + 1):
        offsets.append(header_size + len(body) - (2 * i + 1))
        body += SCENES[i]
    return ubyte(count) + short(*offsets) + struct.pack(">10i", *TABLE) + body


# ---------------------------------------------------------------- stage, path and mesh
SLOPE = 0.2          # the track falls 0.2 units a unit of y
END = 8000           # the track runs from y 0 to END, between x -EDGE and EDGE
EDGE = 1000
BANK = 1500          # banks rise at 45 degrees for this far round the track
RAMP = (2000, 2400, 300, 150)     # y from, y to, half width, height
RAIL = (3600, 4200, 30, 20)       # y from, y to, half width, height; it rises over 2 units


def ground(y):
    return -SLOPE * min(max(y, 0), END)


def height(x, y):
    z = ground(y) + max(abs(x) - EDGE, -y, y - END, 0)
    y0, y1, half, rise = RAMP
    if y0 <= y <= y1 and abs(x) <= half:
        z += rise * (y - y0) / (y1 - y0)
    y0, y1, half, rise = RAIL
    if y0 - 2 <= y <= y1 and abs(x) <= half:
        z += rise * min(1, (y - y0 + 2) / 2.0)
    return int(round(z))


def attribute(x, y):
    if abs(x) > EDGE or y < 0 or y > END:
        return 2
    if RAMP[0] < y < RAMP[1] and abs(x) < RAMP[2]:
        return 30
    if RAIL[0] - 2 < y < RAIL[1] and abs(x) < RAIL[2]:
        return 20
    return 1


def mesh_files():
    xs = [-EDGE - BANK, -EDGE, -RAMP[2] - 30, -RAMP[2], -RAIL[2] - 30, -RAIL[2], RAIL[2], RAIL[2] + 30,
          RAMP[2], RAMP[2] + 30, EDGE, EDGE + BANK]
    ys = sorted(set(list(range(-BANK, END + BANK + 1, 500)) + [RAMP[0], RAMP[1], RAMP[1] + 2,
                RAIL[0] - 2, RAIL[0], RAIL[1], RAIL[1] + 2]))
    vertices = [(x, y, height(x, y)) for y in ys for x in xs]
    faces = []
    for j in range(len(ys) - 1):
        for i in range(len(xs) - 1):
            a, b = j * len(xs) + i, j * len(xs) + i + 1
            c, d = a + len(xs), b + len(xs)
            for tri in ((a, b, d), (a, d, c)):
                cx = sum(vertices[v][0] for v in tri) / 3.0
                cy = sum(vertices[v][1] for v in tri) / 3.0
                faces.append(tri + (attribute(cx, cy),))
    mesh = short(len(vertices)) + b"".join(short(*v) for v in vertices) + short(len(faces))
    mesh += b"".join(short(a, b, c) + ubyte(kind) for a, b, c, kind in faces)
    min_x, max_x = min(0, xs[0]), max(0, xs[-1])
    min_y, max_y = min(0, ys[0]), max(0, ys[-1])
    cols, rows = 20, 44
    range_x, range_y = max_x - min_x + 1, max_y - min_y + 1
    grid = short(cols, rows)
    for row in range(rows):
        for col in range(cols):
            # The cell holds the x and y that Mesh.cellIndex maps to it.
            x0, x1 = min_x + col * range_x / cols, min_x + (col + 1) * range_x / cols
            y0, y1 = min_y + row * range_y / rows, min_y + (row + 1) * range_y / rows
            listed = [4 * f for f, face in enumerate(faces)
                      if min(vertices[v][0] for v in face[:3]) <= x1 and max(vertices[v][0] for v in face[:3]) >= x0
                      and min(vertices[v][1] for v in face[:3]) <= y1 and max(vertices[v][1] for v in face[:3]) >= y0]
            grid += short(len(listed), *listed)
    return mesh, grid


def transform(x, y, z):
    return short(x, y, z, 0, 0, 0, 4096)


def stage_file():
    figures = [b"TRCK", b"PICK", b"BOST"]
    out = short(len(figures)) + b"".join(struct.pack(">i", len(f)) + f for f in figures)
    # Obstacles: y and kind (1 pickup, 2 power-up); each is listed in the segment nearest to it.
    obstacles = [(1200, 1), (3000, 1), (5000, 1), (5300, 2)]
    segments = list(range(0, END, 1000))
    out += short(len(segments))
    for s, y in enumerate(segments):
        listed = [i for i, (oy, _) in enumerate(obstacles) if int(oy / 1000.0 + 0.5) == s]
        out += transform(0, y, height(0, y)) + short(0, 0) + ubyte(len(listed)) + short(*listed)
    out += short(len(obstacles))
    for y, kind in obstacles:
        out += transform(0, y, height(0, y) + 60) + short(kind, 0) + ubyte(kind)
    out += short(1) + transform(0, -1000, 300) + ubyte(0)
    out += short(1) + short(0, RAIL[0], height(0, RAIL[0]), 0, RAIL[1], height(0, RAIL[1]))
    waypoints = [300] + list(range(2000, END, 2000))
    out += short(len(waypoints)) + b"".join(short(0, y, height(0, y) + 120) for y in waypoints)
    return out


def camera_path():
    points = range(-1000, END + 2001, 100)
    return short(len(points)) + b"".join(short(0, y, int(-SLOPE * y) + 300) for y in points)


def main():
    separate = {7: b"TEX0", 8: b"TEX1", 26: stage_file(), 27: camera_path(), 30: b"RIDR", 31: b"SHDW"}
    separate[28], separate[29] = mesh_files()
    # Frame counts of the rider's twelve actions; files 33..44 in the order Player loads them.
    for number, frames in zip(range(33, 45), (8, 10, 10, 10, 8, 10, 10, 8, 8, 8, 10, 8)):
        separate[number] = short(frames) + b"ACT"
    packed = {0: png(64, 32, (255, 255, 255)), 2: png(100, 10, (40, 90, 200)), 3: png(14, 12, (255, 255, 255)),
              4: png(120, 60, (40, 90, 200)), 5: png(176, 208, (20, 40, 80)), 6: png(176, 30, (255, 255, 255)),
              9: png(128, 40, (200, 220, 240)), 10: png(50, 7, (255, 255, 255)), 11: png(112, 18, (255, 200, 0)),
              12: png(5, 6, (255, 0, 0)), 20: png(16, 16, (255, 200, 0))}
    for track in range(21, 26):
        packed[track] = midi(track)
    offsets, body = [], b""
    for i in range(46):
        if i in separate:
            offsets.append(-len(separate[i]))
        else:
            # Entries without data are empty; 45 is the end mark.
            offsets.append(184 + len(body))
            body += packed.get(i, b"")
    files = {"r": struct.pack(">46i", *offsets) + body, "l": strings_file(), "m": menu_file()}
    files.update((str(i), data) for i, data in separate.items())
    for name, data in files.items():
        with open(os.path.join(HERE, name), "wb") as out:
            out.write(data)


if __name__ == "__main__":
    main()
