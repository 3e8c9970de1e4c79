"""The spots' (staffed lots') requests of the dispatch server's stand-in, from spots.json: the spot list
(midSpotLogin), the spot sites and outlines kept at start-up (midSpotZoneGet), one spot's status for the driver
(midMvpnListGet: its cars, free places, the driver's step and next command, with ver_status "new" unless the app
sends the spot's current version) and the driver's eTag change (midEtagChange: flag "1" applies for a new eTag,
"0" starts using the one applied for). The transit module reads the pending eTag changes too.

A driver's command at a spot goes up the socket (svcid "SPOT", data.cmd and data.site); the lot's answer is a
tester's call that finds it, moves the driver (the data's moves) and pushes the spot_refresh and spot_marquee
packets the app reads (a lot's own notice is pushed as its marquee when the app asks its status afresh, no version):
    POST /_test/spot_cmd {"mid"}
"""
from dispatch import core


class Lots:
    """Staffed lots of one service (spots, or the transit stations): their data, each lot's version, and the
    service's up-commands; the transit module keeps its stations in one too."""

    def __init__(self, data, svcid, prefix):
        self.data, self.svcid, self.prefix = data, svcid, prefix
        self.lots = data["spots"]
        self.versions = {site: 1 for site in self.lots}
        self.looked = {}  # mid -> how many of core.sent were looked at for that driver's commands

    def state(self, site, mvpn):
        for car in self.lots[site]["queue"]:
            if car["mvpn"] == mvpn:
                return car["state"]
        return ""

    def status(self, site, record, version):
        """A lot's status for one driver, as ZoneStatus and SiteStatus read it."""
        lot = self.lots[site]
        state = self.state(site, record["mvpn"])
        free = max(lot["max_cnt"] - len(lot["queue"]), 0)
        step = self.data["steps"].get(state, {"next_cmd": "", "next_cmd_name": ""})
        current = str(self.versions[site])
        return dict(core.ok(), site=site, site_name=lot["site_name"], state=state, next_cmd=step["next_cmd"],
                    next_cmd_name=step["next_cmd_name"], zone_fleet_id=lot["zone_fleet_id"],
                    change_etag="1" if record["mid"] in etag_pending else "0", mdt_msg="", version=current,
                    ver_status="same" if version == current else "new",
                    sum_list=[["排班", len(lot["queue"])], ["空位", free]], extra_json={"que_id": site})

    def notice(self, site, record, version):
        """The lot's notice, pushed as its marquee packet when the app asks for the lot's status afresh (no version)."""
        if not version:
            core.push({"info": {"svcid": self.svcid, "path": "ggs"},
                       "data": {"cmd": self.prefix + "_marquee", "msg": self.lots[site]["notice"]}}, record["mid"])

    def answer_command(self, req):
        """The lot's answer to the driver's last command sent up since the last answer: the driver moves to the
        state the command leads to, and the refresh and marquee packets are pushed."""
        record = core.driver(req)
        if record is None:
            return core.not_logged_in()
        mid = record["mid"]
        with core.lock:
            found = [p for p in core.sent[self.looked.get(mid, 0):] if p.get("link_mid") == mid
                     and (p.get("info") or {}).get("svcid") == self.svcid and isinstance(p.get("data"), dict)]
            self.looked[mid] = len(core.sent)
            if not found:
                return core.err("司機沒有按車場指令")
            command = found[-1]["data"]
            site = command.get("site", "")
            if site not in self.lots or command.get("cmd") not in self.data["moves"]:
                return core.err("無法處理的車場指令")
            lot = self.lots[site]
            state = self.data["moves"][command["cmd"]]
            lot["queue"] = [car for car in lot["queue"] if car["mvpn"] != record["mvpn"]]
            if state:
                lot["queue"].append({"mvpn": record["mvpn"], "state": state})
            self.versions[site] += 1
            status = self.status(site, record, "")
            place = len(lot["queue"]) if state else 0
        info = {"svcid": self.svcid, "path": "ggs"}
        refresh = {k: status[k] for k in ("site_name", "next_cmd", "next_cmd_name", "state")}
        core.push({"info": info, "data": dict(refresh, cmd=self.prefix + "_refresh",
                                              fetch_seconds=self.data["fetch_period"])}, mid)
        message = "%s：已進場排班，第%d位" % (lot["site_name"], place) if place else "%s：已離場" % lot["site_name"]
        return core.ok(delivered=core.push({"info": info, "data": {"cmd": self.prefix + "_marquee", "msg": message}}, mid))


DATA = core.data("spots")
SPOTS = Lots(DATA, "SPOT", "spot")
etag_pending = set()  # mids that applied for a new eTag not yet used


def _listed(site):
    """A spot as the spot list shows it: counts and colour level from its cars and capacity."""
    spot = SPOTS.lots[site]
    free = max(spot["max_cnt"] - len(spot["queue"]), 0)
    level = 3 if free == 0 else 2 if free * 3 <= spot["max_cnt"] else 1
    return {"site": site, "site_name": spot["site_name"], "color_level": level, "que_id": site, "free": free,
            "max_cnt": spot["max_cnt"], "mid_cnt": len(spot["queue"]), "etag_flag": spot["etag"],
            "x": spot["x"], "y": spot["y"]}


def spot_login(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    with core.lock:
        return core.ok(fetch_period=DATA["fetch_period"], site_list=[_listed(site) for site in SPOTS.lots])


def spot_zones(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    shapes = {}
    with core.lock:
        for site, spot in SPOTS.lots.items():
            shapes.setdefault(spot["zone_fleet_id"], {})[spot["zone_fleet_id"] + site] = {
                "points": spot["points"], "colorCode": spot["colorCode"],
                "xCenter": float(spot["x"]) / 1e6, "yCenter": float(spot["y"]) / 1e6}
        return core.ok(site_list=[_listed(site) for site in SPOTS.lots], spot_zone=shapes)


def spot_status(req):
    record = core.driver(req)
    if record is None:
        return core.not_logged_in()
    site = req.get("site", "")
    if site not in SPOTS.lots:
        return core.err("查無此班點")
    with core.lock:
        SPOTS.notice(site, record, req.get("version", ""))
        return SPOTS.status(site, record, req.get("version", ""))


def etag_change(req):
    record = core.driver(req)
    if record is None:
        return core.not_logged_in()
    with core.lock:
        if req.get("flag") == "1":
            etag_pending.add(record["mid"])
            return core.ok()
        if record["mid"] in etag_pending:
            etag_pending.discard(record["mid"])
            return core.ok()
    return core.err("沒有待啟用的新eTag")


ROUTES = {"/spotApi/cgi/get.do/midSpotLogin": spot_login,
          "/spotApi/cgi/get.do/midSpotZoneGet": spot_zones,
          "/spotApi/cgi/get.do/midMvpnListGet": spot_status,
          "/spotApi/cgi/get.do/midEtagChange": etag_change}
TESTS = {"/_test/spot_cmd": SPOTS.answer_command}
