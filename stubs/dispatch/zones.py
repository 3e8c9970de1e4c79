"""The zones' requests of the dispatch server's stand-in, from zones.json: the zone list (midZoneGet, with
ver_status "new" unless the app sends the list's current version), each zone's statistics, notice and car queue,
the nearby and starred zones' statistics, the driver's insert cards and inserting one place forward, the
zone-suggestion plan (midZoneHelpLogin) and the zones nearest a position (midZoneHelpGet), and the car's last
position (midLocationGet). Answered to logged-in drivers.

Queueing goes over the socket: the app sends "Ar//" (queue) or "Ap//" (leave) up; the dispatcher's answer is a
tester's call that finds that up-command and pushes the answer packet, changing the queue:
    POST /_test/queue {"mid", "zoneid"[, "refuse": reason]}   answers the driver's "Ar" (BAr: queued at the end)
    POST /_test/leave {"mid"}                                  answers the driver's "Ap" (BAp: out of the queue)
    POST /_test/zone_msg {"zoneid", "msg"}                     the dispatcher's notice for a zone
    POST /_test/move {"mid", "x", "y"}                         the car's position (millionths of a degree)
"""
import json
import math
import time

from dispatch import core

ZONES = core.data("zones")
answered = {}  # mid -> how many of core.sent were looked at for that driver's queue up-commands


def _json_query(req):
    """ZoneApiUrls sends its whole request as one "json" query parameter."""
    try:
        return json.loads(req.query.get("json", "{}"))
    except ValueError:
        return {}


def _position(zone_id, mvpn):
    for i, car in enumerate(ZONES["queue"].get(zone_id, [])):
        if car["mvpn"] == mvpn:
            return i + 1
    return 0


def _queued_zone(mvpn):
    for zone_id in ZONES["queue"]:
        if _position(zone_id, mvpn):
            return zone_id
    return ""


def _statistic(zone_id, mvpn):
    """A zone as ZoneInfo reads it: id, name and [label, value] descriptions computed from its queue."""
    queue = ZONES["queue"].get(zone_id, [])
    desc = [["排班", "%d輛" % len(queue)]]
    if _position(zone_id, mvpn):
        desc.append(["我的順位", str(_position(zone_id, mvpn))])
    return {"zoneid": zone_id, "zonename": ZONES["zone"][zone_id]["zonename"], "staticdesc": desc}


def zones(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    return core.ok(version=ZONES["version"], ver_status="same" if req.get("version") == ZONES["version"] else "new",
                   zone=ZONES["zone"])


def _zone_request(req):
    """The driver and zone id of a zoneInformation request, or an error answer."""
    ask = _json_query(req)
    record = core.driver(ask.get("mid"))
    if record is None:
        return None, None, core.not_logged_in()
    zone_id = ask.get("zoneid", "")
    if zone_id not in ZONES["zone"]:
        return None, None, core.err("查無此班點")
    return record, zone_id, None


def statistic(req):
    record, zone_id, error = _zone_request(req)
    if error:
        return error
    with core.lock:
        return core.ok(**_statistic(zone_id, record["mvpn"]))


def notice(req):
    record, zone_id, error = _zone_request(req)
    if error:
        return error
    with core.lock:
        return core.ok(zoneid=zone_id, zonemsg=ZONES["msg"].get(zone_id, ""))


def queue_list(req):
    record, zone_id, error = _zone_request(req)
    if error:
        return error
    with core.lock:
        cars = ZONES["queue"].get(zone_id, [])
        return core.ok(zoneid=zone_id, qlist=[{"indt": car["indt"], "carno5": car["mvpn"], "card": car["card"],
                                              "seq": str(i + 1)} for i, car in enumerate(cars)])


def nearby(req):
    ask = _json_query(req)
    record = core.driver(ask.get("mid"))
    if record is None:
        return core.not_logged_in()
    with core.lock:
        return core.ok(star=[_statistic(z, record["mvpn"]) for z in ask.get("starzonelist", []) if z in ZONES["zone"]],
                       nearby=[_statistic(z, record["mvpn"]) for z in ask.get("nearbyzonelist", []) if z in ZONES["zone"]])


def card_count(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    with core.lock:
        return core.ok(count=ZONES["cards"].get(req.get("mid"), 0))


def insert(req):
    """Spends one insert card to move the driver's car one place forward in its zone's queue."""
    record = core.driver(req)
    if record is None:
        return core.not_logged_in()
    with core.lock:
        zone_id = _queued_zone(record["mvpn"])
        if not zone_id:
            return core.err("尚未排班，不能插班")
        if ZONES["cards"].get(record["mid"], 0) <= 0:
            return core.err("插班卡已用完")
        at = _position(zone_id, record["mvpn"]) - 1
        if at == 0:
            return core.err("已是第一位")
        cars = ZONES["queue"][zone_id]
        cars[at - 1], cars[at] = dict(cars[at], card="是"), cars[at - 1]
        ZONES["cards"][record["mid"]] -= 1
    return core.ok()


def help_login(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    return core.ok(**ZONES["plans"].get(req.get("mid"), {"vip_flag": "0", "expire_dt": "", "msg": ""}))


def _distance(zone, x, y):
    """Metres from (x longitude, y latitude, degrees) to a zone's centre."""
    cx, cy = float(zone["xy_center"]["x"]) / 1e6, float(zone["xy_center"]["y"]) / 1e6
    return int(math.hypot((cy - y) * 110751.075273, (cx - x) * 101751.561277))


def help_zones(req):
    """The zones nearest the position the app sends, nearest first."""
    if core.driver(req) is None:
        return core.not_logged_in()
    x, y = float(req.get("x", 0)), float(req.get("y", 0))
    found = sorted((_distance(zone, x, y), zone_id) for zone_id, zone in ZONES["zone"].items())
    return core.ok(list=[{zone_id: {"zonename": ZONES["zone"][zone_id]["zonename"], "x": ZONES["zone"][zone_id]["xy_center"]["x"],
                                    "y": ZONES["zone"][zone_id]["xy_center"]["y"], "distance": metres}}
                         for metres, zone_id in found])


def location(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    car = ZONES["cars"].get(req.get("mid"))
    return core.ok(**car) if car else core.err("查無車輛位置")


def _up_command(mid, prefix):
    """The driver's newest up-command starting with prefix since the last one answered, or None."""
    with core.lock:
        since = answered.get(mid, 0)
        found = [p for p in core.sent[since:] if p.get("link_mid") == mid and str(p.get("data", "")).startswith(prefix)]
        answered[mid] = len(core.sent)
    return found[-1] if found else None


def _answer(mid, data):
    return core.ok(delivered=core.push({"info": {"svcid": "dph", "path": "ggs"}, "data": data}, mid))


def test_queue(req):
    record = core.driver(req)
    if record is None:
        return core.not_logged_in()
    zone_id = req.get("zoneid", "")
    if zone_id not in ZONES["zone"]:
        return core.err("查無此班點")
    if _up_command(record["mid"], "Ar") is None:
        return core.err("司機沒有按排班")
    if req.get("refuse"):
        return _answer(record["mid"], {"cmd": "BAr", "sub_cmd": "0", "flag": req.get("refuse"), "zoneid": zone_id})
    with core.lock:
        if _queued_zone(record["mvpn"]) != zone_id:
            for cars in ZONES["queue"].values():
                cars[:] = [car for car in cars if car["mvpn"] != record["mvpn"]]
            ZONES["queue"].setdefault(zone_id, []).append(
                {"mvpn": record["mvpn"], "indt": time.strftime("%H:%M"), "card": "否"})
        place = _position(zone_id, record["mvpn"])
    return _answer(record["mid"], {"cmd": "BAr", "sub_cmd": zone_id, "flag": place, "zoneid": zone_id})


def test_leave(req):
    record = core.driver(req)
    if record is None:
        return core.not_logged_in()
    if _up_command(record["mid"], "Ap") is None:
        return core.err("司機沒有按消班")
    with core.lock:
        for cars in ZONES["queue"].values():
            cars[:] = [car for car in cars if car["mvpn"] != record["mvpn"]]
    return _answer(record["mid"], {"cmd": "BAp"})


def test_zone_msg(req):
    zone_id = req.get("zoneid", "")
    if zone_id not in ZONES["zone"]:
        return core.err("查無此班點")
    with core.lock:
        ZONES["msg"][zone_id] = req.get("msg", "")
    return core.ok()


def test_move(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    with core.lock:
        ZONES["cars"][req.get("mid")] = {"x": str(req.get("x")), "y": str(req.get("y"))}
    return core.ok()


ROUTES = {"/zoneApi/cgi/get.do/midZoneGet": zones,
          "/zoneInformation/cgi/get.do/getZoneStatistic": statistic,
          "/zoneInformation/cgi/get.do/getZoneMsg": notice,
          "/zoneInformation/cgi/get.do/getZoneQueList": queue_list,
          "/zoneInformation/cgi/get.do/getNearbyZoneStatistic": nearby,
          "/zoneApi/cgi/get.do/midShiftCardCount": card_count,
          "/zoneApi/cgi/get.do/midShiftInsert": insert,
          "/zoneApi/cgi/get.do/midZoneHelpLogin": help_login,
          "/zoneApi/cgi/get.do/midZoneHelpGet": help_zones,
          "/svc/cgi/get.do/midLocationGet": location}
TESTS = {"/_test/queue": test_queue, "/_test/leave": test_leave, "/_test/zone_msg": test_zone_msg,
         "/_test/move": test_move}
