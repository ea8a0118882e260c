#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources and rebuilds the index `0`.

Strings (e.utf8, ec.utf8), flat single-colour PNGs, a silent t.mid and silent .amr clips. The
index lists every file in the folder except `0` itself (so level files dropped there by
tools/levels.py are listed too); rerun after adding files. Frame sizes are multiples of 15 px so
that SpriteScreen's units (65536 per 240 px) and the frame divisions all come out whole."""
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

E = {0: '', 1: 'New game', 2: 'Options', 3: 'Exit', 4: 'Yes', 5: 'No', 6: 'Are you sure?',
     12: 'About', 13: 'Off', 14: 'On', 15: 'OK', 16: 'Next', 17: 'Select', 18: 'Cancel',
     19: 'Press any key', 21: 'English', 27: 'Enable sound?', 28: 'Vibration', 29: 'Try again?',
     32: 'Back', 33: 'Main menu', 34: 'Play', 35: 'Continue', 36: 'Help', 39: 'ADVENTURE',
     40: 'Version 1.0', 41: 'Thanks for playing!::The art is placeholder.',
     45: 'Left/Right or 4/6: walk.::Up or 2: jump.::1 or 3: jump left/right.',
     46: 'Fire or 5: attack.::Hold it to throw further.::Down or 8: crouch.',
     47: 'Find the key to open doors.::Reach the exit to move on.',
     48: 'Back to the title screen.', 50: 'Game over', 51: 'Stage 1', 52: 'Stage 2',
     53: 'Stage 3', 54: 'Stage 4', 55: 'Stage 5', 56: 'Sound', 57: 'Menu', 58: 'More games',
     59: 'Find more games::on our site.', 60: 'DEMO', 61: 'Play demo', 62: 'Get full game',
     63: 'Buy', 64: 'Continue', 65: 'Exit', 66: 'The demo is over.::Thanks for playing!',
     67: '::This demo lasts # seconds.', 68: '::The demo is over.::Press Buy for the full game.',
     69: 'Full version', 70: 'Resume', 72: 'You won the fight!', 73: 'You lost the fight.::Press OK to try again.',
     74: 'Loading'}
EC = ['', 'Use left and right to walk and up to jump.', 'Press fire to attack.',
      'Jump at a ledge to climb onto it.', 'Find the key to open the door.', 'You found something useful.',
      'Stage 1 cleared!', '', 'Watch out for enemies ahead.', 'Stage 2 cleared!',
      'The way ahead is blocked. Look for another path.', 'Keep going, you are close.',
      'Someone is watching you.', 'Use the switch to open the way.', 'Be careful on the ice.',
      'Stage 3 cleared!', 'The door is locked.', 'A strong opponent waits ahead.', 'Win the fight to pass!',
      'Stage 4 cleared!', 'Beat him in a fight to pass!', 'The final challenge lies ahead.', '',
      'There is a hidden path here.', 'Collect items to help you on your way.', 'Look out below!',
      'Jump across the gap.', 'Keep moving.', '', 'You won the fight!', 'You found a missing piece.',
      'Push on to reach the exit.', 'You need the key first.', 'Fight to continue!',
      'You won! The way is open.', 'Find all the pieces.', 'The key opens the door at the end.',
      'Go through the door.', 'Almost there!', 'Choose your path carefully.', 'Something is wrong here.',
      'You have finished the game! Well done!']

# name: (width, height, colour); colour None = fully transparent
IMG = {'s': (180, 90, 0xC0C0C0), 'l': (180, 90, 0x404040), 't': (240, 320, 0x102040),
       'tt': (210, 60, 0x3060A0), 'bg': (240, 320, 0x202020), 'loadbridge': (150, 30, 0x806040),
       'menub': (240, 150, 0x9090B0), 'glu': (120, 60, 0x80C0FF), 'menubar': (240, 30, 0x303030),
       'sticon': (15, 15, 0xFFD000), 'courback': (30, 15, 0x404040), 'courstart': (15, 15, 0x00A000),
       'courfinish': (15, 15, 0xA00000), 'courpoint': (15, 15, 0x00FF00), 'courtail': (15, 15, 0x008000),
       'hud_key': (15, 15, 0xFFFF00), 'pan': (11 * 30, 30, 0xFF8000),  # 11 frames of 30x30
       'fbs': (5 * 60, 90, 0xC04040), 'fbg': (5 * 60, 90, 0x4040C0), 'w': (5 * 60, 90, 0xC08040),
       'p': (5 * 60, 90, 0x40C080), 'fbsicon': (30, 30, 0xC04040), 'fbgicon': (30, 30, 0x4040C0),
       'wicon': (30, 30, 0xC08040), 'picon': (30, 30, 0x40C080), 'bloodsplat': (90, 30, 0xA00000)}
for part in ('belly', 'foot', 'hand', 'head', 'brain'):
    IMG['hud_iorek_' + part] = (15, 15, 0xE0E0FF)
for i in range(1, 6):  # player sheets: 4 frames of 30x45 across, 2 down
    IMG['p%d' % i] = (120, 90, 0x2040FF)
for i in range(1, 5):
    IMG['f%d' % i] = (120, 90, 0x20A0FF)
for n in (2, 4, 5, 6, 7, 8, 9, 10, 13):  # message box icons, by number
    IMG[str(n)] = (60, 60, 0x808080)
# entity sheets (GameWorld.spriteNames / entityTypeData): name: (columns, frame w, frame h, colour)
ENT = {'pigeon': (6, 30, 30, 0xA0A0A0), 'dog': (7, 30, 30, 0x805020), 'owl': (5, 30, 30, 0x806040),
       'proff': (8, 30, 45, 0xC00000), 'cook': (7, 30, 45, 0xE00000), 'icebears': (8, 60, 45, 0xF0F0F0),
       'alcove': (1, 30, 60, 0x604020), 'roger': (1, 30, 45, 0x00C0C0), 'butler': (9, 30, 45, 0x900000),
       'terrier': (8, 30, 30, 0xA06030), 'docker': (8, 30, 45, 0xB02000), 'cat': (7, 30, 30, 0x303030),
       'cop': (7, 30, 45, 0x000090), 'nurse': (7, 30, 45, 0xD0D0FF), 'missc': (8, 30, 45, 0xD000D0),
       'panicon': (1, 30, 30, 0xFF8000), 'key': (4, 15, 15, 0xFFFF00), 'door': (1, 30, 60, 0x704010),
       'witch': (5, 30, 45, 0x400040), 'stone': (1, 15, 15, 0x909090), 'wolf': (7, 45, 30, 0x606060),
       'breath': (3, 30, 30, 0xE0FFFF), 'hitsplat': (3, 30, 30, 0xFF4040), 'cut_scr': (1, 30, 60, None),
       'cour_up': (4, 15, 15, 0x00FF80), 'guard': (7, 30, 45, 0x800000), 'icebear': (1, 60, 45, 0xFFFFF0),
       'lock': (1, 30, 30, 0xC0A000), 'icebearg': (6, 60, 45, 0xE0E0E0), 'jc_allethiometer': (1, 15, 15, 0xD0A000),
       'bvdoor': (1, 30, 60, 0x503010), 'leftarr': (3, 15, 15, 0x00FF00), 'rightarr': (3, 15, 15, 0x00FF00),
       'uparr': (3, 15, 15, 0x00FF00), 'downarr': (3, 15, 15, 0x00FF00), 'asriel': (1, 30, 45, 0x600000),
       'fox': (10, 30, 30, 0xFF6000)}
for part in ('belly', 'foot', 'hand', 'head', 'brain'):
    ENT['iorek_' + part] = (5, 15, 15, 0xE0E0FF)
for name, (cols, fw, fh, col) in ENT.items():
    IMG[name] = (cols * fw, fh, col)
CLIPS = ['deathchasm', 'open-door', 'pickup', 'pickup-key', 'victory', 'cut', 'longjump', 'lyra-hurt',
         'pullup', 'effort', 'jump', 'man-confuse', 'woman-hurt', 'man-hurt', 'enemy-hurt', 'bird-hurt',
         'coulter', 'owl', 'alethio-correct', 'alethio-wrong', 'switch', 'iorek-attack', 'pan-attack',
         'icebear-attack', 'monkey-attack', 'lyra-attack']


def wrap(s, n=28):
    # SpriteScreen.wrapText hard-cuts any line wider than 220 px mid-word, so break lines with '::'
    out = []
    for seg in s.split('::'):
        line = ''
        for w in seg.split(' '):
            if line and len(line) + 1 + len(w) > n:
                out.append(line)
                line = w
            else:
                line = (line + ' ' + w) if line else w
        out.append(line)
    return '::'.join(out)


def utf(s):
    b = s.encode('utf-8')  # DataOutputStream.writeUTF; plain ASCII text, so modified UTF-8 == UTF-8
    return struct.pack('>H', len(b)) + b


def strings(items):
    return struct.pack('>i', len(items)) + b''.join(utf(s) for s in items)


def png(w, h, col):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    px = b'\0\0\0\0' if col is None else bytes(((col >> 16) & 255, (col >> 8) & 255, col & 255))
    raw = b''.join(b'\0' + px * w for _ in range(h))
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 6 if col is None else 2, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


# format 0, one track, 96 ticks a beat; one beat of nothing at 120 bpm, then end of track
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 11) + \
    b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
AMR = b'#!AMR\n' + b'\x7c' * 10  # AMR-NB NO_DATA frames (FT 15): silence


def main():
    os.makedirs(RES, exist_ok=True)
    out = {'e.utf8': strings([wrap(E.get(i, '')) for i in range(75)]),
           'ec.utf8': strings([wrap(t) for t in EC]), 't.mid': MIDI}
    out.update((n + '.png', png(*v)) for n, v in IMG.items())
    out.update((c + '.amr', AMR) for c in CLIPS)
    for name, data in out.items():
        with open(os.path.join(RES, name), 'wb') as f:
            f.write(data)
    names = sorted(n for n in os.listdir(RES) if n != '0' and os.path.isfile(os.path.join(RES, n)))
    index = struct.pack('>i', len(names)) + b''.join(
        utf(n) + struct.pack('>hii', -1, 0, os.path.getsize(os.path.join(RES, n))) for n in names)
    with open(os.path.join(RES, '0'), 'wb') as f:
        f.write(index)
    print('%d resources written, index lists %d files' % (len(out), len(names)))


if __name__ == '__main__':
    main()
