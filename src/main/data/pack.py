#!/usr/bin/env python3
"""Writes every pack of ../resources from the sources in this folder (see README.md).
Run: python3 src/main/data/pack.py"""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')
LANGS = ['EN', 'FR', 'DE', 'ES', 'IT']  # LanguageCodes order
FIELDS = {0: 9, 1: 28, 4: 11, 5: 19, 8: 16, 11: 16, 15: 7, 19: 9, 25: 8, 32: 10, 100: 14, 101: 7, 102: 8, 103: 9,
          104: 16, 105: 7, 106: 6, 107: 12}
CELLS = {'.': (1, 255), '#': (2, 0), '=': (3, 1), '^': (4, 2), 'v': (5, 2), '<': (6, 2), '>': (7, 2)}  # char: collision type, tile frame (255 none)


def ends(parts):
    out, n = [], 0
    for p in parts:
        n += len(p)
        out.append(n)
    return out


def container(entries):  # u16 n; u32 end[n]; data
    return struct.pack('<H%dI' % len(entries), len(entries), *ends(entries)) + b''.join(entries)


def text_entry(strings):  # s32 n; s32 end[n]; UTF-8 bytes
    data = [s.encode('utf-8') for s in strings]
    return struct.pack('<i%di' % len(data), len(data), *ends(data)) + b''.join(data)


def source(name):  # lines without comments and blank lines
    for line in open(os.path.join(HERE, name), encoding='utf-8'):
        line = re.sub(r'(^|\s)#(\s.*)?$', '', line.rstrip('\n'))  # "# " starts a comment
        if line.strip():
            yield line


def typed(tag, rows):  # readObject entry: tag, u16 count, values (M: rows of u16 len + s32)
    if tag == 'M':
        return b'M' + struct.pack('<H', len(rows)) + b''.join(struct.pack('<H%di' % len(r), len(r), *r) for r in rows)
    vals = [v for r in rows for v in r]
    return tag.encode() + struct.pack('<H%d%s' % (len(vals), {'B': 'b', 'S': 'h', 'I': 'i'}[tag]), len(vals), *vals)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes.fromhex(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def sprite(items):  # Sprite.loadFrames layout
    frames, extra, anims, pals = [], [], [], []
    for key, val in (i.split('=') for i in items):
        if key in 'fx':
            n, rest = val.split(':')
            box, *boxes = rest.split('/')
            w, h, x, y = map(int, re.split('[x@,]', box))
            rec = struct.pack('<4hB', x, y, w, h, len(boxes))
            rec += b''.join(struct.pack('<4h', *map(int, b.split(','))) for b in boxes)
            (frames if key == 'f' else extra).extend([rec] * int(n))
        elif key == 'a' and val != '0':
            a, kt = val.split(':')
            k, t = map(int, kt.split('x'))
            anims += [([i % len(frames)] * k, t) for i in range(len(anims), len(anims) + int(a))]
        elif key == 'q':  # animations ANIMS show the frames SEQ, one aframe each
            ids, seq = val.split(':')
            for r in ids.split(','):
                lo, _, hi = r.partition('-')
                for i in range(int(lo), int(hi or lo) + 1):
                    anims[i] = ([int(f) for f in seq.split(',')], anims[i][1])
        elif key == 'p':
            pals = [bytes.fromhex(c) for c in val.split(',')]
    frames += extra
    out = struct.pack('<h', len(frames)) + b''.join(frames)
    out += struct.pack('<h', sum(len(fs) for fs, _ in anims))
    out += b''.join(struct.pack('<4h', f, t, 0, 0) for fs, t in anims for f in fs)
    out += struct.pack('<h', len(anims)) + b''.join(struct.pack('<h', len(fs)) for fs, _ in anims)
    return out + struct.pack('B', len(pals)) + b''.join(pals)


def param_size(t):  # as Game.loadScripts / Order.paramSize count them (types >= 100 unused)
    if t in (11, 12, 21, 31, 41, 23, 24, 25, 43, 44):
        return 4
    if t in (22, 32, 42):
        return 1
    if 34 <= t <= 36:
        return 2 * (t - 34) + 4
    if 37 <= t <= 39:
        return 2 * (t - 36)
    return 0


def level(path):
    sec, rows, actors, scripts, texts, name = None, [], [], [], [], None
    for line in source(path):
        word = line.split()
        if word[0] in ('map', 'actors', 'scripts', 'texts'):
            sec = word[0]
        elif word[0] == 'file':
            name = word[1]
        elif sec == 'map':
            rows.append(line.strip())
        elif sec == 'actors':
            v = list(map(int, word))
            assert len(v) == FIELDS[v[0]], 'type %d needs %d values: %s' % (v[0], FIELDS[v[0]], line)
            actors.append(v)
        elif sec == 'scripts' and word[0] == 'script':
            scripts.append([int(word[1]), []])
        elif sec == 'scripts' and word[0] == 'part':
            scripts[-1][1].append(list(map(int, word[1:])) + [[]])
        elif sec == 'scripts' and word[0] == 'box':
            params = []
            for p in word[2:]:
                t, _, vals = p.partition(':')
                t, vals = int(t), [int(v) for v in vals.split(',') if v]
                size = param_size(t)
                fmt = '<b' if size == 1 else '<%dh' % (size // 2)
                assert struct.calcsize(fmt) == size and len(vals) == (size + 1) // 2, 'param %s' % p
                params.append(struct.pack('B', t) + struct.pack(fmt, *vals))
            scripts[-1][1][-1][-1].append(struct.pack('<HB', int(word[1]), len(params)) + b''.join(params))
        elif sec == 'texts' and word[0] == 'line':
            assert 0 <= int(word[1]) <= 9, line  # speaker digit: name = text 287 + digit
            texts.append('#0%d%d' % (int(word[1]), int(word[2])))
        elif sec == 'texts' and word[0] == 'say':  # a speech bubble's line, which Actor.say shows as it stands
            texts.append(int(word[1]))  # UI text id, put in each language's table in that language
    uids = [a[1] for a in actors if a[0] != 102]
    assert len(uids) == len(set(uids)), 'uids repeat in ' + path
    cols, nrows = len(rows[0]), len(rows)
    assert all(len(r) == cols for r in rows)
    cells = [CELLS[c] for r in rows for c in r]
    c0 = b''.join(struct.pack('<B%dh' % len(a), len(a), *a) for a in actors)
    c1 = struct.pack('b', len(scripts))
    for sid, parts in scripts:
        c1 += struct.pack('<HBxx', sid, len(parts))
        for *head, boxes in parts:
            c1 += struct.pack('BB', head[0], head[1]) + (struct.pack('<h', head[2]) if head[0] in (2, 3) else b'')
            c1 += struct.pack('<H', len(boxes)) + b''.join(boxes)
    c2 = bytes(t - 1 for t, _ in cells)
    c3 = struct.pack('<hh', cols, nrows) + bytes(f for _, f in cells)
    return name, [c0, c1, c2, c3, bytes(len(cells))], texts


def main():
    packs = {}  # name -> {entry: bytes}

    def put(key, data):
        p, e = key.split('/')
        packs.setdefault(p, {})[int(e)] = data

    objs = []  # tables.txt: [key, tag, rows]; an indented line adds a row
    for line in source('tables.txt'):
        if line[0].isspace():
            objs[-1][2].append([int(v) for v in line.split()])
        else:
            key, tag, *vals = line.split()
            objs.append([key, tag, [[int(v) for v in vals]] if vals else []])
    for key, tag, rows in objs:
        put(key, typed(tag, rows))
    for line in source('sprites.txt'):
        key, name, *items = line.split()
        put(key, png(*map(int, items[0].split('x')), items[1]) if name == 'png' else sprite(items))
    names = sorted(os.listdir(os.path.join(HERE, 'levels')), key=lambda f: int(f.split('.')[0]))
    lv = [level(os.path.join('levels', f)) for f in names]  # levels/L.txt = level L
    for name, chunks, _ in lv:  # chunks: 0 actors, 1 scripts, 2 collision map, 3 tile layer, 4 tile flags
        packs[name] = dict(enumerate(chunks))
    for lang in LANGS:
        ui = open(os.path.join(HERE, 'text', lang + '.txt'), encoding='utf-8').read().split('\n')
        ui = ui[:-1] if ui[-1] == '' else ui
        assert len(ui) >= 315 and '\\' not in ''.join(ui), lang
        # entry 0: UI text, id = line number (an empty line is an id no code reads); 1+L: level L
        packs[lang] = dict(enumerate([text_entry(ui)] + [text_entry([ui[x] if isinstance(x, int) else x for x in t]) for _, _, t in lv]))
    packs['1'] = {0: packs['EN'][0]}
    packs['3'] = dict.fromkeys(range(34), b'')  # silent sounds
    packs['0'] = packs['9'] = {}
    os.makedirs(OUT, exist_ok=True)
    for name, entries in sorted(packs.items()):
        assert sorted(entries) == list(range(len(entries))), 'entries of %s not 0..n-1' % name
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(container([entries[i] for i in range(len(entries))]))
        print('%-3s %2d entries %6d bytes' % (name, len(entries), os.path.getsize(os.path.join(OUT, name))))


main()
