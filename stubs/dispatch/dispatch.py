"""The dispatch jobs of the dispatch server's stand-in: what the dispatcher pushes on the socket (built from
dispatch.json: the fleet's duty timings, its orders, its trips) and the app's requests around them: the route to an
order (midRouteGet), a trip's stops, fixed fare and route (getWidExtraPointsFixfare, updWidExtraPointsFixfare,
midSetWidPointsFixfareByMeter, updDtGetWidExtraPoint, estFareNavInfoGet, and the fare of changed stops:
fixfare/getfixfare), the instant orders near the driver
(listDphWidGetV2: held up to 8 s until one opens, as a long poll; the app asks again at once after an empty
answer), the trip's reports (arrival, a passenger on board, a complaint, the driver's rating, a wrong address or route:
AddrNaviCorrection), the search range and the bookings waiting
for the driver, the car's service score, the fleet's phone service (Talkdc). (The fleet's bulletins, msgapi, are chat.py's; a trip of reserve.json's
is reserve.py's.)

A trip's stops change with what the app sends (a changed address, a stop reached); an order the app answered (its ldph, At or book answer on the socket, as
/_test/sent lists) leaves the bookings waiting. What the dispatcher does is a tester's call, each pushed to the
driver named by ?mid= (else to the connected app), ?delay=SECONDS from now if given:
    POST /_test/duty                 puts the syncing driver on duty: BA1 with the fleet's timings
    POST /_test/order?wid=W          offers the order W as its command (Bx, Bx2, M1, B2, book Z, ...)
    POST /_test/nearby?wid=W         the instant order W opens near the driver, who is woken for it (LWID_WAKE)
    POST /_test/trip?wid=W&cmd=C     the trip W's command C: BA1CS (with &state=N, the trip's state: 1 going to the
                                     passenger, 2 arrived, 3 waiting, 5 on board; at 1 the ETA follows: eta_dur
                                     with the trip's eta_sec), Bc (the bid won), BA2, BA5, ONCAR,
                                     OFFCAR, Bd (cancelled, &msg=...), Bd2 (finished); other query keys go in as given
    POST /_test/pay_request?wid=W    asks for the trip's payment (Bbtnpop with its fare)
    GET  /_test/orders               the orders with the answers the app sent
    GET  /_test/ratings              the drivers' ratings of the trips (stars and comment) and their corrections, as
                                     the app sent them
"""
import copy
import json
import threading
import time

from dispatch import core
from dispatch import reserve

DATA = core.data("dispatch")
ORDERS = {o["wid"]: o for o in DATA["orders"] + DATA["nearby"]}
NEARBY = DATA["nearby"]
changed = threading.Condition(core.lock)  # told when an instant order opens
TRIPS = DATA["trips"]
NESTED = ("Bx", "Bx2", "Mx", "Mxg")  # the commands that read the order under data.data
answers = {}       # wid -> the driver's last answer to that order, as sent up
seen = [0]         # how many of core.sent were read for answers
ranges = {}        # mid -> the search range the app last set


def packet(svcid, data):
    """A packet as DphTaskManager.routeMessage reads it (info.path must be there: NetworkState reads it)."""
    return {"info": {"svcid": svcid, "path": "ggs"}, "data": data}


def pushed(req, *packets):
    """Pushes the packets to the driver ?mid= (else the connected app), ?delay= seconds from now if given."""
    delay, mid = float(req.query.get("delay", 0)), req.query.get("mid")
    if delay > 0:
        threading.Timer(delay, lambda: [core.push(p, mid) for p in packets]).start()
        return core.ok(delivered=0)
    return core.ok(delivered=[core.push(p, mid) for p in packets])


def read_answers():
    """Takes the answers the apps sent up since last time: ldph packets (wid, bid), a key pressed on an order (At: wid,
    press_key, 1 the first key), At/W/ANSWER texts and a book Z's Y/1/W/KEY."""
    with core.lock:
        fresh, seen[0] = core.sent[seen[0]:], len(core.sent)
        for p in fresh:
            data = p.get("data")
            if isinstance(data, str) and data.startswith("At/"):
                parts = data.split("/")
                answers[parts[1]] = parts[2]
            elif isinstance(data, str) and data.startswith("Y/1/"):  # a book Z's key: Y/1/W/KEY
                parts = data.split("/")
                answers[parts[2]] = parts[3]
            elif isinstance(data, dict) and data.get("wid") in ORDERS and "bid" in data:
                answers[data["wid"]] = str(data["bid"])
            elif isinstance(data, dict) and data.get("wid") in ORDERS and data.get("cmd") == "At":
                answers[data["wid"]] = str(data.get("press_key", ""))


def line(points):
    """A path through the (lat, lng) points, with its length in metres along the roads (1.3 times straight)."""
    metres = sum(core.distance(*a, *b) for a, b in zip(points, points[1:])) * 1.3
    return points, metres, metres / 7.0  # 25 km/h in town


def stops_path(points):
    return [(float(p["gpsy"]), float(p["gpsx"])) for p in points]


def shape(path):
    return {"response": {"route": [{"shape": ["%.6f,%.6f" % p for p in path]}]}}


def json_query(req):
    try:
        return json.loads(req.query.get("json", "{}"))
    except ValueError:
        return {}


# ---- the dispatcher's acts (tester's calls) ----

def duty(req):
    return pushed(req, packet("dph", dict(DATA["duty"], cmd="BA1")))


def order(req):
    found = ORDERS.get(req.get("wid", ""))
    if found is None:
        return core.err("沒有這張單")
    fields = {k: v for k, v in found.items() if k not in ("cmd", "svcid")}
    cmd = found["cmd"]
    data = {"cmd": cmd, "data": fields} if cmd in NESTED else dict(fields, cmd=cmd)
    return pushed(req, packet(found["svcid"], data))


def trip_command(req):
    wid, cmd = req.get("wid", ""), req.get("cmd", "")
    trip = TRIPS.get(wid)
    if trip is None or not cmd:
        return core.err("沒有這趟任務或命令")
    pickup = trip["points"][0]
    data = {"cmd": cmd, "workid": wid, "wid": wid, "msg": trip["msg"]}
    if cmd == "BA1CS":
        data.update(dphState=int(req.get("state", 1)), setzone=0, zoneid=trip["zoneid"], paydone="N", paybtn="",
                    lati=pickup["gpsy"], long=pickup["gpsx"], precise=trip["precise"])
    elif cmd == "Bc":
        data.update(bid_eta_second=trip["eta_sec"], bid_msg_Bc=trip["msg"], precise=trip["precise"])
    elif cmd == "Bd":
        data["msg"] = trip["cancel_msg"]
    elif cmd == "Bd2":
        data["msg"] = trip["done_msg"]
    data.update({k: v for k, v in req.query.items() if k not in ("wid", "cmd", "state", "mid", "delay")})
    if cmd == "BA1CS" and data["dphState"] == 1:
        return pushed(req, packet("dph", data), packet("dph", {"cmd": "eta_dur", "wid": wid, "secs": trip["eta_sec"]}))
    return pushed(req, packet("dph", data))


def pay(req):
    trip = TRIPS.get(req.get("wid", ""))
    if trip is None:
        return core.err("沒有這趟任務")
    with core.lock:
        fare = trip["fixFare"]["fare"] + trip.get("dph_svc", {}).get("svc_fee", 0)
    data = dict(trip["pay"], cmd="Bbtnpop", workid=req.get("wid"), timeout=60, amt=str(fare),
                msg1="車資 %d 元" % fare)
    return pushed(req, packet("dph", data))


def open_nearby(req):
    with core.lock:
        found = [o for o in NEARBY if o["wid"] == req.get("wid", "")]
        if not found:
            return core.err("沒有這張即時單")
        found[0]["open"] = True
        changed.notify_all()
    wake = {"cmd": "LWID_WAKE", "wid": found[0]["wid"], "stage": found[0]["cmd"], "addr": found[0]["mdt_msg"],
            "y": found[0]["gpsy"], "x": found[0]["gpsx"]}
    return pushed(req, packet("dph", wake))


def list_orders(req):
    read_answers()
    with core.lock:
        return core.ok(orders=[dict(o, answer=answers.get(w, "")) for w, o in ORDERS.items()])


# ---- the app's requests ----

def score(req):
    """DriverScoreTask (both): the car's service score, its message (title, body) and its rating (score, total_num)."""
    with core.lock:
        found = DATA["scores"].get(req.get("carno", ""))
    return dict(found) if found else core.err("查無評分")


def route(req):
    """OsmRouteTask: from the driver (gpsy, gpsx) to the order (lati, long), as GeoJSON [lng, lat] pairs."""
    try:
        start = (float(req.get("gpsy")), float(req.get("gpsx")))
        end = (float(req.get("lati")), float(req.get("long")))
    except (TypeError, ValueError):
        return core.err("座標錯誤")
    path, metres, secs = line([start, ((start[0] + end[0]) / 2, start[1]), end])
    return core.ok(way="", exec_sec=0.01,
                   routes=[{"geometry": {"coordinates": [[lng, lat] for lat, lng in path]},
                            "distance": round(metres), "duration": round(secs)}])


def nearby(req):
    """listDphWidGetV2: the first open instant order the driver has not answered, held up to 8 s until one opens."""
    if core.driver(req) is None:
        return core.not_logged_in()
    deadline = time.time() + 8
    with core.lock:
        while True:
            read_answers()
            waiting = [o for o in NEARBY if o["open"] and o["wid"] not in answers]
            if waiting or time.time() >= deadline:
                break
            changed.wait(min(1, deadline - time.time()))
        if not waiting:
            return core.err("目前沒有即時單")
        first = waiting[0]
        # an award order is barred (bar 1: upgrade to take it) to a driver on the outer plan
        bar = 1 if first["cmd"] == "award" and core.driver(req).get("drvSet") == "outer" else 0
        return core.ok(cmd=first["cmd"], more="1" if len(waiting) > 1 else "0", exec_sec=0.01,
                       data=dict({k: v for k, v in first.items() if k not in ("cmd", "open")}, bar=bar))


def trip_of(wid):
    with core.lock:
        return TRIPS.get(wid)


def trip_data(req):
    """FixFareTask: the trip's stops, fixed fare, extra service and payment, the booking it serves (none: no book) and the request
    that prices changed stops (fixfare_request, which fixfare/getfixfare takes with the stops)."""
    wid = json_query(req).get("work_id", "")
    trip = trip_of(wid)
    if trip is None:
        return reserve.trip_points(req) if wid in reserve.trips else core.err("查無任務")
    with core.lock:
        out = {k: copy.deepcopy(trip[k]) for k in ("points", "fixFare", "isApp", "dph_svc", "bcx_msg") if k in trip}
        ask = {"work_id": wid, "fareid": trip["fixFare"]["fareid"]}
    if trip.get("book_wid"):
        out["book"] = {"book_wid": trip["book_wid"]}
    return core.ok(fixFare_udt=trip.get("fixFare_udt", ""), pay={"paydone": "N"}, fixfare_request=ask, **out)


def fix_fare(req):
    """fare.FixFareTask: the fare along the changed stops (waypoints: lat, lng) of the trip the request names;
    UpdateAddressTask sends it back with the stops."""
    trip = trip_of(req.get("work_id", ""))
    try:
        path, metres, secs = line([(float(p["lat"]), float(p["lng"])) for p in req.get("waypoints") or []])
    except (KeyError, TypeError, ValueError):
        path = []
    if trip is None or len(path) < 2:
        return core.Reply(400, b"")  # the app then prices the stops by the meter
    fare, fixed = core.meter_fare(metres), trip["fixFare"]["isFixFare"]
    return {"fareid": trip["fixFare"]["fareid"], "fare": fare, "isFixFare": fixed,
            "fareMsg": "固定車資 %d 元" % fare if fixed else "", "routeDistance": round(metres), "route_api_response": shape(path)}


def change_stops(req):
    """UpdateAddressTask: the stops the driver changed (and a fixed fare, when sent) become the trip's."""
    trip = trip_of(req.get("work_id", ""))
    if trip is None and req.get("work_id") in reserve.trips:
        return reserve.update_points(req)
    points = req.get("points")
    if trip is None or not isinstance(points, list) or not points:
        return core.err("查無任務或地點")
    with core.lock:
        trip["points"] = points
        if isinstance(req.get("fixFare"), dict):
            trip["fixFare"] = dict(trip["fixFare"], **req.get("fixFare"))
        trip["fixFare_udt"] = time.strftime("%Y%m%d%H%M%S")
        out = {"points": copy.deepcopy(points), "fixFare": dict(trip["fixFare"])}
    return core.ok(route_api_response=shape(stops_path(points)), **out)


def estimate(req):
    """EstimateFareTask: the meter's fare along the given stops."""
    if trip_of(req.get("work_id", "")) is None and req.get("work_id") in reserve.trips:
        return reserve.estimate_fare(req)
    points = req.get("points")
    if not isinstance(points, list) or len(points) < 2:
        return core.err("至少需要兩個地點")
    try:
        path, metres, secs = line(stops_path(points))
    except (KeyError, TypeError, ValueError):
        return core.err("地點座標錯誤")
    trip = trip_of(req.get("work_id", "")) or {}
    return core.ok(points=points, fixFare={"fare": core.meter_fare(metres), "isFixFare": False, "routeDistance": round(metres)},
                   dph_svc=trip.get("dph_svc", {}), route_api_response=shape(path))


def stop_reached(req):
    """TripPointTask: a stop locked or started (cmd) at the driver's position; the stops come back with it."""
    sent = json_query(req)
    trip = trip_of(sent.get("work_id", ""))
    if trip is None:
        return core.err("查無任務")
    with core.lock:
        index = int(sent.get("seq") or 0)
        if 0 <= index < len(trip["points"]) and sent.get("cmd") in ("lock", "start"):
            trip["points"][index].update({sent["cmd"] + "_dt": time.strftime("%Y-%m-%d %H:%M:%S"),
                                          sent["cmd"] + "_gpsX": str(sent.get("gpsX", "")),
                                          sent["cmd"] + "_gpsY": str(sent.get("gpsY", ""))})
        return core.ok(points=copy.deepcopy(trip["points"]))


def route_of_fare(req):
    """RouteTask: the route of the trip whose fixed fare is fareid, as "lat,lng" texts."""
    with core.lock:
        found = [t for t in TRIPS.values() if t["fixFare"].get("fareid") == req.get("fareid")]
    if not found:
        return core.err("查無車資路線")
    return core.ok(shape=[["%.6f,%.6f" % tuple(p) for p in found[0]["route"]]], maneuver=[])


def trip_report(req):
    """A trip's report (arrival, a passenger on board, a complaint): kept with the trip."""
    trip = trip_of(req.get("work_id", "") or req.get("WorkId", ""))
    if trip is None:
        return core.err("查無任務")
    with core.lock:
        trip.setdefault("reports", []).append({"path": req.path, "at": time.strftime("%H:%M:%S")})
    return core.ok()


def rating(req):
    """CommentTask: the driver's rating of a finished trip (its stars and comment), kept with the trip."""
    trip = trip_of(req.get("work_id", ""))
    if trip is None:
        return core.err("查無任務")
    if core.driver(req) is None:
        return core.not_logged_in()
    with core.lock:
        trip.setdefault("ratings", []).append({k: req.get(k) for k in ("mid", "mvpn", "rate", "comment", "black_flag")})
    return core.ok()


def correction(req):
    """CorrectionSubmitTask: the driver's report of a wrong address or route on a trip (its text), kept with the trip;
    the app takes only status "Ok" for sent."""
    trip = trip_of(req.get("WorkorderId", ""))
    if trip is None:
        return {"status": "Fail", "msg": "查無任務"}
    with core.lock:
        trip.setdefault("corrections", []).append(req.get("Content"))
    return {"status": "Ok"}


def ratings(req):
    with core.lock:
        return core.ok(ratings={w: t["ratings"] for w, t in TRIPS.items() if t.get("ratings")},
                       corrections={w: t["corrections"] for w, t in TRIPS.items() if t.get("corrections")})


def range_set(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    with core.lock:
        ranges[req.get("mid")] = {k: req.get(k) for k in ("urban_radius", "rural_radius")}
    return core.ok()


def unconfirmed(req):
    """The bookings (svcid book) the driver has not taken yet."""
    if core.driver(req) is None:
        return core.not_logged_in()
    read_answers()
    with core.lock:
        return core.ok(count=sum(1 for w, o in ORDERS.items() if o.get("svcid") == "book" and answers.get(w) != "1"))


def talkdc(req):
    """The fleet's phone service (BookPhoneRequest, TalkdcTask): the numbers to call for a trip (Wid), or for a
    service desk by its agent id; Dialno is the first of them."""
    wid = req.get("Wid", "")
    service = DATA["phone_service"]
    trip = trip_of(wid)
    numbers = trip.get("phones", []) if trip else service["agents"].get(wid, [])
    if not numbers:
        return {"Api_ret": "0"}
    return {"Api_ret": "1", "Hint": service["hint"], "Dialno": numbers[0]["phone"], "Dialnolist": numbers}


ROUTES = {
    "/talkdc/Talkdc.php": talkdc,
    "/drv_score/cgi/get.do/getDrvScoreMessage": score,
    "/api/v1.0/drvscore/getdrvscore": score,
    "/bzyApi/cgi/get.do/midRouteGet": route,
    "/ccapp/cgi/get.do/getWidExtraPointsFixfare": trip_data,
    "/ccapp/cgi/get.do/updWidExtraPointsFixfare": change_stops,
    "/ccapp/cgi/get.do/midSetWidPointsFixfareByMeter": estimate,
    "/api/v6.0/fixfare/getfixfare": fix_fare,
    "/ccapp/cgi/get.do/updDtGetWidExtraPoint": stop_reached,
    "/oneWeb/cgi/get.do/estFareNavInfoGet": route_of_fare,
    "/ccapp/cgi/get.do/widDrvArrive": trip_report,
    "/ccapp/cgi/get.do/widMkOnCarRequest": trip_report,
    "/api/v3.0/protest": trip_report,
    "/oneWeb/cgi/get.do/drvCommentUser": rating,
    "/AddrNaviCorrection": correction,
    "/dphApi/cgi/get.do/midWidRangeSet": range_set,
    "/bookCarApi/cgi/get.do/midUncfmCountGet": unconfirmed,
    "/dphApi/cgi/get.do/listDphWidGetV2": nearby,
}
TESTS = {
    "/_test/duty": duty,
    "/_test/order": order,
    "/_test/nearby": open_nearby,
    "/_test/trip": trip_command,
    "/_test/pay_request": pay,
    "/_test/orders": list_orders,
    "/_test/ratings": ratings,
}
