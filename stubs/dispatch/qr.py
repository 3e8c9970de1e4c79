"""The car inspection's (QR pairing's) requests of the dispatch server's stand-in, from qr.json: whether the
driver inspects cars (fleet-inspector), and the gateway's commands at /redir/get.do/redir, told apart by their
"token": a member's inspection records (sp_chkcar_get_chkcar_s), the member a QR code or team number names
(sp_mem_app_get_qrid2pin12_s_mirror), a signing company's agreed fares (ppe_nego_msg, payment.json), pairing a QR code with a team number (sp_mem_upd_qrid_s, then
sp_mid_upd_drv_info_s) and unpairing it (sp_mem_del_qrid_s); the inspection verification the app posts
(/postap/cgi/get.do/appcmd) is kept. Codes sent Base64-encoded ("/" as "_") are decoded. Other tokens answer 404.
"""
import base64
import json

from dispatch import core
from dispatch import payment

DATA = core.data("qr")
MEMBERS, CODES = DATA["members"], DATA["codes"]
verified = []  # the verifications the app posted


def _decode(code):
    try:
        return base64.b64decode(code.replace("_", "/")).decode("utf-8")
    except ValueError:
        return code


def _packet(**fields):
    return core.ok(pkt_json=[fields])


def _member(mvpn, **extra):
    member = MEMBERS[mvpn]
    return _packet(rtid="1", rt_pin12=member["pin12"], rt_mvpn=mvpn, rt_mid=member["mid"], **extra)


def inspector(req):
    return {"IsEnabled": req.get("Mvpn", "") in DATA["inspectors"]}


def check_car(req):
    mvpn = req.get("mvpn", "")
    if mvpn not in MEMBERS:
        return _packet(rtid="0", rt_usermsg="查無此隊編")
    carid = MEMBERS[mvpn]["carid"]
    return _member(mvpn, rt_carid=carid, rt_chkcar_list=DATA["checks"].get(carid, []))


def lookup(req):
    """A QR code names the member it is paired with; a team number names that member."""
    code = req.get("qrid") or _decode(req.get("qrcode", ""))
    with core.lock:
        mvpn = CODES.get(code, code)
        if mvpn not in MEMBERS:
            return _packet(rtid="0", rt_usermsg="此QR碼尚未配對")
        return _member(mvpn)


def pair(req):
    mvpn, code = req.get("mvpn", ""), _decode(req.get("qrcode", ""))
    if mvpn not in MEMBERS:
        return _packet(rtid="0", rt_usermsg="查無此隊編")
    with core.lock:
        CODES[code] = mvpn
    member = MEMBERS[mvpn]
    return _member(mvpn, rt_qrid=code, rt_carno=member["carid"], rt_grpid=member["grpid"])


def driver_info(req):
    if req.get("mvpn", "") not in MEMBERS:
        return _packet(rtid="0", rt_usermsg="查無此隊編")
    return _packet(rtid="1", rt_usermsg="已解除QR碼連結" if req.get("colsetid") == "qrlink_del" else "已更新")


def unpair(req):
    code = _decode(req.get("qrid", ""))
    with core.lock:
        if CODES.get(code) != req.get("mvpn"):
            return _packet(rtid="0", rt_usermsg="此QR碼未與此隊編配對")
        CODES[code] = ""
    return _packet(rtid="1", rt_usermsg="QR碼已回收")


TOKENS = {"sp_chkcar_get_chkcar_s": check_car, "sp_mem_app_get_qrid2pin12_s_mirror": lookup,
          "sp_mem_upd_qrid_s": pair, "sp_mid_upd_drv_info_s": driver_info, "sp_mem_del_qrid_s": unpair}


def redir(req):
    token = req.get("token") or json.loads(req.get("json") or "{}").get("token", "")
    fn = TOKENS.get(token, payment.nego if token == "ppe_nego_msg" else None)
    return fn(req) if fn else core.Reply(404)


def verify(req):
    try:
        sent = json.loads(req.get("json", "{}"))
    except ValueError:
        return core.err("格式錯誤")
    with core.lock:
        verified.append(sent)
    return core.ok()


ROUTES = {"/api/v1/fleet-inspector": inspector, "/redir/get.do/redir": redir, "/postap/cgi/get.do/appcmd": verify}
