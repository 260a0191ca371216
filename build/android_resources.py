#!/usr/bin/env python3
"""Build step: unpacks the AAR dependencies onto the class path and makes the app's resources with aapt.

Arguments: the project folder, the folder of the copied AARs, the app's R package.
- Each AAR's classes.jar and libs/*.jar go into target/classes; its res/ into target/aar/<name>/res, with the
  three aapt2-era forms that aapt 1 rejects rewritten.
- aapt writes the app's R (final constants) into target/generated-sources/r, the symbols into target/R.txt and
  the resource APK that Robolectric reads into target/app.ap_.
- Each library package gets an R of its own symbols, with the final values of target/R.txt.
"""
import os, re, subprocess, sys, zipfile

base, aar_dir, app_package = sys.argv[1:4]
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
r_dir = os.path.join(target, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if entry.is_dir() or entry.filename.endswith("module-info.class"):
                continue
            jar.extract(entry, dest)


def rewrite_res(res):
    for folder, _, files in os.walk(res):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(folder, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', new)
            if os.path.basename(folder).startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(new)


libraries = []  # (package, R.txt path, res folder)
for aar in sorted(os.listdir(aar_dir)):
    if not aar.endswith(".aar"):
        continue
    out = os.path.join(target, "aar", aar[:-4])
    with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
        if not os.path.exists(os.path.join(out, ".done")):
            for entry in z.infolist():
                name = entry.filename
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    unpack_jar(z.read(entry), classes)
                elif name.startswith("res/") or name in ("R.txt", "AndroidManifest.xml"):
                    z.extract(entry, out)
            rewrite_res(os.path.join(out, "res"))
            open(os.path.join(out, ".done"), "w").close()
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    res = os.path.join(out, "res")
    libraries.append((package, os.path.join(out, "R.txt"), res if os.path.isdir(res) and os.listdir(res) else None))

os.makedirs(r_dir, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-S", os.path.join(base, "src/main/res")]
for _, _, res in libraries:
    if res:
        command += ["-S", res]
assets = os.path.join(base, "src/main/assets")
if os.path.isdir(assets):
    command += ["-A", assets]
command += ["-I", FRAMEWORK, "-J", r_dir, "--output-text-symbols", target, "-F", os.path.join(target, "app.ap_")]
subprocess.run(command, check=True)

final = {}
for line in open(os.path.join(target, "R.txt"), encoding="utf-8"):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    final[(rtype, name)] = (kind, value)

for package, r_txt, _ in libraries:
    if package == app_package or not os.path.exists(r_txt):
        continue
    types = {}
    for line in open(r_txt, encoding="utf-8"):
        _, rtype, name, _ = line.rstrip("\n").split(" ", 3)
        if (rtype, name) in final:
            types.setdefault(rtype, []).append((name,) + final[(rtype, name)])
    if not types:
        continue
    lines = [f"package {package};", "", "public final class R {"]
    for rtype, symbols in sorted(types.items()):
        lines.append(f"  public static final class {rtype} {{")
        for name, kind, value in symbols:
            lines.append(f"    public static {kind} {name} = {value.replace('{', 'new int[] {', 1) if kind == 'int[]' else value};")
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(r_dir, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")
