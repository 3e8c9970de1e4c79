"""A ride's side requests of the dispatch server's stand-in, from ride.json and the state the app's requests change:
the dispatcher's answer to the app's power-on on the link (BA1 with the fleet's duty timings of dispatch.json), a
trip's approach report and route log (widDrvApproach, widSpeedLog: kept with the trip), the fare collection key
(widPayAbBtn: answered with the trip's pay command, Bbtnpop, as the dispatcher pushes it), the car's dispatch
message (getDrvDispatchMessage: whether the car may queue, and why not), the site the dispatcher sends the driver
to (midToSiteGet) and the Z list's alarm texts (DrvAlarmMsg, by the list's func). The trips are dispatch.json's and
reserve.json's. What the dispatcher does is a tester's call, pushed to the driver named by "mid" (else to the
connected app):
    POST /_test/to_site {"mid": M, "site": S}   sends the driver to site S of ride.json (TOSITE), kept for
                                                midToSiteGet while the assignment runs (the site's minutes)
    POST /_test/zlist {"mid": M, "func": F}     the Z list F (Zlist), whose alarm text DrvAlarmMsg gives
    GET  /_test/ride?wid=W                      what the app reported on trip W (approach, route log, collection)
"""
import threading
import time

from dispatch import core
from dispatch import dispatch
from dispatch import reserve

DATA = core.data("ride")
reports = {}     # wid -> [what the app reported on that trip]
sites = {}       # mid -> the site the dispatcher sent the driver to
alarm_sn = [0]   # the alarms' serial number


def known_trip(wid):
    with core.lock:
        return wid in dispatch.TRIPS or wid in reserve.trips


def keep(req, kind, **fields):
    """Keeps a trip's report; a report on a trip the dispatcher has not handed out is refused."""
    wid = req.get("work_id", "")
    if core.driver(req) is None:
        return core.not_logged_in()
    if not known_trip(wid):
        return core.err("查無任務")
    with core.lock:
        reports.setdefault(wid, []).append(dict(fields, kind=kind, mid=req.get("mid"), at=time.strftime("%H:%M:%S")))
    return core.ok()


# ---- the link ----

def power_on(packet):
    """The app's power-on (A1/...) is answered with BA1, the fleet's duty timings: the driver is on duty. Unanswered,
    the app starts its greeting over every 15 s (連線中... then 同步中...)."""
    data = packet.get("data")
    if isinstance(data, str) and data.startswith("A1/"):
        duty = dispatch.packet("dph", dict(dispatch.DATA["duty"], cmd="BA1"))
        # a moment later, as the dispatcher answers once the app waits for it
        threading.Timer(1, core.push, (duty, (packet.get("info") or {}).get("mid"))).start()


# ---- the app's requests ----

def approach(req):
    """ApproachApi: the car is dist metres from the pickup, at x/y."""
    return keep(req, "approach", dist=req.get("dist"), x=req.get("x"), y=req.get("y"))


def speed_log(req):
    """SpeedLogApi: the positions recorded on the way (x, y, dist, time each)."""
    points = req.get("points")
    if not isinstance(points, list):
        return core.err("缺少路徑")
    return keep(req, "route", points=points)


def collect(req):
    """PaymentRequestTask (收款): the trip's pay command, its fare and extra service (a booking's fare for a trip of
    reserve.json), for the app to go on to the payment; autofix/nometer as the app sent them."""
    answer = keep(req, "collect", route=req.get("route", ""), nometer=req.get("nometer", ""))
    if answer["status"] != "OK":
        return answer
    wid = req.get("work_id")
    with core.lock:
        trip = dispatch.TRIPS.get(wid)
        if trip is not None:
            fare, pay = trip["fixFare"]["fare"] + trip.get("dph_svc", {}).get("svc_fee", 0), trip["pay"]
        else:
            fare, pay = reserve.trips[wid]["fare"], DATA["booking_pay"]
    return core.ok(data=dict(pay, cmd="Bbtnpop", workid=wid, timeout=60, amt=str(fare), msg1="車資 %d 元" % fare))


def dispatch_message(req):
    """DispatchMessageTask: whether the car (carno) may queue (dispatch), and the message shown when it may not."""
    with core.lock:
        car = DATA["cars"].get(req.get("carno", ""), {})
    return core.ok(dispatch=car.get("dispatch", True), body=car.get("body", ""))


def to_site(req):
    site = DATA["sites"].get(req.get("site", ""))
    if site is None or not req.get("mid"):
        return core.err("查無場站或司機")
    with core.lock:
        sites[req.get("mid")] = {k: v for k, v in site.items() if k != "minutes"}
        sites[req.get("mid")]["expiration_time"] = int(time.time()) + site["minutes"] * 60
        data = dict(sites[req.get("mid")], cmd="TOSITE")
    return core.ok(delivered=core.push(dispatch.packet("dph", data), req.get("mid")))


def site_of(req):
    """SiteLookupTask: the site the driver was sent to (work_id, x, y, radius, title, expiration_time), while the
    assignment runs."""
    if core.driver(req) is None:
        return core.not_logged_in()
    with core.lock:
        site = sites.get(req.get("mid"))
        if site is None or site["expiration_time"] < time.time():
            sites.pop(req.get("mid"), None)
            return core.err("目前沒有指派的場站")
        return core.ok(**site)


def zlist(req):
    if req.get("func") not in DATA["alarms"]:
        return core.err("沒有這個清單")
    return core.ok(delivered=core.push(dispatch.packet("dph", {"cmd": "Zlist", "func": req.get("func")}), req.get("mid")))


def alarm(req):
    """AlarmMsgFetcher: the alarm of the Z list func for the driver drv_mid, with its button, countdown and page."""
    found = DATA["alarms"].get(req.get("func", ""))
    if core.driver(req.get("drv_mid", "")) is None:
        return core.not_logged_in()
    if found is None:
        return core.err("沒有這個清單")
    with core.lock:
        alarm_sn[0] += 1
        return core.ok(func=req.get("func"), task_sn=alarm_sn[0], **found)


def ride_reports(req):
    with core.lock:
        return core.ok(reports=list(reports.get(req.get("wid", ""), [])))


ANSWERS = [power_on]
ROUTES = {
    "/ccapp/cgi/get.do/widDrvApproach": approach,
    "/ccapp/cgi/get.do/widSpeedLog": speed_log,
    "/ccapp/cgi/get.do/widPayAbBtn": collect,
    "/drv_score/cgi/get.do/getDrvDispatchMessage": dispatch_message,
    "/ccapp/cgi/get.do/midToSiteGet": site_of,
    "/api/Driver/v1/DrvAlarmMsg": alarm,
}
TESTS = {"/_test/to_site": to_site, "/_test/zlist": zlist, "/_test/ride": ride_reports}
