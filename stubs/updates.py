"""Stand-in for the update server, updates.example (callers: UpdateChecker, UpdateManager,
BuildConfig.UPDATE_MANIFEST_URL). Which version, notes and mandatory flag are offered comes from
data/update.json (read on each request); the package itself is STATE_DIR/update.apk, made by
stubs/run.sh, and its size and sha256 are computed from that file.
  GET /gps/update.json                -> {versionCode, versionName, notes, mandatory, apkUrl, size, sha256}
  GET /gps/autogps-{versionCode}.apk  -> the package; "Range: bytes=a-[b]" answers 206 + Content-Range.
cutFullDownloadAt (optional, bytes): a download without Range is cut off after that many bytes, as a
dropped connection would be, so the updater has to resume with Range.
"""
import hashlib
import json
import os
import re

from web import Response, as_json

paths = {}
digest = {}


def setup(state, data):
    paths["apk"] = os.path.join(state, "update.apk")
    paths["offer"] = os.path.join(data, "update.json")


def offer():
    with open(paths["offer"], encoding="utf-8") as f:
        return json.load(f)


def sha256():
    st = os.stat(paths["apk"])
    key = (st.st_mtime_ns, st.st_size)
    if digest.get("key") != key:
        h = hashlib.sha256()
        with open(paths["apk"], "rb") as f:
            h.update(f.read())
        digest.update(key=key, hex=h.hexdigest())
    return digest["hex"]


def handle(req):
    o = offer()
    name = "/gps/autogps-%d.apk" % o["versionCode"]
    if req.path == "/gps/update.json":
        return as_json({"versionCode": o["versionCode"], "versionName": o["versionName"], "notes": o["notes"],
                        "mandatory": o["mandatory"], "apkUrl": "https://updates.example" + name,
                        "size": os.path.getsize(paths["apk"]), "sha256": sha256()})
    if req.path != name or req.method not in ("GET", "HEAD"):
        return Response(404, "not found\n")
    with open(paths["apk"], "rb") as f:
        data = f.read()
    total = len(data)
    ctype = "application/vnd.android.package-archive"
    rng = req.headers.get("Range")
    if rng is None:
        r = Response(200, data, ctype, [("Accept-Ranges", "bytes")])
        if o.get("cutFullDownloadAt") and req.method == "GET":
            r.cut_after = int(o["cutFullDownloadAt"])
        return r
    m = re.fullmatch(r"bytes=(\d*)-(\d*)", rng.strip())
    if not m or m.group(1) == m.group(2) == "":
        return Response(416, "", ctype, [("Content-Range", "bytes */%d" % total)])
    if m.group(1) == "":  # suffix range: the last N bytes
        start, end = max(0, total - int(m.group(2))), total - 1
    else:
        start = int(m.group(1))
        end = min(int(m.group(2)), total - 1) if m.group(2) else total - 1
    if start >= total or start > end:
        return Response(416, "", ctype, [("Content-Range", "bytes */%d" % total)])
    return Response(206, data[start:end + 1], ctype,
                    [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (start, end, total))])
