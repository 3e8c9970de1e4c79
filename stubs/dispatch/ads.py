"""The ad videos' requests of the dispatch server's stand-in, from ads.json: the driver's fleet's ad list
(driveradvertising: its Version and DriverAdvertisingData) and each clip's bytes at the path its MediaUrl names
(/ads/NAME, the clip's content from the data file)."""
from dispatch import core

DATA = core.data("ads")


def ad_list(req):
    ads = DATA["ads"].get(req.get("FleetId", ""), {"version": "", "list": []})
    return {"Version": ads["version"], "DriverAdvertisingData": ads["list"]}


def clip(req):
    content = DATA["clips"].get(req.args[0])
    if content is None:
        return core.Reply(404)
    return core.Reply(200, content.encode("utf-8"), "video/mp4")


ROUTES = {"/api/v1/driveradvertising": ad_list, "/ads/{}": clip}
