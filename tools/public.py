#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource defined in src/main/res to the id
that the committed src/main/java/app/privimex/R.java gives it."""
import glob, os, re
os.chdir(os.path.join(os.path.dirname(__file__), '..'))
ids = {}
kind = None
for line in open('src/main/java/app/privimex/R.java'):
    m = re.search(r'class (\w+) \{', line)
    if m and m.group(1) != 'R':
        kind = m.group(1)
    m = re.search(r'int (\w+) = (\d+);', line)
    if m:
        ids[(kind, m.group(1))] = int(m.group(2))
defined = set()
for f in glob.glob('src/main/res/*/*'):
    folder, name = f.split('/')[-2], os.path.basename(f)
    kind = folder.split('-')[0]
    if kind == 'values':
        if name == 'public.xml':
            continue
        for t, n in re.findall(r'<(string|color|style|dimen|bool|integer|array|string-array|plurals)\s+name="([^"]+)"', open(f).read()):
            defined.add(({'string-array': 'array'}.get(t, t), n.replace('.', '_')))
        defined.update(re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', open(f).read()))
    else:
        defined.add((kind, name.split('.')[0]))
rows = sorted((ids[k], k) for k in defined if k in ids)
with open('src/main/res/values/public.xml', 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public.py from R.java. -->\n<resources>\n')
    for i, (t, n) in rows:
        if t == 'style':
            n = n.replace('_', '.')
        out.write(f'    <public type="{t}" name="{n}" id="0x{i:08x}" />\n')
    out.write('</resources>\n')
