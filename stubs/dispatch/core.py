"""Core of the dispatch server's stand-in (see stubs/dispatch_server.py): the request and reply
shapes every area module shares, the drivers' state, the data files, and the live link's packets
(what a tester pushes to the connected apps, and what the apps sent up).

An area module in this folder holds ROUTES (a path -> a function of a Request, returning a dict
answered as JSON, or a Reply) and may hold TESTS (paths under /_test/ for what another party does) and ANSWERS
(functions of each packet an app sends up on the socket, which push the dispatcher's answer).
A path may hold "{}" for one path segment; a function's Request then has .args, the segments.
"""
import json
import math
import os
import threading

HERE = os.path.dirname(os.path.abspath(__file__))
lock = threading.RLock()

# the socket's address, which the login answer hands the app, and the HTTP port (set by dispatch_server.py)
link = {"host": "127.0.0.1", "port": 0, "http": 0}

# name -> the bytes of a picture uploaded to the stand-in (a licence, a voucher, a chat's), served at /pictures/<name>
pictures = {}

# uuid -> driver (a dict of the driver's record, from session.json, under "mid" and the keys the app reads)
devices = {}


def data(name):
    """The plain data file NAME.json beside this one, read anew (each module keeps its own copy in memory)."""
    with open(os.path.join(HERE, name + ".json"), encoding="utf-8") as f:
        return json.load(f)


class Reply:
    """An answer other than a JSON object: a status, bytes and their type."""

    def __init__(self, status=200, body=b"", kind="application/json; charset=utf-8"):
        self.status, self.body, self.kind = status, body, kind


class Request:
    """One HTTP request: method, path, query (first values), body (JSON object or form fields), files (multipart)."""

    def __init__(self, method, path, query, body, files, raw, args=()):
        self.method, self.path, self.query, self.body, self.files, self.raw, self.args = \
            method, path, query, body, files, raw, args

    def get(self, key, default=None):
        """A field of the body, else of the query."""
        if isinstance(self.body, dict) and key in self.body:
            return self.body[key]
        return self.query.get(key, default)


def driver(req_or_mid):
    """The logged-in driver a request names by its "mid" (body or query), or None."""
    mid = req_or_mid if isinstance(req_or_mid, str) else req_or_mid.get("mid")
    with lock:
        for record in devices.values():
            if record.get("mid") == mid:
                return record
    return None


def keep_picture(name, data):
    """Keeps an uploaded picture under its name; the URL this server serves it back at."""
    with lock:
        pictures[name] = data
    return "http://%s:%d/pictures/%s" % (link["host"], link["http"], name)


def picture(req):
    with lock:
        data = pictures.get(req.args[0])
    return Reply(200, data, "application/octet-stream") if data else Reply(404)


def ok(**fields):
    return dict(status="OK", **fields)


def err(msg, **fields):
    return dict(status="ERR", msg=msg, **fields)


def distance(lat1, lng1, lat2, lng2):
    """Metres between two positions (haversine)."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def meter_fare(metres):
    """The fleet's meter: NT$85 for the first 1250 m, then NT$5 for every 200 m more."""
    return 85 + 5 * max(0, math.ceil((metres - 1250) / 200))


def versioned(current, sent):
    """A list the app keeps with its version: its data with ver_status "new", or just "valid" when the app sent the
    version it holds."""
    if sent == current["version"]:
        return ok(ver_status="valid", version=current["version"])
    return ok(ver_status="new", **current)


def not_logged_in():
    return err("尚未登入")


# The live link: connected apps, packets waiting for one, packets the apps sent up.
apps = []      # objects with .send(packet) and .mid
waiting = []   # (packet, mid) pushed while no app of driver mid was connected: handed to the next app of that driver
               # once its link names it (mid None: to the next app that connects)
sent = []      # every packet an app sent up, in order, with "link_mid", the driver of the link it came on


def push(packet, mid=None):
    """Hands a packet to the connected apps (only the one of driver mid, if given); else keeps it for the next."""
    with lock:
        targets = [a for a in apps if mid is None or a.mid == mid]
        if not targets:
            waiting.append((packet, mid))
            return 0
    for a in targets:
        a.send(packet)
    return len(targets)


def waiting_for(mid):
    """Takes the packets kept for driver mid (for any driver if mid is None)."""
    with lock:
        taken = [p for p, m in waiting if m is None or m == mid]
        waiting[:] = [(p, m) for p, m in waiting if not (m is None or m == mid)]
    return taken
