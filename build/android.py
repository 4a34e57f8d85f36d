#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AndroidX/Material AARs, compiles the app's and the
libraries' resources with Debian's aapt, and writes R classes and Robolectric's test_config.properties.

target/aar/main/*.aar -> classes into target/classes, res into the merged resource table
target/aar/test/*.aar -> classes into target/test-classes
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PKG = "com.calrador.bilisponsorskip"
# Higher priority first: the first -S wins in aapt.
ORDER = ["material", "preference", "appcompat", "appcompat-resources", "fragment", "activity", "core",
         "coordinatorlayout", "constraintlayout", "recyclerview", "cardview", "transition", "viewpager2"]


def unpack_classes(aar, dest, work):
    with zipfile.ZipFile(aar) as z:
        z.extractall(work)
    jars = [os.path.join(work, "classes.jar")] + glob.glob(os.path.join(work, "libs", "*.jar"))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                for n in j.namelist():
                    if n.endswith(".class") and not n.startswith("META-INF"):
                        j.extract(n, dest)


LOCALE = re.compile(r"^[a-z]+-([a-z]{2,3}(-r[A-Z]{2})?|b\+.*)(-.*)?$")
VERSION = re.compile(r"-v(\d+)$")


def rewrite_res(src, dst, ids):
    macros = {}
    for f in glob.glob(os.path.join(src, "values*", "*.xml")):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2).strip()
    for folder in os.listdir(src):
        v = VERSION.search(folder)
        if (v and int(v.group(1)) >= 30) or LOCALE.match(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">(\d+%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
            text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', text))
            open(out, "w", encoding="utf-8").write(text)


def read_rtxt(path):
    rows = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            rows[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return rows


def write_r(package, symbols, merged, out_dir):
    types = {}
    for (rtype, name) in symbols:
        if (rtype, name) in merged:
            types.setdefault(rtype, []).append(name)
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(types):
        lines.append("  public static final class %s {" % rtype)
        for name in sorted(types[rtype]):
            kind, value = merged[(rtype, name)]
            lines.append("    public static final %s %s = %s;" % (kind, name, value))
        lines.append("  }")
    lines.append("}")
    d = os.path.join(out_dir, *package.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(lines) + "\n")


def main():
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    gen = os.path.join(T, "generated-sources", "r")
    stamp = os.path.join(T, "android.stamp")
    inputs = [os.path.join(ROOT, "src/main/AndroidManifest.xml"), __file__] + glob.glob(os.path.join(ROOT, "src/main/res/**/*"), recursive=True) \
        + glob.glob(os.path.join(ROOT, "src/main/assets/**/*"), recursive=True)
    if os.path.exists(stamp) and os.path.exists(os.path.join(classes, "androidx")) and \
            all(os.path.getmtime(p) <= os.path.getmtime(stamp) for p in inputs):
        return
    work = os.path.join(T, "aar-unpacked")
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, "aar", "main", "*.aar"))):
        name = re.sub(r"-\d[\w.-]*\.aar$", "", os.path.basename(aar))
        w = os.path.join(work, name)
        unpack_classes(aar, classes, w)
        libs.append((name, w))
    for aar in glob.glob(os.path.join(T, "aar", "test", "*.aar")):
        unpack_classes(aar, test_classes, os.path.join(work, "test-" + os.path.basename(aar)))
    libs.sort(key=lambda l: ORDER.index(l[0]) if l[0] in ORDER else len(ORDER))

    ids, res_dirs = set(), []
    for name, w in libs:
        if os.path.isdir(os.path.join(w, "res")) and os.listdir(os.path.join(w, "res")):
            dst = os.path.join(work, "res", name)
            rewrite_res(os.path.join(w, "res"), dst, ids)
            res_dirs.append(dst)
    extra = os.path.join(work, "res", "ids", "values")
    os.makedirs(extra)
    with open(os.path.join(extra, "ids.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    res_dirs.append(os.path.dirname(extra))

    rtxt_dir = os.path.join(T, "rtxt")
    os.makedirs(rtxt_dir, exist_ok=True)
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-F", os.path.join(T, "resources.ap_"), "-J", os.path.join(T, "aapt-r"),
           "--output-text-symbols", rtxt_dir, "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        cmd += ["-A", os.path.join(ROOT, "src/main/assets")]
    os.makedirs(os.path.join(T, "aapt-r"), exist_ok=True)
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stderr[-20000:])
        sys.exit(r.returncode)

    merged = read_rtxt(os.path.join(rtxt_dir, "R.txt"))
    write_r(PKG, merged.keys(), merged, gen)
    for name, w in libs:
        rt, manifest = os.path.join(w, "R.txt"), os.path.join(w, "AndroidManifest.xml")
        if os.path.exists(rt) and os.path.getsize(rt) and os.path.exists(manifest):
            package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
            write_r(package, read_rtxt(rt).keys(), merged, gen)

    cfg = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (os.path.join(ROOT, "src/main/AndroidManifest.xml"), os.path.join(T, "resources.ap_"), PKG))
    open(stamp, "w").close()


if __name__ == "__main__":
    main()
