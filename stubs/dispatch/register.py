"""The registration's requests of the dispatch server's stand-in: a registering device's licence check, licence
uploads, the examine step (driver details and car mode), the cities and licence hints, and each login state's texts,
from register.json.

A device is known by the uuid it logged in with (session.py); its driver's registration record starts from
register.json. An uploaded licence marks that licence uploaded and is served back at the URL its upload answers; the examine step, once all three are uploaded, keeps
the driver's details and moves the device's login state to "waitVerify", which the next login answers. The fleet's
verdict is a tester's call on session.py's POST /_test/login_state {"mid": ..., "state": "openOk" or "openFail"}.
"""
import copy

from dispatch import core

DATA = core.data("register")
LICENCES = ("drvLicense", "carLicense", "profLicense")
records = {}  # mid -> the driver's registration record while the server runs


def device(uuid):
    """The logged-in driver of a device uuid and its registration record, or (None, None)."""
    with core.lock:
        driver = core.devices.get(uuid)
        if driver is None or driver["mid"] not in DATA["drivers"]:
            return None, None
        return driver, records.setdefault(driver["mid"], copy.deepcopy(DATA["drivers"][driver["mid"]]))


def check(req):
    driver, record = device(req.get("UUID", ""))
    if record is None:
        return core.err("查無開通資料")
    with core.lock:
        return dict(record, status="OK")


def upload(req):
    driver, record = device(req.get("id", ""))
    kind = req.get("imagesType", "")
    if record is None:
        return {"code": 1, "data": "查無開通資料"}
    if kind not in LICENCES or not req.files:
        return {"code": 2, "data": "證件類型或圖片有誤"}
    url = core.keep_picture("%s_%s.jpg" % (driver["mid"], kind), next(iter(req.files.values())))
    with core.lock:
        record[kind], record[kind + "Url"] = "Y", url
    return {"code": 0, "data": url}


def examine(req):
    driver, record = device(req.get("Id", ""))
    if record is None:
        return core.err("查無開通資料", code=1)
    with core.lock:
        missing = [k for k in LICENCES if record.get(k) != "Y"]
        if missing:
            return core.err("證件尚未上傳完成", code=2)
        for key in ("Name", "Pin10", "BoardNumber", "BusinessArea", "Class", "Meter"):
            record[key] = req.get(key, "")
        record["Phone"] = req.get("Phone", "")
        driver["state"] = "waitVerify"
    return core.ok(code=0, msg="資料已送出", isPassed="N", isUpdated="N",
                   **{k: record[k] for k in LICENCES})


def cities(req):
    with core.lock:
        return core.ok(data=list(DATA["cities"]))


def hints(req):
    with core.lock:
        return core.ok(data=dict(DATA["hints"]))


def content(req):
    if req.get("mainCategory") != "login_state":
        return core.err("查無內容")
    text = DATA["state_texts"].get(req.get("subCategory", ""))
    return core.ok(**text) if text else core.err("查無內容")


ROUTES = {
    "/DriverImg/CheckImg.ashx": check,
    "/DriverImg/UploadImg.ashx": upload,
    "/123Driver/ExamineUpload": examine,
    "/123Driver/BusinessArea": cities,
    "/api/v1/driver/join/upload-drvpic-info": hints,
    "/api/v1/driver/common/content": content,
}
