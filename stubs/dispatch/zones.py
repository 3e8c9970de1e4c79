"""The zones' requests of the dispatch server's stand-in: the zone list (midZoneGet), from zones.json,
answered to logged-in drivers, with ver_status "new" unless the app sends the list's current version.
"""
from dispatch import core

ZONES = core.data("zones")


def zones(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    return core.ok(version=ZONES["version"], ver_status="same" if req.get("version") == ZONES["version"] else "new",
                   zone=ZONES["zone"])


ROUTES = {"/zoneApi/cgi/get.do/midZoneGet": zones}
