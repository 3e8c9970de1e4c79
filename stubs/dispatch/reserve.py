"""The reservations' requests of the dispatch server's stand-in (area 06), from reserve.json: the booking service's
key URL (the lists, a booking's detail and the drivers' actions on it: accept, release, finish), a taken booking's
vouchers (uploaded, kept and served back), a booking's code scanned, the booking
districts a driver takes bookings in, the driver groups and their members, and a taken booking's reassignment
(its reasons, the request, its state, its cancel, a colleague's team number looked up); a dispatched trip's stops,
fare and message (read, changed by the driver's drop-off address, estimated: dispatch.py's paths hand its trips here), the trip handed back for the fleet to dispatch
again (its reasons, the request, its state, its cancel), and the address search that fills a stop.

The bookings start from reserve.json and change with what the app sends: an accepted booking leaves the open list
for the driver's own, a released one goes back, a finished one moves to the done list; a reassignment asked for
shows in the booking's state until the fleet settles it; a trip's changed stops come back when the trip is read again;
a trip handed back is searching for a car until the fleet settles it or the driver cancels. The service's groups and stations (which buttons a booking
shows) are the service list's (startup.json, bookCar). What other parties do is a tester's call:
    POST /_test/reserve/book {"title", "from": {"addr", ...}, "to": {...}, "pick_after_min", "fee", ...}
                                   a passenger books: a new open booking ("format": "courier", a parcel's)
    POST /_test/reserve/take {"wid", "mid"}          another driver takes an open booking
    POST /_test/reserve/reassign {"wid"[, "mid"]}    the fleet settles a reassignment: the booking goes to mid (else to
                                                     the colleague the driver named, else back to the open list)
    POST /_test/reserve/redo {"wid", "found"}      the fleet settles a trip handed back: found true, another car took
                                                     it (carFound), else none was found (searchFail)
    POST /_test/reserve/trip {"wid", "state"}        the dispatcher hands the connected app trip wid of reserve.json in
                                                     dispatch state 1-3 or 5 (a BA1CS packet at its first stop;
                                                     at 1 the ETA follows: eta_dur with the trip's eta_sec)
"""
import copy
import json
import time
import urllib.parse

from dispatch import core

DATA = core.data("reserve")
DRIVERS = core.data("session")["drivers"]
START = time.time()
bookings = {b["wid"]: dict(dict(reassign=None, pictures=[]), **copy.deepcopy(b)) for b in DATA["bookings"]}
groups = copy.deepcopy(DATA["groups"])
districts = {}  # mid -> {DistrictSn: Enable}, the driver's choice over the defaults
trips = copy.deepcopy(DATA["trips"])
redo = {}  # work id -> the state of a trip handed back: searchCar, carFound or searchFail
scans = []  # the codes the driver scanned (GetBarcode), as sent
MAPS = "https://maps.fleet.example/api/place/v4.0/detail/"

GROUP = {"open": "gpUncfm", "taken": "gpCfm", "done": "gpDone"}
NAME = {"open": "可接", "taken": "已接單", "done": "已完成"}
CODE = {"open": "1", "taken": "2", "done": "5"}


def answer(status, fields):
    return core.Reply(status, json.dumps(fields, ensure_ascii=False).encode("utf-8"))


def driver_by_mvpn(mvpn):
    return next((d for d in DRIVERS if d.get("mvpn") and d["mvpn"] == mvpn), None)


# --- the booking service's key URL -------------------------------------------------------------------------------

def state_name(b):
    if b["reassign"] and b["reassign"]["state"] == "query":
        return "改派中"
    return NAME[b["state"]]


def pick_time(b):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(START + 60 * b["pick_after_min"]))


def in_group(b, mid, st_group):
    return GROUP[b["state"]] == st_group and (b["state"] == "open" or b["owner"] == mid)


def row(b):
    return {"order": {"wid": b["wid"], "stId": b["state"]}, "status": "accepted" if b["state"] == "taken" else "new",
            "st_code": "4" if state_name(b) == "改派中" else CODE[b["state"]], "title": b["title"],
            "remark": b["remark"] if state_name(b) != "改派中" else "改派中：" + b["remark"], "addr": b["from"]["addr"],
            "pick_time": pick_time(b), "note": b["note"]}


def listing(mid, st_group, last_wid="", count=20, **fields):
    with core.lock:
        found = [b for b in bookings.values() if in_group(b, mid, st_group)]
    found.sort(key=lambda b: b["pick_after_min"])
    wids = [b["wid"] for b in found]
    start = wids.index(last_wid) + 1 if last_wid in wids else 0
    names = {"gpUncfm": "可接預約", "gpCfm": "我的預約", "gpDone": "已完成"}
    return dict(dict(status="OK", svcId="bookCar", stGroup=st_group, format="taxiCourier", showTopBarcode=True,
                     show_top_section="%s %d 筆" % (names.get(st_group, ""), len(found)),
                     list=[row(b) for b in found[start:start + count]]), **fields)


def stop(number, title, when, place, fee=""):
    return {"stop": number, "title": title, "time": when, "addr": place["addr"], "tel": place.get("tel", ""),
            "cell": place.get("cell", ""), "memo": place.get("memo", ""), "fee": fee}


def courier_detail(b):
    """A parcel booking's detail (format courier, TicketDetailView): its caller, pick-up and drop-off, and 掃碼."""
    at = lambda p, k: {k + "_address": p["addr"], k + "_phone": p.get("tel", ""), k + "_cellphone": p.get("cell", ""),
                       "short_content": p.get("memo", "")}
    return {"status": "OK", "format": "courier", "svcId": "bookCar", "svcName": "預約叫車", "stGroup": GROUP[b["state"]],
            "title": "預約 " + b["title"], "wid": b["wid"], "stId": b["state"], "stName": state_name(b),
            "create_date": b["created"], "showDetailBarcode": True,
            "call": dict(at(b["from"], "call"), title=b["title"], customer_code=b.get("customer", "")),
            "pick": dict(at(b["from"], "pickup"), title="取件", reservation_date=pick_time(b)),
            "dest": dict(at(b["to"], "deliver"), title="送達"), "notice": {"title": "備註", "memo": b["note"]}}


def detail(b):
    if b.get("format") == "courier":
        return courier_detail(b)
    return {"status": "OK", "format": "taxiCourier", "svcId": "bookCar", "stGroup": GROUP[b["state"]],
            "title": "預約 " + b["title"], "topblock": "0", "chatroom_customer": 0,
            "order": {"wid": b["wid"], "stId": b["state"], "stName": state_name(b), "create_date": b["created"],
                      "reassign_available": b["state"] == "taken" and b["reassign"] is None},
            "block": [dict(stop("0", b["title"], pick_time(b), b["from"], b["fee"]),
                           upload={"title": "乘車憑證", "picture": b["pictures"]} if b["state"] != "open" else None),
                      stop("1", "下車", "", b["to"])]}


def act(b, cmd, mid):
    """The driver's action on a booking; the refusal's text, or None when it is done."""
    if cmd == "accept":
        if b["state"] != "open":
            return "這筆預約已被其他司機接走"
        b.update(state="taken", owner=mid)
    elif cmd in ("release", "finish"):
        if b["state"] != "taken" or b["owner"] != mid:
            return "這筆預約不是您的"
        if b["reassign"] and b["reassign"]["state"] == "query":
            return "這筆預約改派中，請先取消改派"
        if cmd == "release":
            b.update(state="open", owner="", reassign=None)
        else:
            b.update(state="done")
    elif cmd:
        return "不明的操作"
    return None


def book_key(req):
    mid, group = req.get("mid", ""), req.get("stGroup", "")
    if core.driver(mid) is None:
        return dict(status="FAIL", status_msg="尚未登入", stGroup=group, list=[])
    with core.lock:
        b = bookings.get(req.get("wid", ""))
        refused = act(b, req.get("updCmd", ""), mid) if b else ("查無此預約" if req.get("updCmd") else None)
        if refused:
            # the list the refusal leaves the driver on: the open bookings after a failed accept, else the driver's own
            return listing(mid, "gpUncfm" if req.get("updCmd") == "accept" else "gpCfm", status="FAIL",
                           status_msg=refused)
        if req.get("view") == "detail" and b:
            return detail(b)
    return listing(mid, group, req.get("last_wid", ""), int(req.get("list_cnt") or 20))


def voucher_upload(req):
    """A taken booking's voucher (the multipart's img_upload, named by the query's json: type receipt, wid, stop):
    kept and served back at the URL added to the booking's pictures."""
    about = json.loads(req.query.get("json") or "{}")
    with core.lock:
        b = bookings.get(about.get("wid", ""))
        if b is None or b["state"] != "taken" or about.get("type") != "receipt" or not req.files.get("img_upload"):
            return {"rt_id": "0", "rt_codemsg": "查無此預約或圖片有誤"}
        b["pictures"].append(core.keep_picture("%s-%d.jpg" % (b["wid"], len(b["pictures"]) + 1), req.files["img_upload"]))
    return {"rt_id": "1", "rt_codemsg": "上傳成功"}


def barcode(req):
    """A scanned code (GetBarcode): a booking's number names it; the answer is the list the driver finds it in."""
    with core.lock:
        b = bookings.get(req.get("barCode", ""))
        if b is None or b["state"] != "open" and b["owner"] != req.get("courierMid"):
            return {"Status": "FAIL", "Message": "查無此條碼"}
        scans.append(req.body)
        return {"Status": "OK", "Message": "已掃描 " + b["wid"], "stGroup": GROUP[b["state"]]}


# --- booking districts and driver groups --------------------------------------------------------------------------

def booking_districts(req):
    record = core.driver(req.get("Mid"))
    if record is None:
        return answer(401, {"Message": "尚未登入"})
    if req.method == "PATCH":
        with core.lock:
            mine = districts.setdefault(record["mid"], {})
            for d in req.get("SetDriverBookingDistrictModelList") or []:
                mine[d.get("DistrictSn")] = bool(d.get("Enable"))
        return answer(200, {})
    with core.lock:
        mine = districts.get(record["mid"], {})
        return {"DistrictInformationList": [dict(d, Enable=mine.get(d["DistrictSn"], d["Enable"]))
                                            for d in DATA["districts"]]}


def find_group(brime_lor):
    return next((g for g in groups if g["BrimeLor"] == brime_lor), None)


def driver_groups(req):
    if req.method in ("POST", "DELETE"):
        return change_member(req)
    record = core.driver(req.get("Mid"))
    if record is None:
        return answer(401, {"Message": "尚未登入"})
    mvpn = record.get("mvpn", "")
    with core.lock:
        return {"GroupInformationList": [{"BrimeLor": g["BrimeLor"], "BrimeLorName": g["BrimeLorName"],
                                          "Class": 1 if mvpn in g["managers"] else 0}
                                         for g in groups if mvpn in g["members"]]}


def group_members(req):
    with core.lock:
        group = find_group(req.get("BrimeLor", ""))
        if group is None:
            return answer(404, {"Message": "查無此群組"})
        return {"DriverInformationList": [{"Mvpn": m} for m in group["members"]]}


def change_member(req):
    mvpn = req.body.get("Mvpn", "") if isinstance(req.body, dict) else ""
    with core.lock:
        group = find_group(req.query.get("BrimeLor", ""))
        if group is None:
            return answer(404, {"Message": "查無此群組"})
        if req.get("FromMvpn") not in group["managers"]:
            return answer(403, {"Message": "只有群組管理者可以異動司機"})
        if req.method == "POST":
            if driver_by_mvpn(mvpn) is None:
                return answer(404, {"Message": "查無隊編 %s 的司機" % mvpn})
            if mvpn in group["members"]:
                return answer(400, {"Message": "隊編 %s 已在群組中" % mvpn})
            group["members"].append(mvpn)
        else:
            if mvpn not in group["members"]:
                return answer(404, {"Message": "隊編 %s 不在群組中" % mvpn})
            group["members"].remove(mvpn)
            if mvpn in group["managers"]:
                group["managers"].remove(mvpn)
    return answer(200, {})


# --- a taken booking's reassignment -------------------------------------------------------------------------------

def owned(wid, mid):
    b = bookings.get(wid)
    return b if b and b["state"] == "taken" and b["owner"] == mid else None


def reassign_reasons(req):
    with core.lock:
        if owned(req.get("Wid", ""), req.get("Mid", "")) is None:
            return answer(404, {"message": "這筆預約不是您的"})
        return copy.deepcopy(DATA["reassign"])


def book_reassign(req):
    with core.lock:
        b = owned(req.get("wid", ""), req.get("mid", ""))
        if b is None:
            return {"status": "Err", "message": "這筆預約不是您的"}
        if b["reassign"] and b["reassign"]["state"] == "query":
            return {"status": "Err", "message": "這筆預約已在改派中"}
        b["reassign"] = {"state": "query", "content": "改派媒合中，請稍候", "reason": req.get("reason", ""),
                         "selectType": req.get("selectType", ""), "dispatchMid": req.get("dispatchMid", "")}
        return {"status": "OK", "wid": b["wid"]}


def book_state(req):
    with core.lock:
        b = bookings.get(req.get("wid", ""))
        if b is None or b["reassign"] is None:
            return core.Reply(404, b"")  # no reassignment of this booking
        return {"status": "OK", "message": "", "state": b["reassign"]["state"], "content": b["reassign"]["content"]}


def book_cancel(req):
    with core.lock:
        b = bookings.get(req.get("wid", ""))
        if b is None or not b["reassign"] or b["reassign"]["state"] != "query":
            return {"status": "Err", "message": "沒有進行中的改派"}
        b["reassign"] = None
        return {"status": "OK", "message": "已取消改派，預約仍由您負責"}


def dispatch_mid(req):
    friend = driver_by_mvpn(req.get("MVPN", ""))
    with core.lock:
        b = bookings.get(req.get("Wid", ""))
        owner = b["owner"] if b else ""
    if friend is None or friend.get("state", "OK") != "OK":
        return {"mid": None, "message": "查無此隊編"}
    if friend["mid"] == owner:
        return {"mid": None, "message": "不能轉給自己"}
    return {"mid": friend["mid"], "message": "%s %s（%s）" % (friend["mvpn"], friend["pin12"], friend["carNo"])}


# --- a dispatched trip handed back to the fleet -------------------------------------------------------------------

def redo_reasons(req):
    with core.lock:
        if req.get("Wid", "") not in trips:
            return core.Reply(404, b"")
    return copy.deepcopy(DATA["redo"])


def redo_request(req):
    wid = req.get("work_id", "")
    with core.lock:
        if wid not in trips or core.driver(req) is None:
            return {"status": "ERR", "msg": "查無此趟"}
        if redo.get(wid) == "searchCar":
            return {"status": "ERR", "msg": "這趟已在改派中"}
        if not req.get("value"):
            return {"status": "ERR", "msg": "請選擇改派原因"}
        redo[wid] = "searchCar"
    return {"status": "OK", "work_id": wid}


def redo_state(req):
    with core.lock:
        state = redo.get(req.get("work_id", ""))
    if state is None:
        return {"status": "ERR", "msg": "這趟沒有改派"}
    return {"status": "OK", "work_id": req.get("work_id"), "dispatch_state": {"evtId": state}}


def redo_cancel(req):
    wid = req.get("work_id", "")
    with core.lock:
        if redo.get(wid) != "searchCar":
            return {"status": "ERR", "msg": "沒有進行中的改派"}
        del redo[wid]
    return {"status": "OK"}


# --- a dispatched trip's stops and fare, and the address search ---------------------------------------------------

def trip_reply(wid, t):
    shape = ["%s,%s" % (p["gpsy"], p["gpsx"]) for p in t["points"]]
    reply = {"status": "OK", "points": t["points"], "fixFare": {"fare": t["fare"], "fareid": "F" + wid},
             "isApp": "1", "bcx_msg": t["bcx_msg"], "fixFare_udt": "0", "fixfare_request": {"work_id": wid},
             "route_api_response": {"response": {"route": [{"shape": shape}]}}}
    if t["book_wid"]:
        reply["book"] = {"book_wid": t["book_wid"]}
    return reply


def trip_points(req):
    try:
        wid = json.loads(req.query.get("json") or "{}").get("work_id", "")
    except ValueError:
        wid = ""
    with core.lock:
        if wid not in trips:
            return core.Reply(404, b"")
        return trip_reply(wid, trips[wid])


def meter_fare(points):
    """The fleet's meter over the straight legs between the stops."""
    return core.meter_fare(sum(core.distance(float(a["gpsy"]), float(a["gpsx"]), float(b["gpsy"]), float(b["gpsx"]))
                               for a, b in zip(points, points[1:])))


def new_points(req):
    points = [dict(p, visible="1") for p in req.get("points") or [] if p.get("addr")]
    return points if points and all(p.get("gpsx") and p.get("gpsy") for p in points) else None


def update_points(req):
    wid, points = req.get("work_id", ""), new_points(req)
    with core.lock:
        t = trips.get(wid)
        if t is None or core.driver(req) is None or points is None:
            return {"status": "ERR", "msg": "下車地更改失敗"}
        t["points"] = points
        t["fare"] = int((req.get("fixFare") or {}).get("fare", t["fare"]))
        return trip_reply(wid, t)


def estimate_fare(req):
    wid, points = req.get("work_id", ""), new_points(req)
    with core.lock:
        t = trips.get(wid)
        if t is None or points is None:
            return {"status": "ERR", "msg": "無法估算車資"}
        return trip_reply(wid, dict(t, points=points, fare=meter_fare(points)))


def place_search(req):
    text = req.get("Text", "").strip()
    found = [p for p in DATA["places"] if text and (text in p["name"] or text in p["City"] + p["CityArea"] + p["Street"])]
    return {"Results": [{"Display": {"Major": p["name"], "Minor": p["City"] + p["CityArea"] + p["Street"] + p["StreetNumber"]},
                         "PlaceInfo": {"PlaceId": p["id"], "Property": "poi", "DetailNext": MAPS + p["id"]}} for p in found],
            "NoResultsNext": MAPS + "typed?" + urllib.parse.urlencode({"Text": text})}


def place_detail(req):
    p = next((p for p in DATA["places"] if p["id"] == req.args[0]), None)
    if p is None:
        return core.Reply(404, b"")  # a typed text the map service can't place
    address = p["City"] + p["CityArea"] + p["Street"] + p["StreetNumber"]
    return {"AddressComponent": {k: p[k] for k in ("City", "CityArea", "Street", "StreetNumber")},
            "Location": {"Lat": p["Lat"], "Lng": p["Lng"]}, "Address": address, "Full": p["name"] + " " + address,
            "Name": p["name"], "Navi": "poi"}


# --- what other parties do ----------------------------------------------------------------------------------------

def passenger_books(req):
    body = req.body if isinstance(req.body, dict) else {}
    if not body.get("from", {}).get("addr"):
        return core.err("需有上車地址 from.addr")
    with core.lock:
        wid = "BK%08d" % (24060000 + len(bookings) + 1)
        bookings[wid] = {"wid": wid, "state": "open", "owner": "", "reassign": None, "pictures": [],
                         "title": body.get("title", "預約叫車"), "remark": body.get("remark", ""),
                         "note": body.get("note", ""), "fee": body.get("fee", ""),
                         "pick_after_min": int(body.get("pick_after_min", 60)) + int((time.time() - START) / 60),
                         "created": time.strftime("%Y-%m-%d %H:%M:%S"),
                         "from": body["from"], "to": body.get("to", {"addr": ""}), "format": body.get("format", "")}
    return core.ok(wid=wid)


def other_driver_takes(req):
    with core.lock:
        b = bookings.get(req.get("wid", ""))
        if b is None or b["state"] != "open":
            return core.err("沒有這筆可接的預約")
        b.update(state="taken", owner=req.get("mid", ""))
    return core.ok()


def fleet_settles_reassign(req):
    with core.lock:
        b = bookings.get(req.get("wid", ""))
        if b is None or not b["reassign"] or b["reassign"]["state"] != "query":
            return core.err("這筆預約沒有進行中的改派")
        to = req.get("mid") or b["reassign"]["dispatchMid"]
        if to:
            b.update(owner=to)
            content = "改派完成，已由 %s 接手" % to
        else:
            b.update(state="open", owner="")
            content = "改派完成，預約已退回車隊重新派車"
        b["reassign"] = dict(b["reassign"], state="done", content=content)
    return core.ok()


def fleet_settles_redo(req):
    wid = req.get("wid", "")
    with core.lock:
        if redo.get(wid) != "searchCar":
            return core.err("這趟沒有進行中的改派")
        redo[wid] = "carFound" if req.get("found") else "searchFail"
    return core.ok(state=redo[wid])


def dispatcher_hands_trip(req):
    wid, state = req.get("wid", ""), int(req.get("state", 2))
    with core.lock:
        t = trips.get(wid)
    if t is None or state not in (1, 2, 3, 5):
        return core.err("查無此趟，或狀態不是 1、2、3、5")
    first = t["points"][0]
    packet = {"info": {"svcid": "dph", "path": "dph"},
              "data": {"cmd": "BA1CS", "dphState": state, "setzone": 0, "zoneid": "", "workid": wid, "paydone": "N",
                       "paybtn": "", "lati": first["gpsy"], "long": first["gpsx"], "precise": "0"}}
    delivered = core.push(packet, req.get("mid"))
    if state == 1:  # going to the passenger: the ETA follows, as for dispatch.py's trips
        core.push({"info": {"svcid": "dph", "path": "ggs"}, "data": {"cmd": "eta_dur", "wid": wid, "secs": t["eta_sec"]}},
                  req.get("mid"))
    return core.ok(delivered=delivered)


ROUTES = {
    "/api/book/key": book_key,
    "/uploadapi/api/photo/uploadpic": voucher_upload,
    "/api/v1/CourierService/GetBarcode": barcode,
    "/api/v1/driverbookingdistrict": booking_districts,
    "/api/v1/driverbookinggroup": driver_groups,
    "/api/v1/driverbookinggroup/getmidlist": group_members,
    "/api/driver/v1/Reassign/GetReassignFeeV2": reassign_reasons,
    "/api/driver/v1/Reassign/BookReassign": book_reassign,
    "/api/driver/v1/Reassign/BookState": book_state,
    "/api/driver/v1/Reassign/BookCancel": book_cancel,
    "/api/driver/v1/Reassign/GetDispatchMidInfo": dispatch_mid,
    "/api/driver/v1/RealTimeReassign/GetReassignFee": redo_reasons,
    "/ccapp/cgi/get.do/dispatchRedo": redo_request,
    "/ccapp/cgi/get.do/widStateGet": redo_state,
    "/ccapp/cgi/get.do/widRedoCancel": redo_cancel,
    "/api/place/v4.0/search": place_search,
    "/api/place/v4.0/detail/{}": place_detail,
}
TESTS = {"/_test/reserve/book": passenger_books, "/_test/reserve/take": other_driver_takes,
         "/_test/reserve/reassign": fleet_settles_reassign, "/_test/reserve/redo": fleet_settles_redo,
         "/_test/reserve/trip": dispatcher_hands_trip}
