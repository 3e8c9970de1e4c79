#!/usr/bin/env python3
"""Stand-in for the fleet's dispatch server (not the real server, which commands the fleet and isn't rebuilt).

It answers what the app needs to start: the device login (uuidLogin) gives each device uuid its
own driver id (mid), kept while the server runs, and the zone list (midZoneGet) is answered to
logged-in drivers, with ver_status "new" unless the app sends the list's current version. Every
other path gets 404, which the app takes as a failed request. Listens on 127.0.0.1 only; the app
is pointed at it by the app.backend setting (README).

    python3 stubs/dispatch_server.py [port]     (default 8808)
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ZONE_VERSION = "1"
# zone id -> name, type, corner points and centre as (longitude, latitude) in millionths of a degree
ZONES = {
    "Z1": ("市中心", "A", [(121500000, 25030000), (121540000, 25030000), (121540000, 25060000), (121500000, 25060000)],
           (121520000, 25045000)),
    "Z2": ("東區", "A", [(121540000, 25030000), (121580000, 25030000), (121580000, 25060000), (121540000, 25060000)],
           (121560000, 25045000)),
}

drivers = {}  # uuid -> mid
lock = threading.Lock()


def login(body):
    uuid = body.get("uuid", "")
    if not uuid:
        return {"status": "ERR", "msg": "缺少裝置識別碼"}
    with lock:
        mid = drivers.setdefault(uuid, "M%04d" % (len(drivers) + 1))
    return {"status": "OK", "data": {"mid": mid}}


def zones(body):
    with lock:
        known = body.get("mid") in drivers.values()
    if not known:
        return {"status": "ERR", "msg": "尚未登入"}
    zone = {key: {"zonename": name, "zonetype": kind, "xy_list": [[str(x), str(y)] for x, y in corners],
                  "xy_center": {"x": str(centre[0]), "y": str(centre[1])}}
            for key, (name, kind, corners, centre) in ZONES.items()}
    return {"status": "OK", "version": ZONE_VERSION,
            "ver_status": "same" if body.get("version") == ZONE_VERSION else "new", "zone": zone}


ROUTES = {
    "/svc/cgi/get.do/uuidLogin": login,
    "/zoneApi/cgi/get.do/midZoneGet": zones,
}


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        route = ROUTES.get(self.path.split("?")[0])
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if route is None:
            self.send_response(404)
            self.end_headers()
            return
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            body = {}
        out = json.dumps(route(body), ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    do_GET = do_POST = do_PUT = answer


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8808
    print("dispatch server stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
