#!/usr/bin/env python3
"""Writes the twenty placeholder resource packs /a ... /u under src/main/resources/.
Each pack is `u16 count, i32 offset[count]` (offsets relative to the header end, the last one an
end sentinel) followed by the entries. It writes: /a sine table; /b menu background PNG; /c two
fonts (one filled-rectangle module per glyph), HUD sprite, charMap; /d menu sprite and the 25
game sprites (filled rectangles, one colour per slot); /e the global byte/short/int tables, level
config, mission/spawn/closing scripts, race paths; /f,/u level objects (road nodes, start points,
pedestrian spawns, parked car, hospital, mission spots); /g,/r map tile sprite and shade nibbles;
/h,/s block index and tile blocks (6x6 blocks of crossroads); /i-/m empty sprite packs; /n 24
minimal MIDI/AMR sounds; /o text banks 0, 1 (in game) and 2 (menus) with plain English labels;
/p loading-screen sprites and draw lists; /q the more-games PNGs; /t logo PNG and logo sprite.
All art is one-colour placeholder. Run from anywhere: python3 tools/make_packs.py
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
P = struct.pack


def pack(entries):  # container with end sentinel
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return P('<H', len(offs)) + b''.join(P('<i', o) for o in offs) + b''.join(entries)


def png(w, h, rgb):
    def chunk(t, d):
        return P('>I', len(d)) + t + d + P('>I', zlib.crc32(t + d) & 0xffffffff)
    row = b'\0' + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', P('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def blist(v): return bytes([len(v)]) + b''.join(P('<b', x) for x in v)
def slist(v): return bytes([len(v)]) + b''.join(P('<h', x) for x in v)
def btab(rows): return bytes([len(rows)]) + b''.join(blist(r) for r in rows)
def stab(rows): return bytes([len(rows)]) + b''.join(slist(r) for r in rows)
def itab(rows): return bytes([len(rows)]) + b''.join(bytes([len(r)]) + b''.join(P('<i', x) for x in r) for r in rows)


def sprite(mods, parts, frames, nseq=1, pals=4, nrec=1):
    """mods: (argb, w, h) filled rectangles; parts: (module, dx, dy); frames: (part, x, y, w, h),
    one part each; nrec frame records (record k = frame k, time 1); nseq sequences of one record
    (record 0), so a sequence drawn at frame k < nrec shows frame k."""
    b = P('<BBI', 0, 0, 1) + P('<H', len(mods))
    b += b''.join(P('<BIBB', 0xFE, c, w, h) for c, w, h in mods)
    b += P('<H', len(parts)) + b''.join(P('<BbbB', m, dx, dy, 0) for m, dx, dy in parts)
    b += P('<H', len(frames)) + b''.join(P('<BBH', 1, 0, p) for p, *_ in frames)
    b += b''.join(P('<bbBB', x, y, w, h) for _, x, y, w, h in frames)
    b += P('<H', nrec) + b''.join(P('<BBbbB', k, 1, 0, 0, 0) for k in range(nrec))
    b += P('<H', nseq) + P('<BBH', 1, 0, 0) * nseq
    return b + P('<HBBH', 0, pals, 0, 0) + P('<H', 0) * len(mods)  # no palette colours, no pixels


def usprite(argb, w=8, h=8):  # any sequence < 256 at frame < 16, frame < 256, module < 32 draws a w x h block
    return sprite([(argb, w, h)] + [(argb, 8, 8)] * 31, [(0, 0, 0)], [(0, 0, 0, w, h)] * 256, 256, nrec=16)


def font(argb):  # frame/part/module i = glyph for byte 32+i; glyph 0 (space) is never drawn
    mods, parts, frames = [(argb, 4, 8)], [(0, 0, 0)], [(0, 0, 0, 4, 8)]
    for c in range(33, 127):
        ch = chr(c)
        w, h, dy = (1, 7, 0) if ch in ".,:;!'|`" else (4, 5, 2) if ch.islower() else (5, 7, 0)
        mods.append((argb, w, h)); parts.append((c - 32, -1, dy)); frames.append((c - 32, 0, 0, w + 1, 8))
    return sprite(mods, parts, frames)


def texts(d, n):
    return b''.join(d.get(i, '').encode('latin-1') + b'\0' for i in range(n))


def ids(d, first, labels):
    for k, s in enumerate(labels.split('|')):
        d[first + k] = s


# ---------------------------------------------------------------- texts
LINKS = ('Link-Game-1|Link-Game-2|Link-Game-3|Link-Offers|Link-Portal|Link-Top-1|Link-Top-2|'
         'Link-Top-3|Link-Top-4|Link-New-1|Link-New-2|Link-New-3|Link-New-4')
MENU = {}
ids(MENU, 0, 'Loading...|Ok|Enable sound?|Press any key|New game|Continue|More games|Options|Help|'
    'About|Exit|Main menu|Yes|No|> Yes <|> No <|Exit the game?|Overwrite saved game?|Sound|'
    'Vibration|Controls|Sound off|Sound low|Sound medium|Sound high|Arrows|Turn keys|Back|Select|'
    'Continue|Get more games|Special offers|Find more games on our portal|Visit our site|Game portal|'
    + LINKS)
ids(MENU, 48, 'More games|Game 1|Game 2|Game 3|Top games|Top game 1|Top game 2|Top game 3|Top game 4|'
    'New games|New game 1|New game 2|New game 3|New game 4|More games on our portal')
for i in range(63, 163):
    MENU[i] = 'Credits line %d' % (i - 62)
ids(MENU, 63, 'City Game|Credits|Version |Placeholder build|Code: the team|Art: placeholder|'
    'Sound: placeholder|Texts: placeholder|Thanks for playing|Page 1')
ids(MENU, 163, 'Help: Moving|Use the arrows to walk and drive.|Help: Missions|Walk onto a marker '
    'to start a mission.|Help: Money|Earn money in missions and from businesses.|Help: Shops|'
    'Press 0 at a shop to buy things.|Thanks for playing|See you in chapter 2|Menu text 173')

GAME = {}
ids(GAME, 0, 'Loading...|Ok|Yes|No|Back|Next|Select|Menu|Map|Info|Start|End|Resume|City map|'
    'Options|Mission info|Help|Main menu|Exit game|Help: Walk with the arrows.|'
    'Help: Press 0 to enter a car.|Help: Fire with 5.|Help: Change weapon with # and *.|'
    'Help: Markers start missions.|Help: Shops sell goods.|Help: Buy businesses for income.|'
    'Help: Save by going to the menu.|Sound|Vibration|Controls|Sound off|Sound low|Sound medium|'
    'Sound high|Arrows|Turn keys|Back|Select|Ok|Pause|Menu|Quit to main menu?|Target|Pistol|'
    'Fists|Shotgun|Rifle|Grenades|Rocket|Cash|Health|Armour|Wanted|Reward|Wanted level |'
    'Press 0 to enter|Press 0 to shop|Not enough money|Arrested|You died|Health|Ammo|'
    'Armour|Hospital|Police station|Heal here?|Mission|Inside the area|Too close|Stay near|'
    'Target escaping|Kill the target|Chase|Target health|Deliver|Time left|Timer')
ids(GAME, 63, 'Hospital: heal up?|Hospital: heal up?|Start the race?|Target in area|Target near|Target close|'
    'Target escaping|Kill the target|Target health|Deliver|Time left')
ids(GAME, 87, 'Aim with the arrows, fire with 5|Mission complete|Mission failed|Press a key|'
    'Race lost. Retry?|Yes|No|> Yes <|> No <|Retry|Quit')
ids(GAME, 98, 'Checkpoint|Lap|Health|Clear wanted level|Weapon 2|Cost|Cash|Buy|Sell|Exit')
ids(GAME, 108, 'Area 1|Area 2|Area 3|Area 4|Area 5|Area 6|Area 7|Area 8')
ids(GAME, 125, 'Choose an amount|Min|Max|Day|Item|Cost|Owned|Max')
ids(GAME, 143, 'Pay ')
ids(GAME, 164, 'Not enough money|Cannot buy more|Not wanted|Health full|Cannot sell more|'
    'Cannot afford the upgrade|Level max|Too many followers|Trade|Store|Businesses|Properties|'
    'Level|Workers|Stage|Sell|Heal 30 health|Clear your wanted level|Buy weapon 2|Buy a new property|'
    'Set a new value')
ids(GAME, 185, 'Bar|Garage|Club|Casino|Shop|Hotel|Bank|Buy business?|Sell for |'
    'Money ran out: businesses sold|Set the capacity|Set the level|Set the workers|Set the stage|'
    'Sell this business|Sell|Upkeep|Trend|Up|Down|Level 1|Stage 1|Stage 2|Stage 3|Buy a property licence?|'
    'Property licence|Buy licence?|Licence|Listing|New property|Choose a property to buy|Upgrade|Sell|'
    'Buy this property?|Tier 3|Sell for |Upgrade for |House|Flat|Tower|Villa|Office')
ids(GAME, 229, 'Chapter start|Map|You|Mission|Shop|Hospital|The end')
MISS = ('Mission 1|Mission 2|Mission 3 (branch A)|Last mission')
ids(GAME, 236, MISS)
ids(GAME, 300, 'Boss: Welcome to the city. I have a job for you.|Will you help me?|Yes, boss|'
    'Later|Boss: Then get to the marked spot fast.|Time left|You chose yes. Job done.|'
    'Race: beat the other car around the block.|You won the race.|Last job: finish it.|'
    'Chapter complete!|Boss: Watch the traffic go round the city.')
ids(GAME, 240, 'Traffic')
ids(GAME, 256, 'Race offer')
GAME1 = dict(GAME)
ids(GAME1, 236, 'Chapter 2 mission 1|Chapter 2 last mission')
ids(GAME1, 115, 'Area 1|Area 2|Area 3|Area 4|Area 5|Area 6|Area 7|Area 8')

# ---------------------------------------------------------------- /e tables
S25 = lambda v: [v] * 25
DIRS = [round(256 * math.cos(h * math.pi / 8)) for h in range(16)]
DIRV = sum(([DIRS[h], -round(256 * math.sin(h * math.pi / 8))] for h in range(16)), [])
b_rows = [[100], [0], [0], [0, 12, 12, 12, 12, 12], [1] * 5, [1] * 5, [100], [1, 5, 10, 50, 100],
          list(range(3, 28)), S25(1), S25(1), S25(1), S25(1),
          sum(([(d > 0) - (d < 0) for d in DIRV[2 * h:2 * h + 2]] for h in range(16)), []),
          [25] * 50, [5] * 8, [20, 20, 20, 20, 20, 20, 20, 20]]
VEH = [11, 0, 0, 11, 0, 1, 12, 0, 2]


def cols(*h): return [2, h[0], 30, h[1], 60, h[2], 90, h[3], 110, h[4], 130]   # x bounds, header text ids


s_rows = ([DIRV, DIRV, [2000] * 6] + [[4] * 16] * 7 + [[0, 0, 132, 12], [0, 146, 132, 14]]
          + [VEH] * 5 + [[100, 10, 5, 1, 100, 10, 3, 1, 100, 10], [1] * 120, [1, 10, 0] * 5,
                         [0, 7, 105, 106, 107, 107, -1, 0, 1, 6, 172, 173, 100, 180, -1, 0,
                          2, 7, 184, 185, 185, 195, -1, 0, 3, 5, 174, 175, 210, 215, -1, 0]]
          # shop tables (text 77 is blank): trade, store, business list, property list, business detail, listing
          + [cols(129, 128, 132, 131, 130), cols(129, 130, 131, 77, 77), cols(129, 128, 104, 77, 77),
             cols(129, 176, 130, 77, 77), cols(129, 77, 77, 77, 77), cols(129, 176, 130, 77, 77)]
          + [[1, 10] * 6, [10, 20, 30, 40, 50]])
i_rows = [[1280, 1280, 1280], [100, 200, 300, 400, 500, 600, 700, 800], [10000000] * 5,
          [100, 200, 300, 400, 500], [0x101010 * k for k in range(16)], [0x202020], [0x202020], [0] * 16]


def cmd(*c): return [len(c)] + list(c)   # len, opcode, args


def rows30(rows, pad): return rows + [pad] * (30 - len(rows))


# mission rows: command 0 = start spot (type-10 record, block, marker icon frame; -1 = no icon); 96 dialog, 144 question,
# 56 timer, 8 go to spot, 64 stop timer, 176 spawn script, 80 race (the spawn script after it lines up the
# opponents, 88 waits for the checkpoints; in missions 20-29 it is offered first), 192 game end.
# Mission 4 sends the spawn script's cars round the city, mission 20 offers a race.
PAD = [cmd(0, 0, 0, -1)] * 15
M0 = rows30([
    cmd(0, 0, 0, -1) + cmd(96, 300, 0) + cmd(144, 301, 302, 303, 2, 0) + cmd(96, 304, 0)
    + cmd(56, 60, 305) + cmd(8, 0, 1, 6) + cmd(64),
    cmd(0, 0, 5, -1) + cmd(96, 307, 0) + cmd(80, 0, 0) + cmd(176, 0) + cmd(88) + cmd(96, 308, 0),
    cmd(0, 0, 0, -1) + cmd(96, 306, 0) + cmd(56, 60, 305) + cmd(8, 0, 1, 6) + cmd(64),
    cmd(0, 0, 10, -1) + cmd(96, 309, 0) + cmd(96, 310, 0) + cmd(192),
    cmd(0, 0, 33, -1) + cmd(176, 0) + cmd(96, 311, 0)] + PAD
    + [cmd(0, 0, 34, -1) + cmd(80, 0, 0) + cmd(176, 0) + cmd(88) + cmd(96, 308, 0)], cmd(0, 0, 0, -1))
F0 = rows30([cmd(0, 500) + cmd(3, 1), cmd(0, 1000) + cmd(3, 3) + cmd(5, 0),
             cmd(0, 500) + cmd(3, 1), cmd(0, 2000) + cmd(3, 30) + cmd(6), cmd(0, 500)] + [[]] * 15
            + [cmd(0, 1000)], [])
M1 = rows30([cmd(0, 0, 0, -1) + cmd(96, 304, 0) + cmd(56, 60, 305) + cmd(8, 0, 1, 6) + cmd(64),
             cmd(0, 0, 10, -1) + cmd(96, 309, 0) + cmd(96, 310, 0) + cmd(192)], cmd(0, 0, 0, -1))
F1 = rows30([cmd(0, 500) + cmd(3, 31), cmd(0, 2000)], [])
SPAWN = [cmd(1, 1, 0, 1, 0, 0, 0) * 3]   # three vehicles of type 1 on road node 0 of block 1
RING = [3, 4, 5, 11, 17, 23, 22, 21, 20, 19, 18, 12, 6, 0, 1, 2, 3]
RACE = sum(([2, 0, b] for b in RING), [])   # records: byte count, road node, block
e_entries = [btab(b_rows), stab(s_rows), itab(i_rows), stab(M0), stab(M1), stab(SPAWN),
             stab(SPAWN), stab(F0), stab(F1), stab([]), btab([RACE, RACE]), btab([]),
             stab([[256] * 6 + [2560, 0]] * 5 + [[256] * 6 + [3584, 0]]), stab([]),
             blist([10, 5, 20, 5] * 56), blist([10, 5, 20, 5] * 56),
             slist([100, 10, 1, 0, 0] * 7)]
e_entries.insert(10, blist([0, 1, 0, 0, 0, 35, 0, 0, 0, 0, 0] + [0, 1, 0, 0, 1, 35, 0, 0, 0, 0, 0]))

# ---------------------------------------------------------------- map and level objects
# tiles: 0 road, 1 pavement, 2 building (shade 2 = blocked), 3 grass
ROW = {'B': [2, 2, 1, 0, 0, 1, 2, 2], 'P': [1, 1, 1, 0, 0, 1, 1, 1], 'R': [0] * 8}
BLOCK = bytes(sum((ROW[c] for c in 'BBPRRPBB'), []))
PARK = bytes(t if t != 2 else 3 for t in BLOCK)
MAP = [0] * 7 + [1] + [0] * 6 + [1] + [0] * 21   # block types, 6 x 6 (new game starts in block 35)


def tiles(n): return bytes([8, 8]) + BLOCK + PARK * (n - 1) + bytes(16 * n)


def group(blocks):   # blocks: (type, fieldCount, records)
    n = sum(len(r) for _, _, r in blocks)
    return P('<b', n) + b''.join(P('<BBB', t, len(r), f) + b''.join(P('<%dh' % f, *x) for x in r)
                                 for t, f, r in blocks)


LANES = [0, 7, 7, 0, 0, -7, -7, 0]
COMMON = [(0, 11, [[40, 40] + LANES + [255]]), (2, 3, [[25, 25, 0]] * 36),
          (9, 5, [[15, 25, 0, 0, 0], [65, 55, 0, 0, 0]]),
          (10, 5, [[52, 52, 20, 20, 255], [10, 52, 20, 20, 255]])]
# shop spots (type 1, group 0): x, y, state-8 tab + 1, business or office index, 0, block, w, h; in block 35
# beside the new-game start, one pavement tile each: trading post, bar, garage, estate office, store
SPOTS = [[0, 20, 1, 0, 0, 35, 10, 10], [60, 20, 3, 0, 0, 35, 10, 10], [0, 50, 3, 1, 0, 35, 10, 10],
         [50, 60, 4, 0, 0, 35, 10, 10], [20, 60, 2, 0, 0, 35, 10, 10]]
LEVEL = group(COMMON + [(1, 8, SPOTS)]) + group(COMMON + [(6, 4, [[62, 18, 1, 0]]),
                                        (1, 8, [[50, 50, 0, 0, 0, 7, 10, 10]])])
MAPSPR = sprite([(0xFF505050, 10, 10), (0xFF909090, 10, 10), (0xFF704030, 10, 10), (0xFF30A030, 10, 10)],
                [(i, 0, 0) for i in range(4)], [(i, 0, 0, 10, 10) for i in range(4)], 1, 1)
SHADE = bytes([0x01, 0x23])          # tile 0 -> 0, 1 -> 1, 2 -> 2, 3 -> 3


def sound(i):
    if i in (12, 13, 14, 20, 21):
        return b'#!AMR\n' + b'\x7c' * 5    # five NO_DATA frames
    trk = bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + P('>IHHH', 6, 0, 1, 96) + b'MTrk' + P('>I', len(trk)) + trk


COLORS = [0xFFFF00FF, 0xFF00FFFF, 0xFF2040FF, 0xFFFFC0A0, 0xFFA0FFC0, 0xFFC0A0FF, 0xFFFFFFA0,
          0xFFA0A0A0, 0xFF808000, 0xFF008080, 0xFF800080, 0xFFE02020, 0xFF20C020, 0xFFFFFF00,
          0xFFFFA000, 0xFF00C0C0, 0xFF0060C0, 0xFFFF4040, 0xFFFFFFFF, 0xFFC0C0C0, 0xFFFF2020,
          0xFFFFFFFF, 0xFF80C0FF, 0xFF404040, 0xFF606060]
SIZE = {2: (8, 10), 11: (16, 10), 12: (16, 10)}
U = usprite(0xFFFF00FF)
gfx = [usprite(c, *SIZE.get(i, (8, 8))) for i, c in enumerate(COLORS)]
lrows = [[5, 0x000000], [5, 0x000020], [5, 0x200000]]
cmap = bytes(c - 32 if 32 <= c < 127 else 0 for c in range(256))

PACKS = {
    'a': [b''.join(P('<i', round(256 * math.sin(2 * math.pi * i / 256))) for i in range(256))],
    'b': [png(132, 55, 0x303050)],
    # Glyph colours of mid brightness, so text shows on the white shops and boxes and on the dark bars alike.
    'c': [font(0xFFA000A0), font(0xFFB02040), usprite(0xFFFFFFFF, 6, 8), cmap],
    'd': [U, U, usprite(0xFFFFFF00)] + gfx,
    'e': e_entries,
    'f': [LEVEL], 'u': [LEVEL],
    'g': [MAPSPR, SHADE], 'r': [MAPSPR, SHADE],
    'h': [bytes([6, 6, 0, 12] + MAP), tiles(12)], 's': [bytes([6, 6, 0, 10] + MAP), tiles(10)],
    'i': [U], 'j': [U], 'k': [U], 'l': [U], 'm': [U],
    'n': [sound(i) for i in range(24)],
    'o': [texts(GAME, 320), texts(GAME1, 320), texts(MENU, 174)],
    'p': [U, U, itab(lrows)],
    'q': [png(132, 150, 0x202040)] + [png(120, 40, 0x4060A0)] * 4 + [png(40, 16, 0x808080)] * 4
         + [png(40, 16, 0xFFC000)] * 4 + [png(16, 16, 0xFF0000)] * 2,
    't': [png(100, 40, 0xC02020), usprite(0xFFC02020, 32, 16)],
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, entries in sorted(PACKS.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(entries))
    print('wrote', len(PACKS), 'packs to', os.path.normpath(OUT))
