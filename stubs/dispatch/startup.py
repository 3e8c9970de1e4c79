"""The start-up requests of the dispatch server's stand-in: what LoadServiceActivity's tasks load before the main
screen (notices, the day notice, reassignment scripts, the discount table, the rate suggestion, customer-service
phones, the phone book, the ads and the service list), from startup.json.

A list the app keeps with its version (discount, rate suggestion, ads) is answered "new" with its data unless the app
sends the version it holds. What the fleet publishes is a tester's call: POST /_test/startup/SECTION with the
section's new content (a fleet's entry for the per-fleet sections) replaces it; a versioned section's version moves on.
"""
import json
import time

from dispatch import core

DATA = core.data("startup")
PER_FLEET = ("day_notify", "gaipai", "phone_service", "phone_book")


def fleet_entry(section, fleet):
    with core.lock:
        return DATA[section].get(fleet)


def versioned(section, sent):
    """The section's data with ver_status "new", or just "valid" when the app already holds its version."""
    with core.lock:
        current = dict(DATA[section])
    return core.versioned(current, sent)


def announce(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    with core.lock:
        return core.ok(data=list(DATA["announce"]))


def day_notify(req):
    msg = fleet_entry("day_notify", req.get("fleet", ""))
    return core.ok(msg=msg) if msg else core.err("今日無通知")


def gaipai(req):
    scripts = fleet_entry("gaipai", req.get("fleetid", ""))
    return core.ok(**scripts) if scripts else core.err("車隊無改派設定")


def discount(req):
    return versioned("discount", req.get("version", ""))


def rate_suggest(req):
    return versioned("rate_suggest", req.get("version", ""))


def ads(req):
    return versioned("ads", req.get("version", ""))


def phone_service(req):
    phones = fleet_entry("phone_service", req.get("Group", ""))
    return phones if phones else core.err("查無車隊")


def phone_book(req):
    book = fleet_entry("phone_book", req.get("Fleet", ""))
    return core.Reply(200, json.dumps(book or [], ensure_ascii=False).encode("utf-8"))


def services(req):
    if req.get("sp_name") != "onedrv_spGetSvcJson":
        return {"status": "fail", "msg": "未知的程序"}
    with core.lock:
        rt_json = dict(DATA["services"])
    return {"status": "ok", "data": {"table_output": [{"rt_json": rt_json}]}}


def publish(req):
    """The fleet publishes a section anew: {"fleet": ID, "value": ...} for a per-fleet section, {"value": [...]} for
    the notices, else the keys of the section that change (a versioned section's version moves on)."""
    section = req.args[0]
    body = req.body if isinstance(req.body, dict) else {}
    if section not in DATA or section.startswith("_"):
        return core.err("沒有這一項")
    with core.lock:
        if section in PER_FLEET:
            DATA[section][body.get("fleet", "")] = body.get("value")
        elif section == "announce":
            DATA[section] = list(body.get("value", []))
        elif section == "services":
            DATA[section] = dict(DATA[section], **body, lastUpdate=time.strftime("%Y-%m-%d %H:%M:%S"))
        else:
            DATA[section] = dict(DATA[section], **body, version=str(int(DATA[section]["version"]) + 1))
    return core.ok()


ROUTES = {
    "/oneWeb/cgi/get.do/oneDrvAnnounce": announce,
    "/oneWeb/cgi/get.do/drvGetDayNotifyMsg": day_notify,
    "/drv_gaipai/cgi/get.do/getGaiPaiMessage": gaipai,
    "/oneWeb/cgi/get.do/discountTblGet": discount,
    "/oneLoginAdAndHelp/cgi/get.do/oneDrvJsonGetUpgradeSroce": rate_suggest,
    "/CustSerPhon": phone_service,
    "/api/v1/driverphonebook": phone_book,
    "/api/driver/v1/DrvAd": ads,
    "/GetSvcJson/api/project/doact": services,
}
TESTS = {"/_test/startup/{}": publish}
