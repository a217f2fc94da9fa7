#!/usr/bin/env python3
# ================================================================
# gen_data.py — writes the placeholder data set under src/main/resources/res/
# ================================================================
# The real game's art, text and maps are not available. This script makes the plainest set that
# the code can run on: every image is one flat colour, every text a short English placeholder
# that names its role, and two small maps. Run from anywhere:  python3 tools/gen_data.py
# The output is the same byte for byte on every run (standard library only).
#
# Files (formats are documented at the tops of the Java readers):
#   cfg    counts, map-image bitmask, sprite types, angle tables, text styles (GameCanvas.init)
#   a      the sprite sheets (SpriteFrames)
#   t      the strings (GameCanvas.loadStrings)
#   snd    four silent MIDI files (GameCanvas.loadSounds)
#   l10    start map, l1 second map (Camera.loadMap, Sprite.loadSlots)
#   i<N>.png, loading.png, splash*.png, textBack.png, title.png, cg1.png, cg2.png
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

# ----------------------------------------------------------------
# Images: index -> (colour, role). /res/i<N>.png; slot 0 is never loaded. A sheet's image is sized
# to hold its frames (all frames start at the image's top-left corner); tilesets are 16 x 16.
# ----------------------------------------------------------------
IMAGES = {
    1: (0x3060E0, 'party characters (types 0-3)'),
    2: (0x60D060, 'NPCs (types 4-17, spare types)'),
    3: (0xC03030, 'monsters (types 18-27)'),
    4: (0xD0A030, 'chest (type 28)'),
    5: (0xFFFF40, 'cursor (type 36)'),
    6: (0x802020, 'enemy sheet (type 37)'),
    7: (0x404040, 'logo (type 38), drawn on white'),
    8: (0x34406A, 'UI (type 39); dark so white and yellow text reads on it'),
    9: (0x8070B0, 'portraits (type 40)'),
    10: (0xFF00FF, 'doors / zones / arena (type 46, never drawn)'),
    11: (0xFF00FF, 'event zones (type 47, never drawn)'),
    12: (0xE08020, 'battle command ring (type 48)'),
    13: (0x80A0D0, 'faces (type 52)'),
    14: (0x2E5A2E, 'tileset of map 10'),
    15: (0x5A4630, 'tileset of map 1'),
}
IMAGE_COUNT = 16

# Stand-alone images: name -> (width, height, colour).
PICTURES = {
    'loading.png': (16, 10, 0x808080),      # bar cap; column 15 is the 1-px fill
    'splash.png': (240, 320, 0x101830),     # title background, dark for the white menu text
    'splashCloud.png': (240, 60, 0x283048),
    'splashText.png': (200, 40, 0x384060),
    'textBack.png': (240, 40, 0x202020),
    'title.png': (200, 40, 0x506070),       # stage title picture (scene 14)
    'cg1.png': (240, 120, 0x304050),        # credits pictures (EVENT_end_story)
    'cg2.png': (240, 120, 0x503040),
}

# ----------------------------------------------------------------
# Sheets. A frame is (w, h, ox, oy, box, mark): region w x h at the image's corner, its top-left
# corner at (ox, oy) from the anchor, collision box and marker box {l, t, r, b} from the anchor.
# A sequence is (loop, velX, velY, [(frame, ticks), ...]); its index is the animation id.
# ----------------------------------------------------------------
NONE = (0, 0, 0, 0)
BODY = (-6, -8, 6, 0)        # a character's feet
HIT = (8, -16, 16, -8)       # marker of the one-tick hit frame: left != 0 (mirrored: -16)


def F(w, h, ox, oy, box=NONE, mark=NONE):
    return (w, h, ox, oy, box, mark)


def S(loop, vx, vy, steps):
    return (loop, vx, vy, steps)


# Every character sheet (party, NPC, monster): the unit animations 0..14 that BattleUnit plays,
# one sequence each in CHAR_SEQS below.
CHAR_FRAMES = [
    F(16, 24, -8, -24, BODY),        # 0 standing
    F(16, 22, -8, -22, BODY),        # 1 stepping (a 2-px bob)
    F(18, 22, -9, -22, BODY),        # 2 battle stance
    F(16, 24, -8, -24, BODY),        # 3 wind-up / recovery
    F(24, 24, -8, -24, BODY, HIT),   # 4 the hit frame
    F(16, 20, -8, -20, BODY),        # 5 hurt
    F(24, 8, -12, -8, BODY),         # 6 fallen
    F(16, 28, -8, -28, BODY),        # 7 casting / victory
]
WALK = [(0, 4), (1, 4)]
CHAR_SEQS = [
    S(1, 0, 0, [(0, 10)]),           # 0 idle facing left
    S(1, 0, 0, [(0, 10)]),           # 1 idle right
    S(1, 0, 0, [(0, 10)]),           # 2 idle down
    S(1, 0, 0, [(0, 10)]),           # 3 idle up
    S(1, -512, 0, WALK),             # 4 walk left, 2 px a tick
    S(1, 512, 0, WALK),              # 5 walk right
    S(1, 0, 512, WALK),              # 6 walk down
    S(1, 0, -512, WALK),             # 7 walk up
    S(1, 0, 0, [(2, 6), (3, 6)]),    # 8 battle stance (loops)
    S(0, 0, 0, [(3, 3), (4, 1), (3, 4)]),   # 9 attack: one 1-tick hit frame
    S(0, 0, 0, [(7, 4), (4, 1), (3, 4)]),   # 10 skill attack: one 1-tick hit frame
    S(0, 0, 0, [(5, 8)]),            # 11 hurt
    S(0, 0, 0, [(2, 8)]),            # 12 hurt while defending
    S(0, 0, 0, [(5, 4), (6, 12)]),   # 13 fall
    S(0, 0, 0, [(7, 12)]),           # 14 cast / victory
]

# UI sheet (type 39): sequence id -> (w, h, ox, oy); each one frame. Ids as GameCanvas draws them.
UI_PARTS = [
    (240, 33, -120, 0),   # 0 menu top bar, anchored top-centre
    (5, 5, 0, 0),         # 1 panel top-left corner (panelLayouts[2])
    (4, 1, 0, 0),         # 2 left edge, 1 px tall (drawn once per pixel row)
    (5, 5, 0, 0),         # 3 bottom-left corner
    (1, 4, 0, 0),         # 4 top edge, 1 px wide (drawn once per pixel column)
    (1, 4, 0, 0),         # 5 bottom edge
    (5, 5, 0, 0),         # 6 top-right corner
    (4, 1, 0, 0),         # 7 right edge
    (5, 5, 0, 0),         # 8 bottom-right corner
    (5, 5, 0, 0),         # 9 page top-left corner
    (5, 5, 0, 0),         # 10 page top-right corner
    (5, 5, 0, 0),         # 11 page bottom-left corner
    (16, 15, 0, 0),       # 12 page bottom-right ornament
    (86, 10, 0, 0),       # 13 logo plate, top right
    (10, 8, -5, -8),      # 14 battle marker / more-arrow (loops; second frame below)
    (4, 22, 0, 0),        # 15 tab left end
    (1, 22, 0, 0),        # 16 tab middle, 1 px
    (4, 22, 0, 0),        # 17 tab right end
    (5, 7, 0, 0),         # 18 bar left cap, drawn at bar x - 5, y - 2
    (1, 1, 0, -1),        # 19 HP fill: a 1-px line above the bar, so the red bar under it shows
    (1, 1, 0, -1),        # 20 MP fill: likewise over the black bar
    (1, 3, 0, 0),         # 21 empty part of a bar: covers the bar colour
    (4, 9, 10, 0),        # 22 bar right cap, drawn at bar end - 10, so ox 10 puts it past the end
    (16, 16, 0, 0),       # 23 panel fill (tiled)
    (131, 3, 0, 0),       # 24 strip under the page boxes (drawn at x 0 and 131)
    (8, 6, 0, 0),         # 25 dialog bottom-left
    (8, 6, 0, 0),         # 26 dialog bottom-right
    (1, 6, 0, 0),         # 27 dialog bottom, 1 px (drawn once per pixel column)
] + [(5, 5, 0, 0)] * 8 + [  # 28..35 spare panel parts (panelLayouts[4], unused by the code)
    (48, 18, 0, 0),       # 36 soft-key hint, bottom right
    (5, 5, 0, 0),         # 37 spare
    (5, 5, 0, 0),         # 38 spare
    (5, 5, 0, 0),         # 39 spare
    (8, 12, 0, 0),        # 40 selection pointer
]
UI_MARKER_FRAME2 = F(10, 8, -5, -10)   # 14's second frame: the marker bobs 2 px
UI_SEQS = [S(0, 0, 0, [(i, 1)]) for i in range(len(UI_PARTS))]
UI_SEQS[14] = S(1, 0, 0, [(14, 8), (len(UI_PARTS), 8)])   # the battle marker loops

# Type 46 (invisible): sequence id -> (collision box, marker box). Markers as BattleUnit reads
# them (interact, startBattle, moveLeaderTo):
# left 0 door on contact (top = target map + 1), 2 battle zone, 3 arena (right 1 = bound camera).
DOOR_BOX = (-16, 4, 16, 20)   # below the anchor: a leader put on the door does not touch it
MARKS_46 = [
    (NONE, (4, 0, 0, 0)),           # 0 map area (camera bounds); marker left 4 = inert
    (NONE, (4, 0, 0, 0)),           # 1 spare, inert
    (DOOR_BOX, (0, 1 + 1, 0, 0)),   # 2 door to map 1
    (DOOR_BOX, (0, 10 + 1, 0, 0)),  # 3 door to map 10
    (NONE, (2, 0, 0, 0)),           # 4 battle zone
    (NONE, (3, 0, 1, 0)),           # 5 arena marker
]
EVENT_SCRIPT_COUNT = 53   # type 47: one empty sequence per BattleUnit.eventScripts index

# sheet index -> (image, frames, sequences, role)
SHEETS = [
    (1, CHAR_FRAMES, CHAR_SEQS, 'party'),
    (2, CHAR_FRAMES, CHAR_SEQS, 'NPCs'),
    (3, CHAR_FRAMES, CHAR_SEQS, 'monsters'),
    (4, [F(16, 14, -8, -14, (-8, -10, 8, 0)),      # closed chest (solid)
         F(16, 8, -8, -8, (-8, -10, 8, 0))],       # open chest
     [S(1, 0, 0, [(0, 1)]), S(1, 0, 0, [(0, 1)]),  # 0, 1 spare
      S(0, 0, 0, [(1, 1)]),                        # 2 open
      S(1, 0, 0, [(0, 1)])], 'chest'),             # 3 closed, reward 0
    (5, [F(8, 8, -4, -36), F(8, 8, -4, -34)],
     [S(1, 0, 0, [(0, 6), (1, 6)])], 'cursor above the target'),
    (6, [F(16, 24, -8, -24, BODY)], [S(1, 0, 0, [(0, 10)])], 'enemy sheet'),
    (7, [F(120, 40, -60, -20), F(100, 30, -50, -15)],
     [S(0, 0, 0, [(0, 20)]), S(0, 0, 0, [(1, 20)])], 'logo'),
    (8, [F(w, h, ox, oy) for (w, h, ox, oy) in UI_PARTS] + [UI_MARKER_FRAME2], UI_SEQS, 'UI'),
    (9, [F(64, 80, 0, -80)], [S(1, 0, 0, [(0, 1)])] * 5, 'portraits 0..4'),
    (10, [F(0, 0, 0, 0, box, mark) for (box, mark) in MARKS_46],
     [S(1, 0, 0, [(i, 1)]) for i in range(len(MARKS_46))], 'doors, zones, arena'),
    (11, [F(0, 0, 0, 0)], [S(1, 0, 0, [(0, 1)])] * EVENT_SCRIPT_COUNT, 'event zones'),
    (12, [F(20, 20, -10, -10), F(26, 26, -13, -13)],
     [S(1, 0, 0, [(0 if i < 6 else 1, 1)]) for i in range(12)], 'command ring: 1..5, lit 7..11'),
    (13, [F(32, 40, 0, 0)], [S(1, 0, 0, [(0, 1)])] * 4, 'faces 0..3'),
]
UI_SHEET = 7   # the text styles name it as their (empty) glyph sheet

# ----------------------------------------------------------------
# Sprite types 0..52: (sheet, default animation, priority). Priority orders drawing (higher on
# top); sprites of one priority are sorted by y.
# ----------------------------------------------------------------
SPARE = (1, 2, 2)   # unused types look like NPCs
TYPES = ([(0, 2, 2)] * 4            # 0-3 party
         + [(1, 2, 2)] * 14         # 4-17 NPCs, 17 the shopkeeper
         + [(2, 2, 2)] * 10         # 18-27 monsters
         + [(3, 3, 2)]              # 28 chest
         + [SPARE] * 7              # 29-35
         + [(4, 0, 4),              # 36 cursor
            (5, 0, 0),              # 37 enemy sheet
            (6, 0, 0),              # 38 logo
            (7, 14, 0),             # 39 UI
            (8, 0, 0)]              # 40 portraits
         + [SPARE] * 5              # 41-45
         + [(9, 0, 0),              # 46 doors, zones, arena
            (10, 0, 0),             # 47 event zones
            (11, 0, 0),             # 48 command ring
            SPARE,                  # 49
            (1, 2, 2),              # 50 spawned by some event scripts
            SPARE,                  # 51
            (12, 0, 0)])            # 52 faces

# Text styles (labels 0..4): (colour). No glyphs: the system font draws in the style colour.
STYLES = [0x909090,   # 0 inactive tab
          0xFFE040,   # 1 active tab, titles
          0xA0A0A0,   # 2 grey
          0xFFFFFF,   # 3 white
          0xFFFFFF]   # 4 white

# ----------------------------------------------------------------
# Strings (/res/t). Ids not listed get a placeholder from role() below.
# ----------------------------------------------------------------
STRING_COUNT = 613
STRINGS = {
    0: 'New game', 1: 'Continue', 2: 'Sound: ', 3: 'Help', 4: 'About', 5: 'Exit',   # title menu
    6: 'on', 7: 'off',                                                              # after "Sound: "
    9: 'Save', 10: 'Load', 11: 'Sound: ', 12: 'Help', 13: 'Back to title',         # system menu
    16: 'Exit the game?',
    18: 'You were defeated. Load the saved game?',
    19: 'Back to the title screen?',
    20: 'Load the saved game?',
    21: 'Cancel', 22: 'Yes', 23: 'No',                                              # soft keys
    27: 'Enable sound?',
    28: 'Help (string 28)+Arrows or 2 4 6 8: walk+Fire or 5: talk, open, confirm'
        '+Left soft key: menu+Right soft key: back',
    29: 'About (string 29)+Placeholder data set+Art, text and maps are stand-ins'
        '+Made by tools/gen_data.py',
    31: 'Stage 1 intro (string 31). You arrive in a placeholder village. Talk to the villager, '
        'visit the shop, open the chest and beware of the monster to the south-west.',
    32: 'Hero 32', 33: 'Ally 33', 34: 'Ally 34', 35: 'Ally 35',                     # class names
    36: 'Unequip', 37: 'Equip', 38: 'Use', 39: 'Buy', 40: 'Sell',                   # popup actions
    41: 'Attack', 42: 'Skill', 43: 'Item', 44: 'Defend', 45: 'Flee',
    52: 'No quest',
    53: 'Stage 1 (string 53)', 54: 'A placeholder village (string 54)',
    151: 'Dialog line 151: Hello, traveller. I am the villager who stands near the start of the '
         'map. This greeting is long on purpose, so that it wraps onto more than two lines and '
         'the two-line dialog box has to page through it.',
}
# Item rows of BattleUnit.actionData: (kind, first row, name id of each row); the description id
# is the name id + 1.
ITEM_ROWS = [
    ('Weapon', 1, [55, 57, 59, 61, 65, 67, 69, 71, 73, 75, 77, 79]),
    ('Armor', 13, [81, 83, 85, 87, 89, 91, 93, 95, 97]),   # row 22 reuses 91
    ('Item', 36, list(range(101, 124, 2))),
    ('Skill', 23, list(range(125, 150, 2))),
]


def role(i):
    """Placeholder text for a string id the table above does not list."""
    for kind, first, names in ITEM_ROWS:
        for k, n in enumerate(names):
            if i == n:
                return '%s %d' % (kind, first + k)
            if i == n + 1:
                return 'About %s %d' % (kind.lower(), first + k)
    if 46 <= i <= 49 or 152 <= i <= 168:
        return 'Event message %d' % i
    if 169 <= i <= 200:
        k = (i - 169) >> 1
        return 'Quest %d' % k if i % 2 == 1 else 'Quest %d: placeholder task (string %d)' % (k, i)
    if i >= 201:
        return 'Dialog line %d' % i
    return 'Unused text %d' % i

# ----------------------------------------------------------------
# Maps: '#' wall (attribute 10, solid), anything else floor (attribute 0); every tile is tile 0
# of the map's one-colour tileset. A digit or letter marks the tile of that slot's position
# (a = 10) and is checked against the slot table.
# Slot flags: VISIBLE is drawn; TRIGGER is spawned when the map loads and never despawned.
# Slot 0 must be the type 0 leader slot (event scripts call unit 0 the leader; party members
# attach to the slot of their type, so there are no slots of types 1-3).
# ----------------------------------------------------------------
VISIBLE = 0x800
TRIGGER = 0x400

MAP10_TILESET = 14
MAP10 = [
    '################################################################',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#.................................................3............#',
    '#..............................................................#',
    '#..............................................................#',
    '#....................................................#.........#',
    '#....................................................#.........#',
    '#......................a.....................1....0..#.........#',
    '#....................................................#.........#',
    '#....................................................#.........#',
    '#.................................................9............#',
    '#............................................4.................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#...........................................................8..#',
    '#..............................................................#',
    '#....................................2.........................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#....................................5.........................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#.......6......................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '#..............................................................#',
    '################################################################',
]
# (type, flags, animation, x, y, bounds l t r b, role)
MAP10_SLOTS = [
    (0, 0, 3, 800, 200, (784, 168, 816, 208), 'leader slot: new game starts here (stageTable)'),
    (4, VISIBLE, 2, 720, 200, (704, 168, 736, 208), 'villager: talks dialogTable[0] = string 151'),
    (46, TRIGGER, 4, 600, 440, (440, 360, 760, 680), 'battle zone around the monster'),
    (17, VISIBLE, 2, 800, 120, (784, 88, 816, 128), 'shopkeeper'),
    (28, VISIBLE, 3, 720, 260, (704, 228, 736, 268), 'chest of reward 0'),
    (19, VISIBLE, 2, 600, 520, (540, 460, 660, 580), 'monster; bounds = aggro area'),
    (46, TRIGGER, 5, 136, 592, (16, 432, 256, 752), 'arena: the battle view (240x320 floor)'),
    (46, TRIGGER, 0, 8, 8, (16, 16, 1008, 752), 'map area: default camera bounds'),
    (46, TRIGGER, 2, 960, 400, (944, 380, 976, 424), 'door to map 1 (walk down onto it)'),
    (47, 0, 52, 800, 252, (760, 240, 840, 264), 'event 52: message, quest 1, auto-save'),
    (47, 0, 15, 370, 200, (360, 100, 380, 300), 'event 15: talk, walk to 235,145, credits'),
]

MAP1_TILESET = 15
MAP1 = [
    '################################',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#...............3..............#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#...............0..............#',
    '#..............................#',
    '#...............2..............#',
    '#..............................#',
    '#..............................#',
    '################################',
]
MAP1_SLOTS = [
    (0, 0, 3, 256, 288, (240, 256, 272, 296), 'leader slot'),
    (46, TRIGGER, 0, 8, 8, (16, 16, 496, 368), 'map area: default camera bounds'),
    (46, TRIGGER, 3, 256, 320, (240, 300, 272, 344), 'door to map 10: arrivals from map 10 land here'),
    (47, 0, 14, 256, 192, (192, 176, 320, 208), 'event 14: rain, leader to 95,250, two dialogs'),
]

MAPS = {10: (MAP10_TILESET, MAP10, MAP10_SLOTS), 1: (MAP1_TILESET, MAP1, MAP1_SLOTS)}
MAP_COUNT = 11   # maps 0..10; only 1 and 10 are shipped

# Sounds: GameCanvas.soundLengths; each a silent MIDI file of exactly that size.
SOUND_SIZES = [5869, 2317, 2528, 6510]


# ================================================================
# Writers
# ================================================================

def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def png(w, h, rgb):
    def chunk(kind, data):
        return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b'\x00' + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def sheet_bytes(image, frames, seqs):
    out = [be('bh', image, len(frames))]
    for (w, h, ox, oy, box, mark) in frames:
        out.append(be('14h', 0, 0, w, h, ox, oy, *(box + mark)))
    out.append(be('h', len(seqs)))
    for (loop, vx, vy, steps) in seqs:
        out.append(be('bhhb', loop, vx, vy, len(steps)))
        for (frame, ticks) in steps:
            out.append(be('hb', frame, ticks))
    return b''.join(out)


def image_size(index):
    if index in (MAP10_TILESET, MAP1_TILESET):
        return 16, 16
    w = h = 1
    for (image, frames, _, _) in SHEETS:
        if image == index:
            for f in frames:
                w, h = max(w, f[0]), max(h, f[1])
    return w, h


def map_images(tileset, slots):
    used = {tileset, SHEETS[TYPES[36][0]][0]}   # the cursor is on every map
    for (t, _, _, _, _, _, _) in slots:
        used.add(SHEETS[TYPES[t][0]][0])
    return used


def cfg_bytes():
    out = [be('bbb', len(SHEETS), IMAGE_COUNT, MAP_COUNT)]
    bits = bytearray((IMAGE_COUNT * MAP_COUNT + 7) // 8)
    for m, (tileset, _, slots) in MAPS.items():
        for img in map_images(tileset, slots):
            b = img * MAP_COUNT + m
            bits[b >> 3] |= 1 << (b & 7)   # MathUtil.readBitmask: low bit first
    out.append(bytes(bits))
    out.append(be('B', len(TYPES)) + b''.join(be('bbbb', s, a, p, 0) for (s, a, p) in TYPES))
    # MathUtil.readTables: sine of 0..64 (a quarter turn) x 1024; angle (0..64 = quarter turn)
    # whose tangent is i / 64.
    out.append(be('h', 65) + b''.join(be('h', round(math.sin(i * math.pi / 128) * 1024))
                                      for i in range(65)))
    out.append(be('h', 65) + bytes(round(math.atan(i / 64) * 128 / math.pi) for i in range(65)))
    out.append(be('B', len(STYLES)) + b''.join(be('bih', UI_SHEET, c, 0) for c in STYLES))
    return b''.join(out)


def strings_bytes():
    out = [be('h', STRING_COUNT)]
    for i in range(STRING_COUNT):
        s = STRINGS.get(i, role(i))
        assert len(s) <= 512, i   # GameCanvas.charBuffer
        out.append(be('h', len(s)) + s.encode('utf-16-be'))
    return b''.join(out)


def midi(size):
    # MThd, then one MTrk: a text meta event padding to the size, and End of Track.
    def vlq(n):
        b = [n & 127]
        while n > 127:
            n >>= 7
            b.insert(0, (n & 127) | 128)
        return bytes(b)
    fixed = 14 + 8 + 3 + 4
    n = next(n for n in (size - fixed - k for k in (1, 2, 3, 4)) if len(vlq(n)) == size - fixed - n)
    text = (b'silent placeholder ' * (n // 19 + 1))[:n]
    track = b'\x00\xff\x01' + vlq(n) + text + b'\x00\xff\x2f\x00'
    data = b'MThd' + be('IhhH', 6, 0, 1, 96) + b'MTrk' + be('I', len(track)) + track
    assert len(data) == size
    return data


def map_bytes(tileset, rows, slots):
    h, w = len(rows), len(rows[0])
    assert all(len(r) == w for r in rows)
    for y, r in enumerate(rows):
        for x, c in enumerate(r):
            if c not in '#.':
                sx, sy = slots[int(c, 36)][3:5]
                assert (sx >> 4, sy >> 4) == (x, y), 'slot %s is not on its map mark' % c
    tiles = bytes(w * h)
    attrs = bytes(10 if c == '#' else 0 for r in rows for c in r)
    out = [be('bhh', tileset, w, h), tiles, attrs, be('h', len(slots))]
    for (t, flags, anim, x, y, bounds, _) in slots:
        out.append(be('8h', t | flags, anim, x, y, *bounds))
    return b''.join(out)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        'cfg': cfg_bytes(),
        'a': b''.join(sheet_bytes(img, fr, sq) for (img, fr, sq, _) in SHEETS),
        't': strings_bytes(),
        'snd': be('hi', len(SOUND_SIZES), 0) + b''.join(midi(n) for n in SOUND_SIZES),
    }
    for m, (tileset, rows, slots) in MAPS.items():
        files['l%d' % m] = map_bytes(tileset, rows, slots)
    for i, (colour, _) in IMAGES.items():
        files['i%d.png' % i] = png(*image_size(i), colour)
    for name, (w, h, colour) in PICTURES.items():
        files[name] = png(w, h, colour)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('wrote %d files to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
