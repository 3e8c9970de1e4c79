"""The session's requests of the dispatch server's stand-in: the device login.

Each device uuid that logs in takes the next driver of session.json not yet taken, and keeps it while the
server runs (once all are taken, the driver logged in longest ago moves to the new device); the answer gives the driver's record, its login state and the socket's address. A tester
sets a device's login state with POST /_test/login_state {"mid": ..., "state": ...}.
"""
from dispatch import core

DRIVERS = core.data("session")["drivers"]


def login(req):
    uuid = req.get("uuid", "")
    if not uuid:
        return core.err("缺少裝置識別碼")
    with core.lock:
        record = core.devices.get(uuid)
        if record is None:
            taken = {r["mid"] for r in core.devices.values()}
            free = [d for d in DRIVERS if d["mid"] not in taken]
            if free:
                record = dict(free[0])
            else:  # every driver is on a device: the one logged in longest ago moves to this one
                record = core.devices.pop(next(iter(core.devices)))
            core.devices[uuid] = record
        data = dict(record, host=core.link["host"], port=str(core.link["port"]))
    return core.ok(state=record.get("state", "OK"), data=data)


def set_login_state(req):
    record = core.driver(req)
    if record is None:
        return core.not_logged_in()
    with core.lock:
        record["state"] = req.get("state", "OK")
    return core.ok()


ROUTES = {"/svc/cgi/get.do/uuidLogin": login}
TESTS = {"/_test/login_state": set_login_state}
