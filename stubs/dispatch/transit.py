"""The high-speed-rail (transit) requests of the dispatch server's stand-in, from transit.json: the transit login
(midLogin: the driver's service ids, the stations, the fetch period and whether eTag changes are offered), the
station zone outlines kept at start-up (midHsrZoneGet), and a station's status for the driver (siteMvpnListGet,
kept as the spots are: its cars, free places, the driver's step and next command; without a site, the station the
driver is in, else the first one listed).

A driver's command at a station goes up the socket (svcid "HSR", data.cmd and data.site); the station's answer is
a tester's call that finds it and pushes the hsr_refresh and hsr_marquee packets the app reads (a station's notice
is pushed as its marquee when the app asks its status afresh):
    POST /_test/hsr_cmd {"mid"}
"""
from dispatch import core, spots

DATA = core.data("transit")
STATIONS = spots.Lots(DATA, "HSR", "hsr")


def login(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    return core.ok(svcid_list=DATA["services"], site_list=DATA["sites"], fetch_period=DATA["fetch_period"],
                   change_etag=DATA["change_etag"])


def zones(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    return core.ok(hsr_zone=DATA["zones"])


def status(req):
    record = core.driver(req)
    if record is None:
        return core.not_logged_in()
    with core.lock:
        site = req.get("site") or next((s for s in STATIONS.lots if STATIONS.state(s, record["mvpn"])),
                                       DATA["sites"][0]["site"])
        if site not in STATIONS.lots:
            return core.err("查無此車站")
        STATIONS.notice(site, record, req.get("version", ""))
        return STATIONS.status(site, record, req.get("version", ""))


ROUTES = {"/svc/cgi/get.do/midLogin": login,
          "/svc/cgi/get.do/midHsrZoneGet": zones,
          "/svc/cgi/get.do/siteMvpnListGet": status}
TESTS = {"/_test/hsr_cmd": STATIONS.answer_command}
