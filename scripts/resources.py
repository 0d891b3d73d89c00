#!/usr/bin/env python3
"""Android resources for the Maven build (run by pom.xml in generate-sources, from the project folder).

1. Unzips each library AAR that maven-dependency-plugin copied to target/aars: its classes.jar and libs/*.jar
   go into target/classes (javac and the tests read them there), its res/ is kept for aapt, with the two
   forms Debian's aapt refuses rewritten (<id name=".."/>, a format on an android: attribute, an @id/
   used before its @+id/).
2. Runs Debian's aapt on src/main/res + every AAR's res (+ src/main/assets): com.garnelix.R, R.txt and the
   resource apk target/resources.ap_ that Robolectric reads (skipped when no input changed).
3. Writes a small, non-final R class for each library package (names from its R.txt, values from the app's).
4. Writes com/android/tools/test_config.properties on the test classpath for Robolectric.
"""
import glob, os, re, subprocess, zipfile

PKG = "com.garnelix"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = "target"
GEN = T + "/generated-sources/r"
APK = T + "/resources.ap_"


def unzip_aars():
    libs = []
    for aar in sorted(glob.glob(T + "/aars/*.aar")):
        out = T + "/aar/" + os.path.basename(aar)[:-4]
        if not os.path.exists(out + "/.done"):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for values in glob.glob(out + "/res/*/*.xml"):
                text = open(values).read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text).replace('"@id/', '"@+id/')
                fixed = re.sub(r'(<attr[^>]*?) format="[^"]*"([^>]*name="android:)', r"\1\2", fixed)
                fixed = re.sub(r'(<attr[^>]*name="android:[^"]*")\s*format="[^"]*"', r"\1", fixed)
                if fixed != text:
                    open(values, "w").write(fixed)
            for jar in [out + "/classes.jar"] + glob.glob(out + "/libs/*.jar"):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(T + "/classes", [n for n in z.namelist() if not n.startswith("META-INF/")])
            open(out + "/.done", "w").close()
        package = re.search(r'package="([^"]+)"', open(out + "/AndroidManifest.xml").read()).group(1)
        libs.append((out, package))
    return libs


def newest(paths):
    stamp = 0
    for p in paths:
        for root, dirs, files in os.walk(p):
            stamp = max([stamp, os.path.getmtime(root)] + [os.path.getmtime(os.path.join(root, f)) for f in files])
        if os.path.isfile(p):
            stamp = max(stamp, os.path.getmtime(p))
    return stamp


def run_aapt(libs):
    inputs = ["src/main/AndroidManifest.xml", "src/main/res", "src/main/assets", "scripts/resources.py"]
    if os.path.exists(APK) and newest(inputs + [T + "/aars"]) < os.path.getmtime(APK):
        return False
    os.makedirs(GEN, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"]
    cmd += [a for out, _ in libs if os.path.isdir(out + "/res") for a in ("-S", out + "/res")]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["--output-text-symbols", T, "-J", GEN, "-F", APK + ".tmp"]
    subprocess.run(cmd, check=True)
    os.replace(APK + ".tmp", APK)
    return True


def library_r_classes(libs):
    values = {}
    for line in open(T + "/R.txt"):
        jtype, rtype, name, value = line.rstrip("\n").split(" ", 3)
        values[(rtype, name)] = (jtype, value)
    names = {}
    for out, package in libs:
        if package != PKG and os.path.exists(out + "/R.txt"):
            for line in open(out + "/R.txt"):
                parts = line.split(" ", 3)
                if len(parts) == 4 and (parts[1], parts[2]) in values:
                    names.setdefault(package, set()).add((parts[1], parts[2]))
    for package, entries in names.items():
        body = []
        for rtype in sorted({t for t, _ in entries}):
            body.append("    public static final class %s {\n" % rtype)
            for t, name in sorted(entries):
                if t == rtype:
                    jtype, value = values[(t, name)]
                    body.append("        public static %s %s = %s;\n" % (jtype, name, value))
            body.append("    }\n")
        path = "%s/%s/R.java" % (GEN, package.replace(".", "/"))
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("package %s;\n\npublic final class R {\n%s}\n" % (package, "".join(body)))


def test_config():
    os.makedirs(T + "/test-classes/com/android/tools", exist_ok=True)
    with open(T + "/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (os.path.abspath("src/main/AndroidManifest.xml"), os.path.abspath(APK), PKG))


libs = unzip_aars()
if run_aapt(libs):
    library_r_classes(libs)
test_config()
