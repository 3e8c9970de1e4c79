#!/usr/bin/env python3
"""Stand-in for the passenger payment gateway (not the real service, which can't be had here).

It answers the two calls the signing payment makes: mid2PayHostGwRequest starts a transaction and
returns its work_id, midPayWidGet polls it. Every transaction stays unpaid ("POLLING"); only a
test's own POST to /_test/pay with {"work_id": ...} marks one paid. Listens on 127.0.0.1 only.

    python3 stubs/payment_gateway.py [port]     (default 8807)
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

transactions = {}  # work_id -> {"amount": int, "paid": bool}
lock = threading.Lock()


def start(body):
    work_id = body.get("work_id") or "W%06d" % (len(transactions) + 1)
    with lock:
        transactions[work_id] = {"amount": body.get("amount", 0), "paid": False}
    return {"status": "OK", "work_id": work_id}


def poll(body):
    with lock:
        trans = transactions.get(body.get("work_id", ""))
    if trans is None:
        return {"status": "ERR", "msg": "查無此交易"}
    if trans["paid"]:
        return {"status": "OK", "msg": "付款完成，金額 %s 元" % trans["amount"]}
    return {"status": "POLLING"}


def pay(body):
    with lock:
        trans = transactions.get(body.get("work_id", ""))
        if trans is None:
            return {"status": "ERR", "msg": "查無此交易"}
        trans["paid"] = True
    return {"status": "OK"}


ROUTES = {
    "/paycmd/cgi/get.do/mid2PayHostGwRequest": start,
    "/paycmd/cgi/get.do/midPayWidGet": poll,
    "/_test/pay": pay,
}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path.split("?")[0])
        if route is None:
            self.send_error(404)
            return
        length = int(self.headers.get("Content-Length", 0))
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = {}
        data = json.dumps(route(body), ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8807
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
