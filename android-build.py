#!/usr/bin/env python3
"""The Android part of the Maven build, run by exec-maven-plugin in generate-sources.

Patches the kotlin-android-extensions compiler plugin for kotlin-maven-plugin's unshaded
compiler, unpacks the classes of every AAR onto the class path, runs Debian's aapt for
com.belrovio.R, the R class of every AAR package and the resource apk, and writes the
test_config.properties that Robolectric reads.
Arguments: project dir, build dir, file listing the AARs (':'-separated), plugin jar.
"""
import io, os, re, shutil, struct, subprocess, sys, zipfile

base, target, aar_list, plugin = sys.argv[1:5]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
SIZES = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}


def unshade(data):
    """Rewrites the class file's CONSTANT_Utf8 entries that name the embeddable compiler's classes."""
    count = struct.unpack(">H", data[8:10])[0]
    out, i, k = bytearray(data[:10]), 10, 1
    while k < count:
        tag = data[i]
        if tag == 1:
            length = struct.unpack(">H", data[i + 1:i + 3])[0]
            s = data[i + 3:i + 3 + length]
            s = s.replace(b"org/jetbrains/kotlin/com/intellij/", b"com/intellij/")
            s = s.replace(b"org.jetbrains.kotlin.com.intellij.", b"com.intellij.")
            out += b"\x01" + struct.pack(">H", len(s)) + s
            i += 3 + length
        else:
            out += data[i:i + SIZES[tag]]
            i += SIZES[tag]
            k += 1 if tag in (5, 6) else 0
        k += 1
    return bytes(out + data[i:])


with zipfile.ZipFile(plugin) as src, zipfile.ZipFile(os.path.join(target, "android-extensions.jar"), "w") as dst:
    for entry in src.infolist():
        data = src.read(entry)
        dst.writestr(entry, unshade(data) if entry.filename.endswith(".class") else data)


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if not name.endswith("/") and name != "META-INF/MANIFEST.MF":
                jar.extract(name, dest)


res_dirs, packages = [], []
aars = [p for p in open(aar_list).read().strip().split(os.pathsep) if p]
for n, path in enumerate(aars):
    # Robolectric's own AARs belong to the tests alone.
    test_only = "/androidx/test/" in path.replace(os.sep, "/")
    classes = os.path.join(target, "test-aar-classes" if test_only else "classes")
    res = os.path.join(target, "aar-res", str(n))
    shutil.rmtree(res, ignore_errors=True)
    with zipfile.ZipFile(path) as aar:
        for name in aar.namelist():
            if name == "classes.jar" or re.match(r"libs/.*\.jar$", name):
                unpack_jar(aar.read(name), classes)
            elif name.startswith("res/") and not name.endswith("/") and not test_only:
                data = aar.read(name)
                if name.startswith("res/values"):
                    # aapt v1 reads neither <id name=".."/> nor a format on an android: attr.
                    text = data.decode("utf-8")
                    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"', text)
                    data = text.encode("utf-8")
                os.makedirs(os.path.dirname(os.path.join(res, name[4:])), exist_ok=True)
                with open(os.path.join(res, name[4:]), "wb") as f:
                    f.write(data)
        if os.path.isdir(res):
            res_dirs += ["-S", res]
        if not test_only:
            packages.append(re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1))

manifest = os.path.join(base, "src/main/AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
r_dir = os.path.join(target, "generated-sources/r")
os.makedirs(r_dir, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
                "-S", os.path.join(base, "src/main/res"), *res_dirs, "-I", FRAMEWORK, "-J", r_dir,
                "--custom-package", "com.belrovio", "--extra-packages", ":".join(packages), "-F", apk], check=True)

config = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
os.makedirs(os.path.join(target, "assets"), exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_merged_assets={os.path.join(target, 'assets')}\n"
            f"android_resource_apk={apk}\nandroid_custom_package=com.belrovio\n")
