#!/usr/bin/env python3
"""Finds the first-commit files that do not compile yet and writes them into the pom's exclusion list.

Compiles src/main/java and stubs/ with javac (class path from Maven), drops every file that has an
error, and repeats until the rest compiles. A file is listed under the first reason it failed for.
Run from the project root: python3 .ci/exclusions.py
"""
import collections, os, re, subprocess, sys, tempfile

ROOTS = ["src/main/java", "stubs"]
with tempfile.NamedTemporaryFile("r") as cpfile:
    subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + cpfile.name,
                    "-Dmdep.includeScope=compile"], capture_output=True, check=True)
    cp = cpfile.read().strip()
files = sorted(os.path.join(d, f) for r in ROOTS for d, _, fs in os.walk(r) for f in fs if f.endswith(".java"))
excluded = collections.OrderedDict()
own_missing = re.compile(r"(symbol:\s+class|package) (com\.obletra\.[\w.]+|\w+)")
for round_no in range(1, 100):
    todo = [f for f in files if f not in excluded]
    with tempfile.TemporaryDirectory() as out:
        with open(os.path.join(out, "files.txt"), "w") as fl:
            fl.write("\n".join(todo))
        r = subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-proc:none", "-implicit:none",
                            "-Xmaxerrs", "1000000", "-d", out, "-cp", cp, "@" + os.path.join(out, "files.txt")],
                           capture_output=True, text=True)
    if r.returncode == 0:
        break
    bad = collections.OrderedDict()
    lines = r.stderr.splitlines()
    for i, line in enumerate(lines):
        m = re.match(r"^(\S+\.java):\d+: error: (.*)", line)
        if m and m.group(1) not in bad:
            detail = " ".join(lines[i + 1:i + 4])
            bad[m.group(1)] = (m.group(2), detail)
    if not bad:
        sys.exit("javac failed without file errors:\n" + r.stderr[-3000:])
    for f, (msg, detail) in bad.items():
        if f.startswith("stubs/"):
            sys.exit("a stand-in does not compile: %s: %s" % (f, msg))
        if round_no == 1 and any(k in msg for k in ("cannot find symbol", "does not exist", "no suitable", "cannot be applied")):
            reason = "needs classes or members that are still missing (issue 4 and the parts)"
        elif round_no == 1:
            reason = "does not compile for a reason of its own: " + msg.split(":")[0]
        else:
            reason = "uses files that are excluded above"
        excluded[f] = reason
    print("round %d: %d files excluded" % (round_no, len(excluded)), file=sys.stderr)

groups = collections.OrderedDict()
for f, reason in excluded.items():
    groups.setdefault(reason, []).append(f)
xml = []
for reason, fs in groups.items():
    xml.append("            <!-- %s (%d files) -->" % (reason.replace("--", "-"), len(fs)))
    for f in sorted(fs):
        rel = next(f[len(r) + 1:] for r in ROOTS if f.startswith(r + "/"))
        xml.append("            <exclude>%s</exclude>" % rel)
pom = open("pom.xml").read()
start, end = pom.index("<excludes>") + len("<excludes>"), pom.index("</excludes>")
pom = pom[:start] + "\n" + "\n".join(xml) + ("\n          " if xml else "") + pom[end:]
open("pom.xml", "w").write(pom)
print("%d of %d files excluded" % (len(excluded), len(files)))
