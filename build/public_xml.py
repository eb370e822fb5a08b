"""Keeps the ids of android/R.java: prints a public.xml for each resource that res defines
(`public_xml.py R.java resdir`), or checks aapt's R against R.java (`--check R.java aaptR.java`)."""
import os, re, sys

def ids(path):
    found, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+) = (0x[0-9a-f]+);', line)
        if m and kind != 'R':
            found[(kind, m.group(1))] = m.group(2)
    return found

def defined(res):
    names = set()
    for folder in os.listdir(res):
        kind = folder.split('-')[0]
        for f in os.listdir(os.path.join(res, folder)):
            if kind == 'values':
                text = open(os.path.join(res, folder, f)).read()
                for t, n in re.findall(r'<(string|color|style|string-array|dimen)\s+name="([^"]+)"', text):
                    names.add(('array' if t == 'string-array' else t, n.replace('.', '_')))
            else:
                names.add((kind, f.split('.')[0]))
    return names

if sys.argv[1] == '--check':
    written, made = ids(sys.argv[2]), ids(sys.argv[3])
    wrong = [f'{k}.{n}: {v} in R.java, {made[(k, n)]} from aapt' for (k, n), v in written.items()
             if (k, n) in made and made[(k, n)] != v]
    if wrong:
        sys.exit('R.java ids not kept:\n' + '\n'.join(wrong))
else:
    have = defined(sys.argv[2])
    print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
    for (kind, name), value in sorted(ids(sys.argv[1]).items(), key=lambda e: e[1]):
        if (kind, name) in have:
            real = name.replace('_', '.') if kind == 'style' else name
            print(f'    <public type="{kind}" name="{real}" id="{value}"/>')
    print('</resources>')
