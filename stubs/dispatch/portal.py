"""The driver portal's requests of the dispatch server's stand-in, from portal.json and the state the app's requests
change: the referral count (GetDrvRecomList/Count: the drivers the driver pin12 recommended who joined), the
tutorial videos' viewing sessions (lesson/session: a PUT starts one and answers its id, a POST to its id ends it;
both kept) and the 更多 grid's simulator page (driver/emulator: an HTML page for the driver the request names).
    GET /_test/lessons    the viewing sessions, as kept
"""
import html
import time

from dispatch import core

DATA = core.data("portal")
sessions = []  # each viewing session: id, mid, lessonId, startTime, endTime


def referral_count(req):
    """RecommendCountRepository: how many of the drivers that pin12 recommended have joined."""
    with core.lock:
        known = any(d.get("pin12") == req.get("pin12") for d in core.devices.values())
        joined = [r for r in DATA["referrals"].get(req.get("pin12", ""), []) if r["state"] == "joined"]
    return core.ok(recomSuccessCount=len(joined)) if known else core.not_logged_in()


def start_lesson(req):
    """LessonSessionRepository.startSession: the driver mid starts watching lessonId (the video's id, empty when the
    player was opened by a jump) at startTime."""
    if core.driver(req) is None:
        return core.Reply(401, b'{"msg": "not logged in"}')
    with core.lock:
        sessions.append({"id": len(sessions) + 1, "mid": req.get("mid"), "lessonId": req.get("lessonId"),
                         "startTime": req.get("startTime"), "endTime": None})
        return {"id": sessions[-1]["id"]}


def end_lesson(req):
    """LessonSessionRepository.endSession: the session (the path's id) ends at endTime."""
    with core.lock:
        found = [s for s in sessions if str(s["id"]) == req.args[0] and s["mid"] == req.get("mid")]
        if not found:
            return core.Reply(404, b"{}")
        found[0]["endTime"] = req.get("endTime")
        return dict(found[0])


def emulator(req):
    """WebPageFragment ("API"): the simulator page for the driver in the body's info (mid, mvpn, carNo)."""
    info = req.get("info") or {}
    if core.driver(info.get("mid", "")) is None:
        return core.Reply(200, "<html><body>請重新登入</body></html>".encode(), "text/html; charset=utf-8")
    rows = "".join("<li>%s：%s</li>" % (html.escape(s["title"]), html.escape(s["text"])) for s in DATA["emulator"])
    page = "<html><body><h3>模擬器</h3><p>司機 %s　車號 %s　%s</p><ol>%s</ol></body></html>" % (
        html.escape(str(info.get("mvpn", ""))), html.escape(str(info.get("carNo", ""))), time.strftime("%Y-%m-%d"), rows)
    return core.Reply(200, page.encode(), "text/html; charset=utf-8")


def lessons(req):
    with core.lock:
        return core.ok(sessions=list(sessions))


ROUTES = {
    "/api/driver/v1/GetDrvRecomList/Count": referral_count,
    "/api/v1/lesson/session": start_lesson,
    "/api/v1/lesson/session/{}": end_lesson,
    "/driver/emulator": emulator,
}
TESTS = {"/_test/lessons": lessons}
