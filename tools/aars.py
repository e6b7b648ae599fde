#!/usr/bin/env python3
"""Maven build step: puts the AAR libraries' classes on the class path and builds R with Debian's aapt.

  aars.py main  target/aar-main.txt   unzips each AAR's classes into target/classes, runs aapt over
                                      src/main/res and the AARs' res/ (made readable for aapt v1),
                                      writes R for the app and for each library package, and the
                                      resources apk and test config that Robolectric loads.
  aars.py test  target/aar-test.txt   unzips the test-scope AARs' classes into target/test-classes.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

PACKAGE = "com.weltadex.sdk"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
SKIP_RES = {"places"}  # only its PlacesClient type is used; its res needs what is excluded
T = "target"


def aars(listfile):
    text = open(listfile).read().strip()
    return [p for p in text.split(os.pathsep) if p.endswith(".aar")] if text else []


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as j:
                    for e in j.namelist():
                        if e.endswith(".class") and not e.startswith("META-INF/"):
                            out = os.path.join(dest, e)
                            os.makedirs(os.path.dirname(out), exist_ok=True)
                            with open(out, "wb") as f:
                                f.write(j.read(e))


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+):", out))


LOCALE = re.compile(r"^([a-z]{2,3}|r[A-Z]{2}|b\+.*)$")


def keep_folder(name):
    quals = name.split("-")[1:]
    for q in quals:
        if LOCALE.match(q):
            return False
        m = re.match(r"^v(\d+)$", q)
        if m and int(m.group(1)) >= 30:
            return False
    return True


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')


def fix_macros(text, macros):
    text = re.sub(r'\s*' + MACRO.pattern, "", text)
    return re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)


def fix_values(text, known):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<(id|font) name="([^"]+)">([^<]*)</\1>', r'<item type="\1" name="\2">\3</item>', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    # android: attrs that the API 29 framework lacks become private attrs of the same styleable field name
    def styleable_attr(m):
        rest = (m.group(1) + m.group(3)).strip()
        bare = re.sub(r'\s*format="[^"]*"', "", rest)
        if m.group(2) in known:
            return '<attr name="android:%s"%s' % (m.group(2), (" " + bare) if bare.strip("/") else bare)
        if "format=" not in rest:
            rest = 'format="reference|string|integer|float|boolean|color|dimension" ' + rest
        return '<attr name="android_%s" %s' % (m.group(2), rest)
    text = re.sub(r'<attr\b([^>]*?)\s*name="android:(\w+)"([^>]*>)', styleable_attr, text)
    text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in known else "", text)
    return text


def fix_xml(text, known):
    text = re.sub(r'"@id/', '"@+id/', text)
    return re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else "", text)


def sanitize(src, dest, known):
    macros = {}
    for path in glob.glob(os.path.join(src, "values*", "*.xml")):
        macros.update(MACRO.findall(open(path, encoding="utf-8").read()))
    for folder in sorted(os.listdir(src)):
        if not keep_folder(folder):
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            out = os.path.join(dest, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if path.endswith(".xml"):
                text = fix_macros(open(path, encoding="utf-8").read(), macros)
                text = fix_values(text, known) if folder.startswith("values") else fix_xml(text, known)
                open(out, "w", encoding="utf-8").write(text)
            else:
                shutil.copy(path, out)


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest).read()).group(1)


def up_to_date(listfile, stamp, apk):
    if not (os.path.exists(stamp) and os.path.exists(apk)) or open(stamp).read() != open(listfile).read():
        return False
    inputs = ["src/main/AndroidManifest.xml", __file__] + glob.glob("src/main/res/**", recursive=True) \
        + glob.glob("src/main/assets/**", recursive=True) + glob.glob("stubs/*/res/**", recursive=True) \
        + glob.glob("stubs/*/AndroidManifest.xml")
    return max(os.path.getmtime(f) for f in inputs) < os.path.getmtime(apk)


def main_step(listfile):
    work = os.path.join(T, "aar")
    stamp, apk = os.path.join(work, "stamp"), os.path.join(T, "resources.ap_")
    if up_to_date(listfile, stamp, apk):
        return
    libres = []
    known = framework_attrs()
    for aar in aars(listfile):
        name = os.path.basename(aar)[:-4]
        unzip_classes(aar, os.path.join(T, "classes"))
        x = os.path.join(work, "x", name)
        shutil.rmtree(x, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(x)
        res = os.path.join(x, "res")
        if os.path.isdir(res) and os.listdir(res) and not any(name.startswith(s + "-") for s in SKIP_RES):
            fixed = os.path.join(work, "res", name)
            shutil.rmtree(fixed, ignore_errors=True)
            sanitize(res, fixed, known)
            libres.append((package_of(os.path.join(x, "AndroidManifest.xml")), fixed))
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-S", "src/main/res"]
    for manifest in sorted(glob.glob("stubs/*/AndroidManifest.xml")):
        libres.append((package_of(manifest), os.path.join(os.path.dirname(manifest), "res")))
    for _, res in libres:
        cmd += ["-S", res]
    cmd += ["-A", "src/main/assets", "-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)
    rfile = os.path.join(gen, *PACKAGE.split("."), "R.java")
    r = open(rfile).read()
    r = r.replace("public static final class", "public static class")
    open(rfile, "w").write(r)
    kinds = re.findall(r"public static class (\w+)", r)
    for pkg in sorted({p for p, _ in libres} - {PACKAGE}):
        body = "".join("    public static class %s extends %s.R.%s {}\n" % (k, PACKAGE, k) for k in kinds)
        out = os.path.join(gen, *pkg.split("."), "R.java")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        open(out, "w").write("package %s;\n\npublic final class R {\n%s}\n" % (pkg, body))
    cfg = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(T, "resources.ap_")))
        f.write("android_custom_package=%s\n" % PACKAGE)
    shutil.copy(listfile, stamp)


def test_step(listfile, mainlist):
    done = set(aars(mainlist))
    for aar in aars(listfile):
        if aar not in done:
            unzip_classes(aar, os.path.join(T, "test-classes"))


if __name__ == "__main__":
    if sys.argv[1] == "main":
        main_step(sys.argv[2])
    else:
        test_step(sys.argv[2], sys.argv[3])
