#!/usr/bin/env python3
"""Android steps of the Maven build; run by maven-antrun-plugin from the project root.
prep JAVA_HOME FWRES: unpack AARs, aapt resources + R.java, Robolectric config, signed stub APK.
kotlinc JAVA_HOME main|test PLUGIN_CP CLASSPATH SRC...: compile Kotlin (Compose plugin) when sources changed."""
import glob, io, os, re, shutil, subprocess, sys, zipfile

T = "target"


def newest(*paths):
    fs = [os.path.join(r, f) for p in paths for r, _, n in os.walk(p) for f in n] + [p for p in paths if os.path.isfile(p)]
    return max(map(os.path.getmtime, fs), default=0)


def stale(out, *ins):
    return not os.path.exists(out) or newest(*ins) > os.path.getmtime(out)


def touch(p):
    os.makedirs(os.path.dirname(p), exist_ok=True)
    open(p, "w").close()


def unpack(aar, classes, resdir):
    """AAR classes into `classes`, res (fixed for aapt1) into `resdir`; returns (package, has R.txt entries)."""
    z = zipfile.ZipFile(aar)
    names = z.namelist()
    for n in names:
        if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n):
            zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(classes)
    pkg = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
    res = [n for n in names if resdir and n.startswith("res/") and not n.endswith("/")]
    for n in res:
        data = z.read(n)
        if n.endswith(".xml"):
            data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', data)
            data = b"".join(l for l in data.splitlines(True) if b"android:lStar" not in l)
        p = os.path.join(resdir, n)
        os.makedirs(os.path.dirname(p), exist_ok=True)
        open(p, "wb").write(data)
    has_r = "R.txt" in names and z.read("R.txt").strip() != b""
    return pkg, has_r


def prep(java_home, fwres):
    aars = sorted(glob.glob(T + "/aar/compile/*.aar"))
    test_aars = sorted(glob.glob(T + "/aar/test/*.aar"))
    stamp = T + "/aar/unpacked"
    if stale(stamp, "pom.xml", *aars, *test_aars):
        for d in ("aar/res", "aar-test-classes", "generated-sources/r"):
            shutil.rmtree(os.path.join(T, d), ignore_errors=True)
        pkgs = []
        for a in aars:
            res = os.path.join(T, "aar/res", os.path.basename(a)[:-4])
            pkg, has_r = unpack(a, T + "/classes", res)
            pkgs.append((pkg, has_r, res + "/res" if os.path.isdir(res + "/res") else "-"))
        for a in test_aars:
            unpack(a, T + "/aar-test-classes", None)
        with open(T + "/aar/packages.txt", "w") as f:
            f.writelines("%s %d %s\n" % p for p in pkgs)
        touch(stamp)
    pkgs = [l.split() for l in open(T + "/aar/packages.txt")]
    manifest, res_apk, rdir = "src/main/AndroidManifest.xml", T + "/resources.apk", T + "/generated-sources/r"
    if stale(res_apk, "src/main/res", manifest, stamp):
        cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", manifest, "-I", fwres,
               "-F", res_apk, "-m", "-J", rdir, "-S", "src/main/res"]
        for _, _, d in pkgs:
            cmd += ["-S", d] if d != "-" else []
        cmd += ["--extra-packages", ":".join(p for p, r, _ in pkgs if r == "1")]
        os.makedirs(rdir, exist_ok=True)
        subprocess.run(cmd, check=True)
        shutil.rmtree(rdir + "/app", ignore_errors=True)
    test_manifest = T + "/test-manifest.xml"
    with open(manifest) as f:
        open(test_manifest, "w").write(f.read().replace(
            "</application>", '<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>'))
    cfg = T + "/test-classes/com/android/tools/test_config.properties"
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\n" % (os.path.abspath(test_manifest), os.path.abspath(res_apk)))
    apk, ks = T + "/stub-apk/release-23.apk", T + "/stub-release.jks"
    if stale(apk, "stubs/release"):
        os.makedirs(os.path.dirname(apk), exist_ok=True)
        subprocess.run(["aapt", "package", "-f", "-M", "stubs/release/AndroidManifest.xml", "-I", fwres, "-F", apk], check=True)
        pw = ["-storepass", "kingtv", "-keypass", "kingtv"]
        if not os.path.exists(ks):
            subprocess.run([java_home + "/bin/keytool", "-genkeypair", "-keystore", ks, "-alias", "king", "-keyalg", "RSA",
                            "-keysize", "2048", "-validity", "10000", "-dname", "CN=King TV Stub"] + pw, check=True)
        subprocess.run([java_home + "/bin/jarsigner", "-keystore", ks] + pw + [apk, "king"], check=True, stdout=subprocess.DEVNULL)


def kotlinc(java_home, kind, plugin_cp, cp, *srcs):
    srcs = [s for s in srcs if os.path.isdir(s)]
    out = T + ("/classes" if kind == "main" else "/test-classes")
    stamp = T + "/kotlin-%s.stamp" % kind
    ins = srcs + ["pom.xml", T + ("/aar/unpacked" if kind == "main" else "/kotlin-main.stamp")]
    if not any(f.endswith(".kt") for s in srcs for _, _, fs in os.walk(s) for f in fs) or not stale(stamp, *ins):
        return
    plugin = [p for p in plugin_cp.split(os.pathsep) if "kotlin-compose-compiler-plugin" in p]
    compiler = [p for p in plugin_cp.split(os.pathsep) if "/org/jetbrains/" in p and p not in plugin]
    if kind == "test":
        cp += os.pathsep + os.path.abspath(T + "/aar-test-classes")
    args = [java_home + "/bin/java", "-XX:TieredStopAtLevel=1", "-cp", os.pathsep.join(compiler), "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler",
            "-d", out, "-cp", cp, "-jvm-target", "17", "-no-stdlib", "-no-reflect", "-module-name", "app" if kind == "main" else "app-test",
            "-Xplugin=" + plugin[0]]
    if kind == "test":
        args.append("-Xfriend-paths=" + os.path.abspath(T + "/classes"))
    r = subprocess.run(args + srcs)
    if r.returncode:
        sys.exit(r.returncode)
    touch(stamp)


if __name__ == "__main__":
    {"prep": prep, "kotlinc": kotlinc}[sys.argv[1]](*sys.argv[2:])
