#!/usr/bin/env python3
"""Stand-in for the fleet's dispatch server (not the real server, which commands the fleet and isn't rebuilt).

One command starts it: an HTTP server for the app's requests and the dispatch socket (the live link
that SocketService keeps), both on 127.0.0.1. The app is pointed at the HTTP server by the app.backend
setting (README); the login answer hands it the socket's address.

HTTP: each area module in stubs/dispatch/ answers its paths (its ROUTES), from its plain data file
beside it and the state that the app's requests change while it runs; every other path answers 404,
which the app takes as a failed request. What another party does is a tester's call under /_test/:
    POST /_test/push[?mid=MID][&delay=SECONDS]
                                 a packet (as DphTaskManager.routeMessage reads it: info.svcid, info.path,
                                 data.cmd, ...) handed to the connected apps (SECONDS from now), or to the
                                 next one that connects; with MID, to that driver's app only, or to the next
                                 one whose link names MID (in its packets' info.mid)
    GET  /_test/sent[?since=N]   the packets the apps sent up on the socket, from the N-th on
and the modules' own TESTS paths.

The socket speaks NetworkState's framing both ways: a 12-byte header (ten fixed bytes, then the
packet's length in two bytes, high first) and the packet's JSON. It keeps what the app sends up and
answers the app's keep-alive (a packet with info.path "gps") with one of its own, and sends one every 20 s, as
the app's socket gives up on a link silent for 60 s; the modules' ANSWERS answer the rest.

    python3 stubs/dispatch_server.py [http port [socket port]]     (default 8808 and the next one)
"""
import glob
import importlib
import json
import os
import re
import socketserver
import sys
import threading
import urllib.parse
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from dispatch import core  # noqa: E402

HEADER = bytes([0, 0, 0, 1, 0, 2, 0, 3, 0, 4])


def test_push(req):
    packet = req.body if isinstance(req.body, dict) else {}
    if "path" not in (packet.get("info") or {}) or "cmd" not in (packet.get("data") or {}):
        return core.err("封包需有 info.path 與 data.cmd")  # the app's socket reads both
    delay = float(req.query.get("delay", 0))
    if delay > 0:  # the dispatcher sends it that many seconds from now
        threading.Timer(delay, core.push, (packet, req.query.get("mid"))).start()
        return core.ok(delivered=0)
    return core.ok(delivered=core.push(packet, req.query.get("mid")))


def test_sent(req):
    with core.lock:
        return core.ok(sent=core.sent[int(req.query.get("since", 0)):])


ROUTES = {"/_test/push": test_push, "/_test/sent": test_sent}
PATTERNS = [(re.compile("^/pictures/([^/]+)$"), core.picture)]  # (compiled path pattern, function) for paths with "{}" segments; the uploaded pictures
ANSWERS = []   # the modules' functions of a packet the app sent up, which answer it on the link


def load_modules():
    for path in sorted(glob.glob(os.path.join(os.path.dirname(os.path.abspath(__file__)), "dispatch", "*.py"))):
        name = os.path.basename(path)[:-3]
        if name in ("core", "__init__"):
            continue
        module = importlib.import_module("dispatch." + name)
        ANSWERS.extend(getattr(module, "ANSWERS", []))
        for table in (getattr(module, "ROUTES", {}), getattr(module, "TESTS", {})):
            for route, fn in table.items():
                if "{}" in route:
                    PATTERNS.append((re.compile("^" + re.escape(route).replace(r"\{\}", "([^/]+)") + "$"), fn))
                else:
                    ROUTES[route] = fn


def parse_body(headers, raw):
    kind = headers.get("Content-Type", "")
    if "multipart/form-data" in kind:
        kind = re.sub(r'boundary=([^";]+)', r'boundary="\1"', kind)  # quoted, as the parser reads no bare *****N*****
        message = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + kind.encode() + b"\r\n\r\n" + raw)
        body, files = {}, {}
        for part in message.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if part.get_filename():
                files[name] = part.get_payload(decode=True)
            else:
                body[name] = part.get_content()
        return body, files
    text = raw.decode("utf-8", "replace")
    try:
        return json.loads(text or "{}"), {}
    except ValueError:
        return {k: v[0] for k, v in urllib.parse.parse_qs(text, keep_blank_values=True).items()}, {}


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        url = urllib.parse.urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        fn, args = ROUTES.get(url.path), ()
        if fn is None:
            for pattern, candidate in PATTERNS:
                found = pattern.match(url.path)
                if found:
                    fn, args = candidate, found.groups()
                    break
        if fn is None:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        body, files = parse_body(self.headers, raw)
        query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        out = fn(core.Request(self.command, url.path, query, body, files, raw, args))
        if not isinstance(out, core.Reply):
            out = core.Reply(200, json.dumps(out, ensure_ascii=False).encode("utf-8"))
        self.send_response(out.status)
        self.send_header("Content-Type", out.kind)
        self.send_header("Content-Length", str(len(out.body)))
        self.end_headers()
        self.wfile.write(out.body)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = answer

    def log_message(self, fmt, *args):
        sys.stderr.write("http %s\n" % (fmt % args))


class Link(socketserver.BaseRequestHandler):
    """One app's socket: packets up are kept, packets pushed are written down."""

    def setup(self):
        self.mid = None
        self.write_lock = threading.Lock()
        with core.lock:
            core.apps.append(self)
        for packet in core.waiting_for(None):
            self.send(packet)
        self.closed = threading.Event()
        threading.Thread(target=self.keep_alive, daemon=True).start()

    def keep_alive(self):
        """A keep-alive every 20 s: the app's socket gives up on a link that is silent for 60 s."""
        while not self.closed.wait(20):
            try:
                self.send({"info": {"path": "gps"}})
            except OSError:
                return

    def send(self, packet):
        data = json.dumps(packet, ensure_ascii=False).encode("utf-8")
        with self.write_lock:
            self.request.sendall(HEADER + bytes([len(data) >> 8 & 0xff, len(data) & 0xff]) + data)

    def read(self, size):
        data = b""
        while len(data) < size:
            chunk = self.request.recv(size - len(data))
            if not chunk:
                raise ConnectionError
            data += chunk
        return data

    def handle(self):
        try:
            while True:
                head = self.read(12)
                packet = json.loads(self.read(head[10] * 256 + head[11]).decode("utf-8"))
                info = packet.get("info") or {}
                named = info.get("mid") and info.get("mid") != self.mid
                self.mid = info.get("mid") or self.mid
                with core.lock:
                    core.sent.append(dict(packet, link_mid=self.mid))
                for kept in core.waiting_for(self.mid) if named else ():
                    self.send(kept)
                sys.stderr.write("socket up %s\n" % json.dumps(packet, ensure_ascii=False))
                if info.get("path") == "gps":
                    self.send({"info": {"path": "gps"}})
                for answer in ANSWERS:
                    answer(packet)
        except (ConnectionError, OSError, ValueError):
            pass

    def finish(self):
        self.closed.set()
        with core.lock:
            core.apps.remove(self)


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


if __name__ == "__main__":
    http_port = int(sys.argv[1]) if len(sys.argv) > 1 else 8808
    core.link["port"] = int(sys.argv[2]) if len(sys.argv) > 2 else http_port + 1
    core.link["http"] = http_port  # where the stand-in serves back the pictures uploaded to it (core.keep_picture)
    load_modules()
    threading.Thread(target=Server(("127.0.0.1", core.link["port"]), Link).serve_forever, daemon=True).start()
    print("dispatch server stand-in on http://127.0.0.1:%d, socket on 127.0.0.1:%d" % (http_port, core.link["port"]),
          flush=True)
    ThreadingHTTPServer(("127.0.0.1", http_port), Handler).serve_forever()
