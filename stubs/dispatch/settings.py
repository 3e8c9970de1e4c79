"""The settings' requests of the dispatch server's stand-in: the settings tab's web pages, the dispatch features
(專長) a driver turns on or off and their summary, and the recordings the dispatcher asks a driver for, from
settings.json.

Each driver's features start from the defaults of settings.json; what the app saves is kept for that driver while
the server runs and comes back when the screen opens again. What the dispatcher does is a tester's call:
POST /_test/rec_audio {"mid": ..., "sdt": ..., "edt": ..., "work_id": ...} asks that driver for one more recording.
"""
import copy

from dispatch import core

DATA = core.data("settings")
chosen = {}  # mid -> {dphtype: set of the skills turned on}


def web_pages(req):
    with core.lock:
        return core.ok(list=list(DATA["web_pages"]))


def groups_of(mid):
    """The feature groups as the driver has them: the defaults, with the driver's saved choice over them."""
    with core.lock:
        groups = copy.deepcopy(DATA["features"])
        mine = chosen.get(mid, {})
    for group in groups:
        if group["dphtype"] in mine:
            for option in group["options"]:
                option["on"] = option["skill"] in mine[group["dphtype"]]
    return groups


def features(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    return core.ok(data=groups_of(req.get("mid")))


def save_features(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    sent = req.get("features") or {}
    groups = {g["dphtype"]: g for g in groups_of(req.get("mid"))}
    with core.lock:
        mine = chosen.setdefault(req.get("mid"), {})
        for dphtype, picked in sent.items():
            if dphtype in groups and isinstance(picked, dict):
                on = set(picked.get("on", []))
                # an option the driver may not change (enable false) keeps its value
                mine[dphtype] = {o["skill"] for o in groups[dphtype]["options"]
                                 if (o["skill"] in on if o.get("enable", True) else o["on"])}
    return core.ok(msg="專長設定已儲存")


def skill_summary(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    skills = [{"cattype": g["dphtype"], "desc": g["desc"],
               "options": [{"item": o["desc"], "val": "開" if o["on"] else "關"} for o in g["options"]]}
              for g in groups_of(req.get("mid"))]
    return core.ok(title_memo=DATA["features_memo"], skill_list=skills)


def rec_audio(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    with core.lock:
        return core.ok(data=list(DATA["rec_audio"].get(req.get("mid"), [])))


def ask_recording(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    with core.lock:
        DATA["rec_audio"].setdefault(req.get("mid"), []).append(
            {k: req.get(k, "") for k in ("sdt", "edt", "work_id")})
    return core.ok()


ROUTES = {
    "/oneWeb/cgi/get.do/drvGetSettingWebList": web_pages,
    "/api/v1.1/drvskill/getdrvdphfeatures": features,
    "/api/v1.1/drvskill/setdrvdphfeatures": save_features,
    "/api/v1.1/drvskill/getdrvskilloptionsfromdphfixed": skill_summary,
    "/oneWeb/cgi/get.do/midRecAudioListGet": rec_audio,
}
TESTS = {"/_test/rec_audio": ask_recording}
