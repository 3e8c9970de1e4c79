"""The session's requests of the dispatch server's stand-in: the device login.

Each device uuid that logs in takes the next working driver (login state "OK") of session.json not yet taken,
and keeps it while the server runs (once all are taken, the driver logged in longest ago moves to the new
device), unless the fleet has given the next device a driver: POST /_test/next_driver {"mid": ...} (such as one
still registering). The answer gives the driver's record, its login state and the socket's address. A tester
sets a device's login state with POST /_test/login_state {"mid": ..., "state": ...}.
"""
from dispatch import core

DRIVERS = core.data("session")["drivers"]
next_mid = []  # the driver the fleet gives the next new device, if any


def login(req):
    uuid = req.get("uuid", "")
    if not uuid:
        return core.err("缺少裝置識別碼")
    with core.lock:
        record = core.devices.get(uuid)
        if record is None:
            taken = {r["mid"] for r in core.devices.values()}
            free = [d for d in DRIVERS if d["mid"] == next_mid[0]] if next_mid else \
                [d for d in DRIVERS if d["mid"] not in taken and d.get("state", "OK") == "OK"]
            next_mid[:] = []
            if free:
                record = dict(free[0])
            else:  # every driver is on a device: the one logged in longest ago moves to this one
                record = core.devices.pop(next(iter(core.devices)))
            core.devices[uuid] = record
        data = dict(record, host=core.link["host"], port=str(core.link["port"]))
    return core.ok(state=record.get("state", "OK"), data=data)


def set_next_driver(req):
    if not any(d["mid"] == req.get("mid") for d in DRIVERS):
        return core.err("查無此司機")
    with core.lock:
        next_mid[:] = [req.get("mid")]
        for uuid, record in list(core.devices.items()):
            if record["mid"] == next_mid[0]:
                del core.devices[uuid]  # its old device is logged out
    return core.ok()


def set_login_state(req):
    record = core.driver(req)
    if record is None:
        return core.not_logged_in()
    with core.lock:
        record["state"] = req.get("state", "OK")
    return core.ok()


ROUTES = {"/svc/cgi/get.do/uuidLogin": login}
TESTS = {"/_test/login_state": set_login_state, "/_test/next_driver": set_next_driver}
