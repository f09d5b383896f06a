"""Stand-in for the report collectors (callers: AnalyticsPing, CrashReporter):
  stats.example          POST /gps/ping        -> the JSON body is recorded
  crash-reports.example  GET  /gps/crash?e=... -> the decoded `e` parameter is recorded
Each report is appended as one line "<UTC time> <ping|crash> <text>" to STATE_DIR/reports.log.
"""
import datetime
import os
import threading

from web import Response

lock = threading.Lock()
paths = {}


def setup(state, data):
    paths["log"] = os.path.join(state, "reports.log")


def record(kind, text):
    one_line = text.replace("\r", "\\r").replace("\n", "\\n")
    stamp = datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
    with lock, open(paths["log"], "a", encoding="utf-8") as f:
        f.write("%s %s %s\n" % (stamp, kind, one_line))


def handle(req):
    if req.host == "stats.example" and req.path == "/gps/ping" and req.method == "POST":
        record("ping", req.body.decode("utf-8", "replace"))
        return Response(204)
    if req.host == "crash-reports.example" and req.path == "/gps/crash" and req.method == "GET":
        if not req.query.get("e", "").strip():
            return Response(400, "missing e\n")
        record("crash", req.query["e"])
        return Response(200, "ok\n")
    return Response(404, "not found\n")
