#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in process-resources).

maven-dependency-plugin has copied the AARs to target/aar/main (main scope) and target/aar/all.
This script: unpacks their classes (main into target/classes, test-only into target/test-classes),
links src/main/res with the libraries' res through Debian's aapt (v1) against framework-res.apk
(API 29) into target/android/resources.ap_, merges the manifests, writes an R class for each library
package whose classes use it (ids from the linked table), and writes
com/android/tools/test_config.properties, where Robolectric finds the manifest and resources.
The app's R stays src/main/java/cc/wellaza/autogps/R.java; res/values/public.xml pins its ids.
Each step is skipped when its inputs have not changed since the last run.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

PKG = 'cc.wellaza.autogps'
FW = '/usr/share/android-framework-res/framework-res.apk'
AN, TOOLS = '{http://schemas.android.com/apk/res/android}', '{http://schemas.android.com/tools}'
T, A = os.path.abspath('target'), os.path.abspath('target/android')
RES, MANIFEST, ASSETS = 'src/main/res', 'src/main/AndroidManifest.xml', 'src/main/assets'


def sh(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(f'res.py: {" ".join(cmd[:3])}... failed:\n{r.stdout}{r.stderr}')
    return r.stdout


def stamp_ok(name, key):
    p = f'{A}/{name}.stamp'
    return os.path.exists(p) and open(p).read() == key


def stamp(name, key):
    open(f'{A}/{name}.stamp', 'w').write(key)


def digest(*parts):
    return hashlib.sha1(repr(parts).encode()).hexdigest()


def tree_key(*dirs):
    return [(p, os.path.getmtime(p)) for d in dirs for p in sorted(glob.glob(d + '/**', recursive=True) + [d])
            if os.path.exists(p)]


os.makedirs(A, exist_ok=True)
main = sorted(os.listdir(f'{T}/aar/main'))
test = sorted(set(os.listdir(f'{T}/aar/all')) - set(main))
libs = {}  # aar name -> unpacked dir
for aar in main + test:
    d = f'{A}/aar/{aar[:-4]}'
    if not os.path.isdir(d):
        shutil.rmtree(d + '.tmp', ignore_errors=True)
        zipfile.ZipFile(f'{T}/aar/all/{aar}').extractall(d + '.tmp')
        os.rename(d + '.tmp', d)
    libs[aar] = d

# 1. library classes
for names, out in ((main, f'{T}/classes'), (test, f'{T}/test-classes')):
    key = digest(names)
    if not os.path.exists(f'{out}/.aar-stamp') or open(f'{out}/.aar-stamp').read() != key:
        os.makedirs(out, exist_ok=True)
        for aar in names:
            for jar in [f'{libs[aar]}/classes.jar'] + glob.glob(f'{libs[aar]}/libs/*.jar'):
                sh('unzip', '-qo', jar, '-d', out, '-x', 'META-INF/MANIFEST.MF')
        open(f'{out}/.aar-stamp', 'w').write(key)

# 2. library res, filtered to what aapt v1 and API 29 accept
if not os.path.exists(f'{A}/fw-attrs.txt'):
    open(f'{A}/fw-attrs.txt', 'w').write('\n'.join(sorted(set(
        re.findall(r'spec resource 0x\w+ android:attr/(\w+)', sh('aapt', 'dump', 'resources', FW))))))
FW_ATTRS = set(open(f'{A}/fw-attrs.txt').read().split())


def unknown_android(name):
    return name not in FW_ATTRS


def filter_values(x):
    x = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', x)
    x = re.sub(r'<id\b', '<item type="id"', x).replace('</id>', '</item>')
    x = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', '', m.group(0)), x)
    x = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
               lambda m: '' if unknown_android(m.group(1)) else m.group(0), x)
    x = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: '' if unknown_android(m.group(1)) else m.group(0), x)
    x = re.sub(r'<item ([^>]*type="dimen")>(\s*[\d.]+%p?\s*)</item>', r'<item \1 format="fraction">\2</item>', x)
    return re.sub(r'<dimen name="([^"]+)">(\s*[\d.]+%p?\s*)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', x)


def filter_xml(x):
    return re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if unknown_android(m.group(1)) else m.group(0), x)


def too_new(qualifiers):
    return any(q.startswith('v') and q[1:].isdigit() and int(q[1:]) > 29 for q in qualifiers.split('-')[1:])


res_dirs = []
for aar in main + test:
    src, dst = f'{libs[aar]}/res', f'{A}/res/{aar[:-4]}'
    if not os.path.isdir(src) or not os.listdir(src):
        continue
    res_dirs.append(dst)
    if os.path.isdir(dst):
        continue
    shutil.rmtree(dst + '.tmp', ignore_errors=True)
    ids, macros = set(), {}
    for f in glob.glob(f'{src}/values/*.xml'):
        macros.update(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', open(f, encoding='utf-8').read()))
    for sub in sorted(os.listdir(src)):
        if too_new(sub):
            continue
        os.makedirs(f'{dst}.tmp/{sub}', exist_ok=True)
        for f in os.listdir(f'{src}/{sub}'):
            p, q = f'{src}/{sub}/{f}', f'{dst}.tmp/{sub}/{f}'
            if not f.endswith('.xml'):
                os.link(p, q)
                continue
            x = open(p, encoding='utf-8').read()
            while '@macro/' in x:
                x = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], x)
            if sub.startswith('values'):
                x = filter_values(x)
            else:
                x = filter_xml(x)
                ids.update(re.findall(r'"@\+id/(\w+)"', x))
            open(q, 'w', encoding='utf-8').write(x)
    if ids:
        os.makedirs(f'{dst}.tmp/values', exist_ok=True)
        open(f'{dst}.tmp/values/ids-lib.xml', 'w').write(
            '<resources>\n' + ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')
    os.rename(dst + '.tmp', dst)

# 3. merged manifest, app res (public.xml pruned to the resources that exist), aapt link
def defined_app_resources():
    names = set()
    for sub in os.listdir(RES):
        kind = sub.split('-')[0]
        for f in glob.glob(f'{RES}/{sub}/*'):
            if kind != 'values':
                names.add((kind, os.path.basename(f).split('.')[0]))
                if f.endswith('.xml'):
                    names.update(('id', i) for i in re.findall(r'"@\+id/(\w+)"', open(f, encoding='utf-8').read()))
                continue
            for e in ET.parse(f).getroot():
                t = e.get('type') or {'string-array': 'array', 'integer-array': 'array'}.get(e.tag, e.tag)
                names.add((t, e.get('name')))
    return names


def merge_manifest():
    ET.register_namespace('android', AN[1:-1])
    root = ET.parse(MANIFEST).getroot()
    app = root.find('application')
    have = {(e.tag, e.get(AN + 'name')): e for e in list(root) + list(app)}
    for aar in main + [a for a in test if not a.startswith('androidx.test.')]:  # as an app's debug build merges
        lib = ET.parse(f'{libs[aar]}/AndroidManifest.xml').getroot()
        for src, dst in ((lib, root), (lib.find('application'), app)):
            for e in (list(src) if src is not None else []):
                if e.tag in ('application', 'uses-sdk', 'queries') or e.get(TOOLS + 'node') == 'remove':
                    continue
                k = (e.tag, e.get(AN + 'name'))
                if k not in have:
                    have[k] = e
                    dst.append(e)
                else:
                    seen = {(c.tag, c.get(AN + 'name')) for c in have[k]}
                    have[k].extend(c for c in e if (c.tag, c.get(AN + 'name')) not in seen)
    for e in root.iter():
        for a in [a for a in e.attrib if a.startswith(TOOLS)]:
            del e.attrib[a]
    x = ET.tostring(root, encoding='unicode').replace('${applicationId}', PKG)
    open(f'{A}/AndroidManifest.xml', 'w', encoding='utf-8').write(x)


key = digest(tree_key(RES, ASSETS, MANIFEST), main, test, os.path.getmtime(__file__))
if not stamp_ok('link', key):
    merge_manifest()
    shutil.rmtree(f'{A}/app-res', ignore_errors=True)
    shutil.copytree(RES, f'{A}/app-res', copy_function=os.link)
    pub = f'{A}/app-res/values/public.xml'
    if os.path.exists(pub):
        have = defined_app_resources()
        x = open(pub, encoding='utf-8').read()
        missing = [m.group(0) for m in re.finditer(r'<public type="(\w+)" name="([\w.]+)"[^>]*/>', x)
                   if (m.group(1), m.group(2)) not in have]
        for m in missing:
            x = x.replace(m, '')
        os.remove(pub)
        open(pub, 'w', encoding='utf-8').write(x)
        if missing:
            print(f'res.py: WARNING: {len(missing)} pinned resources do not exist yet:', *missing, sep='\n  ')
    os.makedirs(f'{A}/gen', exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', f'{A}/AndroidManifest.xml', '-I', FW, '-S', f'{A}/app-res']
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    sh(*cmd, '-J', f'{A}/gen', '--output-text-symbols', A, '-F', f'{A}/resources.ap_')
    stamp('link', key)

# 4. check the pinned ids of R.java against the linked table
table, arrays = {}, {}
for line in open(f'{A}/R.txt'):
    p = line.split(None, 3)
    if p[0] == 'int':
        table[(p[1], p[2])] = p[3].strip()
app_r = open(f'src/main/java/{PKG.replace(".", "/")}/R.java').read()
bad = []
for cls, body in re.findall(r'class (\w+) \{(.*?)\n    \}', app_r, re.S):
    for name, v in re.findall(r'int (\w+) = (0x\w+);', body):
        got = table.get((cls, name))
        if got and int(got, 16) != int(v, 16):
            bad.append(f'{cls}.{name}: R.java {v}, linked {got}')
if bad:
    sys.exit('res.py: ids differ from R.java (see res/values/public.xml):\n  ' + '\n  '.join(bad))


# 5. R classes of the libraries, from each library's R.txt with the linked ids
def lib_r(rtxt):
    fields, styleables, cur = {}, [], None
    for line in open(rtxt):
        p = line.split()
        if not p:
            continue
        if p[0] == 'int[]':
            cur = [p[2], [int(v.strip(','), 16) for v in p[4:-1]], []]
            styleables.append(cur)
        elif p[1] == 'styleable':
            cur[2].append((p[2], int(p[3])))
        else:
            fields.setdefault(p[1], []).append(p[2])
    out = []
    for t, names in fields.items():
        out.append(f'public static final class {t} {{\n' + ''.join(
            f'public static final int {n} = {table.get((t, n), "0")};\n' for n in names) + '}\n')
    s = []
    for name, ids, children in styleables:
        attrs = []
        for child, i in children:
            # android: attrs keep their framework id (lStar 0x01010647 too, though API 29 lacks it)
            a = ids[i] if ids[i] else int(table.get(('attr', child[len(name) + 1:]), '0'), 16)
            attrs.append((a, child))
        attrs.sort()
        s.append(f'public static final int[] {name} = {{ {", ".join(hex(a) for a, _ in attrs)} }};\n')
        s += [f'public static final int {c} = {i};\n' for i, (_, c) in enumerate(attrs)]
    if s:
        out.append('public static final class styleable {\n' + ''.join(s) + '}\n')
    return ''.join(out)


key = digest(open(f'{A}/R.txt').read(), main, test, os.path.getmtime(__file__))
if not stamp_ok('lib-r', key):
    for names, out in ((main, f'{T}/classes'), (test, f'{T}/test-classes')):
        srcs = []
        for aar in names:
            d = libs[aar]
            pkg = ET.parse(f'{d}/AndroidManifest.xml').getroot().get('package')
            uses = ('/'.join(pkg.split('.')) + '/R$').encode()
            if pkg == PKG or not os.path.exists(f'{d}/R.txt'):
                continue
            with zipfile.ZipFile(f'{d}/classes.jar') as z:
                if not any(uses in z.read(n) for n in z.namelist() if n.endswith('.class')):
                    continue
            f = f'{A}/r/{pkg.replace(".", "/")}/R.java'
            os.makedirs(os.path.dirname(f), exist_ok=True)
            open(f, 'w').write(f'package {pkg};\npublic final class R {{\n{lib_r(d + "/R.txt")}}}\n')
            srcs.append(f)
        if srcs:
            sh('javac', '-nowarn', '--release', '17', '-d', out, *srcs)
    stamp('lib-r', key)

os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={A}/AndroidManifest.xml\nandroid_resource_apk={A}/resources.ap_\n'
    f'android_merged_assets={os.path.abspath(ASSETS)}\nandroid_custom_package={PKG}\n')
