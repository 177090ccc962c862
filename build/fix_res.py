"""Rewrites the extracted AARs' res/ folders into the form that Debian's aapt 1 accepts."""
import os, re, shutil, sys

root = sys.argv[1]
macros = {}
for dirpath, _, files in os.walk(root):
    for f in files:
        if f.endswith(".xml") and "/res/values" in dirpath:
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(dirpath, f), encoding="utf-8").read()):
                macros[m.group(1)] = m.group(2).strip()

for res in [os.path.join(root, d, "res") for d in os.listdir(root)]:
    if not os.path.isdir(res):
        continue
    for folder in os.listdir(res):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
            continue
        values = folder.startswith("values")
        for f in os.listdir(os.path.join(res, folder)):
            p = os.path.join(res, folder, f)
            if not f.endswith(".xml"):
                continue
            s = t = open(p, encoding="utf-8").read()
            for _ in range(3):
                s = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda mm: macros.get(mm.group(1), mm.group(0)), s)
            if values:
                s = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", s)
                s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", s)
                s = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", s)
                s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', s)
                s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            else:
                s = s.replace('"@id/', '"@+id/')
            if s != t:
                open(p, "w", encoding="utf-8").write(s)
