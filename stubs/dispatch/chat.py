"""The chat and messages' requests of the dispatch server's stand-in (area 08), from chat.json.

- MQTT settings (midGetMqttInfo): the broker of chat.json (a local mosquitto, started by the tester on its
  port) with the driver's client id "mid.<mid>", its command topic and its API key.
- Bulletins (the msgapi paths): each driver gets the bulletins sent to it, one sending each, whose sn and
  send_msg_to_drv_sn are "<bulletin sn>-<mid>"; a sending read, answered or deleted by the app stays so.
- Chat rooms: the topics (widMqttTopic) and pickup address (widPickupInfo) of a work's room; the driver
  publishes on chat/<wid>/mid.<mid> and reads the passenger's chat/<wid>/<passenger>; the suggested
  replies (midChatUserListGet); the driver's friends (querymyfriends, by API key).
- A friend's room (the openfire paths, by API key and the room's topic): a post member joined as a friend
  (addfriend, its room made with the two as members) or removed (deletefriend); the room's admin (queryroomadmin,
  by userId "u<mid in lower case>"); its members (queryroommembers and querymanagedmembers, pageSize from
  offset), the member a driver adds by mid (addroommember) or removes by client id (deleteroommember); its
  blacklist likewise (queryblacklist, addblacklist, deleteblacklist); its ready-made messages (queryroommsg),
  one sent (addroommsg: its type and title, replacing the one of that title) and one deleted by its title from the driver's rooms
  (deleteroommsg); a post sent to it (addroompost), kept with the room.
- Pictures: one uploaded to a chat or a room (uploadFile, a url with target and image_key) or for a post (noticeboardpicup,
  status 1 with its id and url), kept and served at that url (/pictures/<n>.jpg on this server, core.keep_picture).
- The chat invite (translateQR): each invite opens a new room "Q<n>" (n counts the invites) for the passenger
  "user.Q<n>" who scans its QR code.
- The post chat's members (midGetRecommendFriend) and ready-made messages (findsettingall), the phone book
  (driverphonebook).

What another party does:
    POST /_test/notice {"mid", "msg"}   the dispatcher's notice (ADD_MSG) to the driver; without msg, each
                                        notice of chat.json
    POST /_test/room {"mid", "wid"}     the dispatcher opens the chat room of a work of chat.json on the
                                        driver's app (GetMqttTopic)
    POST /_test/bulletin_withdraw {"sn"}  the fleet withdraws a bulletin: the apps delete it on their next sync
    GET  /_test/bulletins?mid=MID       the driver's sendings as the stand-in keeps them (read, answer, deleted)
A passenger's chat message is published on the room's passenger topic with mosquitto_pub (README).
"""
import copy
import itertools
import json

from dispatch import core, session

DATA = core.data("chat")
sendings = {}    # "<sn>-<mid>" -> {"bulletin": ..., "mid": ..., "read": bool, "ans": str, "deleted": bool}
withdrawn = set()  # bulletin sns the fleet withdrew
invites = []  # the mid of each chat invite, in order
uploads = itertools.count(1)  # the chats' pictures, numbered in order: picture n is kept as <n>.jpg


def sending(sn_mid):
    with core.lock:
        return sendings.get(sn_mid)


def driver_sendings(mid):
    with core.lock:
        for b in DATA["bulletins"]:
            if mid in b["to"]:
                sendings.setdefault(b["sn"] + "-" + mid, {"bulletin": b, "mid": mid, "read": False, "ans": "",
                                                          "deleted": False})
        return [s for key, s in sendings.items() if s["mid"] == mid]


def query_json(req):
    """The JSON object a request carries in its "json" field (a form field, or a GET's query parameter)."""
    try:
        return json.loads(req.get("json", "{}"))
    except ValueError:
        return {}


def mqtt_info(req):
    mid = query_json(req).get("mid")
    if core.driver(mid or "") is None:
        return core.not_logged_in()
    broker = DATA["broker"]
    return core.ok(client_id="mid." + mid, password=broker["password"], host=broker["host"], port=broker["port"],
                   mode=broker["mode"], off_car_expire_secs=broker["off_car_expire_secs"], apiKey="key-" + mid,
                   topic_list=[{"subscribe": "cmd/mid." + mid, "sub_qos": 2}])


def first_open_msg(req):
    out = []
    for s in driver_sendings(req.get("mid", "")):
        if not s["deleted"] and s["bulletin"]["sn"] not in withdrawn:
            item = {k: v for k, v in s["bulletin"].items() if k != "to"}
            item["sn"] = item["send_msg_to_drv_sn"] = s["bulletin"]["sn"] + "-" + s["mid"]
            out.append(item)
    return {"msg_list": out}


def need_delete_msg(req):
    return {"delete_msg_list": [s["bulletin"]["sn"] + "-" + s["mid"] for s in driver_sendings(req.get("mid", ""))
                                if s["bulletin"]["sn"] in withdrawn]}


def no_sending():
    return core.Reply(404, json.dumps({"err_msg": "查無此訊息"}, ensure_ascii=False).encode("utf-8"))


def first_read_msg(req):
    s = sending(req.get("send_msg_to_drv_sn", ""))
    if s is None:
        return no_sending()
    with core.lock:
        s["read"] = True
    return {"ans": s["ans"]}


def get_answer(req):
    s = sending(req.get("send_msg_to_drv_sn", ""))
    if s is None:
        return no_sending()
    return {"ans": s["ans"], "is_ans": s["ans"] != ""}


def return_answer(req):
    s = sending(req.get("send_msg_to_drv_sn", ""))
    if s is None:
        return no_sending()
    with core.lock:
        s["ans"] = req.get("ans", "")
    return {}


def delete_msg(req):
    with core.lock:
        for key in req.get("send_msg_to_drv_sn_arr", "").split(","):
            if key in sendings:
                sendings[key]["deleted"] = True
    return {}


def room_of(req):
    """The room of chat.json a ccapp request names by work_id, if the requesting driver is in it."""
    wid, mid = req.get("work_id", ""), req.get("mid", "")
    return next((r for r in DATA["rooms"] if r["wid"] == wid and mid in r["drivers"]), None)


def room_topics(req):
    room = room_of(req)
    if room is None:
        return core.err("查無聊天室")
    return core.ok(pub_list=["chat/%s/mid.%s" % (room["wid"], req.get("mid"))],
                   sub_list=["chat/%s/%s" % (room["wid"], room["passenger"])], client_id_list=[room["passenger"]])


def pickup_info(req):
    room = room_of(req)
    if room is None:
        return core.err("查無工單")
    return core.ok(address=room["address"])


def quick_replies(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    return core.ok(list=DATA["quick_replies"])


def friends(req):
    mid = keyed(req)
    if mid is None:
        return {"status": 0, "msg": "apiKey 無效"}
    return {"status": 1, "userList": DATA["friends"].get(mid, [])}


def keyed(req):
    """The driver a request's API key names (its mid), or None."""
    mid = req.get("apiKey", "")[len("key-"):]
    return mid if core.driver(mid) else None


def friend_room(req):
    """(mid, room) of the friend's room a request names by topic, if the API key's driver is in it; else (None, error)."""
    mid = keyed(req)
    room = DATA["friend_rooms"].get(req.get("topic", ""))
    if mid is None or room is None or mid not in room["members"]:
        return None, {"status": 0, "msg": "查無聊天室"}
    return mid, room


def users(mids, req):
    """A page of drivers (pageSize from offset) as the app's rooms: the name and the client id."""
    start = int(req.get("offset", 0))
    names = {d["mid"]: d["pin12"] for d in session.DRIVERS}
    page = mids[start:start + int(req.get("pageSize", 10))]
    return {"status": 1, "userList": [{"name": names.get(m, m), "other_client_id": "mid." + m} for m in page]}


def add_friend(req):
    mid = keyed(req)
    member = next((m for m in DATA["post_members"] if m["topic"] == req.get("topic")), None)
    if mid is None or member is None:
        return {"status": 0, "msg": "查無此人"}
    with core.lock:
        friends = DATA["friends"].setdefault(mid, [])
        if all(f["topic"] != member["topic"] for f in friends):
            friends.append({k: member[k] for k in ("name", "topic", "other_client_id")})
        DATA["friend_rooms"].setdefault(member["topic"], {"admins": [mid], "members": [mid, member["uid"]],
                                                          "blacklist": [], "msgs": []})
    return {"status": 1}


def delete_friend(req):
    mid = keyed(req)
    if mid is None:
        return {"status": 0, "msg": "apiKey 無效"}
    with core.lock:
        DATA["friends"][mid] = [f for f in DATA["friends"].get(mid, []) if f["topic"] != req.get("topic")]
    return {"status": 1}


def room_admin(req):
    room = DATA["friend_rooms"].get(req.get("topic", ""))
    if room is None:
        return {"status": 0, "msg": "查無聊天室"}
    return {"status": 1, "isAdmin": any("u" + m.lower() == req.get("userId") for m in room["admins"])}


def room_list(key):
    def answer(req):
        mid, room = friend_room(req)
        return users(room[key], req) if mid else room
    return answer


def room_change(key, add):
    """The room's members or blacklist: a driver added by mid ("name"), or one taken out by client id ("mid.<mid>")."""
    def answer(req):
        mid, room = friend_room(req)
        if mid is None:
            return room
        member = req.get("name", "") if add else req.get("other_client_id", "")[len("mid."):]
        known = any(d["mid"] == member for d in session.DRIVERS) if add else member in room[key]
        if not known:
            return {"status": 0, "msg": "查無此司機"}
        with core.lock:
            if not add:
                room[key].remove(member)
            elif member not in room[key]:
                room[key].append(member)
        return {"status": 1}
    return answer


def room_msgs(req):
    mid, room = friend_room(req)
    return {"status": 1, "msgList": room["msgs"]} if mid else room


def add_room_msg(req):
    mid, room = friend_room(req)
    if mid is None:
        return room
    with core.lock:
        # one message a title: 更新 on a message handed to the form replaces it
        room["msgs"] = [m for m in room["msgs"] if m["addressLocal"] != req.get("title", "")]
        room["msgs"].append({"phoneLocal": req.get("type", ""), "addressLocal": req.get("title", ""),
                             "voiceGroup": req.get("voiceGroup", ""), "content": req.get("content", "")})
    return {"status": 1, "msg": "新增成功"}


def add_room_post(req):
    """A post (PostComposeFragment's 投稿) kept with the room it is sent to: its text and pictures, and who sent it."""
    mid, room = friend_room(req)
    if mid is None:
        return room
    with core.lock:
        room.setdefault("posts", []).append({"mid": mid, "content": req.get("content", ""),
                                             "pictureId": req.get("pictureId", ""), "pictureUrl": req.get("pictureUrl", "")})
    return {"status": 1, "msg": "投稿已送出"}


def delete_room_msg(req):
    mid = keyed(req)
    if mid is None:
        return {"status": 0, "msg": "apiKey 無效"}
    with core.lock:
        for room in DATA["friend_rooms"].values():
            if mid in room["members"]:
                room["msgs"] = [m for m in room["msgs"] if m["addressLocal"] != req.get("title")]
    return {"status": 1}


def kept_picture(req):
    """The uploaded "file" kept: its number and the url it is served at, or (None, None) without one."""
    if not req.files.get("file"):
        return None, None
    n = next(uploads)
    return n, core.keep_picture("%d.jpg" % n, req.files["file"])


def upload_file(req):
    n, url = kept_picture(req)
    if n is None:
        return {"msg": "沒有檔案"}
    return {"image": {"url": url, "image_data": {"target": req.get("app_series", ""), "image_key": str(n)}}}


def post_picture(req):
    n, url = kept_picture(req)
    return {"status": 1, "id": str(n), "url": url} if n else {"status": 0, "msg": "沒有檔案"}


def chat_invite(req):
    mid = req.get("mid", "")
    if core.driver(mid) is None:
        return core.not_logged_in()
    with core.lock:
        invites.append(mid)
        wid = "Q%d" % len(invites)
    return core.ok(data={"qrCode": "https://chat.fleet.example/join?wid=" + wid, "msg": "請乘客掃描加入聊天",
                         "chat": {"wid": wid, "expireSec": 3600, "toClient": {"username": "乘客"},
                                  "pubList": ["chat/%s/mid.%s" % (wid, mid)], "subList": ["chat/%s/user.%s" % (wid, wid)]}})


def recommend_friends(req):
    """The post chat's members the driver may chat with: chat.json's post members but the driver himself."""
    mid = query_json(req).get("mid")
    if core.driver(mid or "") is None:
        return {"status": "ERR", "msg": "查無司機", "userList": []}
    return {"status": "OK", "msg": "", "userList": [m for m in DATA["post_members"] if m["uid"] != mid]}


def post_can(req):
    return dict(copy.deepcopy(DATA["post_can"]), friendId=req.get("friendId", ""))


def phone_book(req):
    record = core.driver(req.get("Mid", ""))
    if record is None:
        return core.Reply(403, b"")
    return core.Reply(200, json.dumps(DATA["phone_book"].get(record.get("fleet"), []), ensure_ascii=False)
                      .encode("utf-8"))


def test_notice(req):
    mid = req.get("mid")
    texts = [req.get("msg")] if req.get("msg") else DATA["notices"]
    delivered = [core.push({"info": {"svcid": "system", "path": "ggs"}, "data": {"cmd": "ADD_MSG", "type": "msg", "msg": text}}, mid)
                 for text in texts]
    return core.ok(delivered=delivered)


def test_room(req):
    mid, wid = req.get("mid"), req.get("wid")
    room = next((r for r in DATA["rooms"] if r["wid"] == wid and mid in r["drivers"]), None)
    if room is None:
        return core.err("查無此司機的聊天室")
    fields = {"workId": wid, "address": room["address"], "svcType": room["svcType"]}
    # the fields stand in "data" as MqttTopicFetcher.buildTopicRequest builds the command, and at the
    # packet's top level, where MqttTopicFetcher reads them
    packet = dict(fields, info={"svcid": "system", "path": "ggs"}, data=dict(fields, cmd="GetMqttTopic"))
    return core.ok(delivered=core.push(packet, mid))


def test_withdraw(req):
    with core.lock:
        withdrawn.add(req.get("sn", ""))
    return core.ok()


def test_bulletins(req):
    return core.ok(sendings=[{"sn": s["bulletin"]["sn"], "read": s["read"], "ans": s["ans"], "deleted": s["deleted"]}
                             for s in driver_sendings(req.get("mid", ""))])


ROUTES = {
    "/ccMqtt/cgi.py36/get.do/midGetMqttInfo": mqtt_info,
    "/GetMsgApi/GetFirstOpenMsg.ashx": first_open_msg,
    "/GetNeedDeleteMsgApi/GetNeedDeleteMsg.ashx": need_delete_msg,
    "/ReadMsgApi/FirstReadMsg.ashx": first_read_msg,
    "/GetReturnMsgAnswerApi/GetReturnMsgAnswer.ashx": get_answer,
    "/ReturnMsgAnswerApi/ReturnMsgAnswer.ashx": return_answer,
    "/DeleteMsgApi/DeleteMsg.ashx": delete_msg,
    "/ccapp/cgi/get.do/widMqttTopic": room_topics,
    "/ccapp/cgi/get.do/widPickupInfo": pickup_info,
    "/oneWeb/cgi/get.do/midChatUserListGet": quick_replies,
    "/openfire/querymyfriends": friends,
    "/openfire/addfriend": add_friend,
    "/openfire/deletefriend": delete_friend,
    "/openfire/queryroomadmin": room_admin,
    "/openfire/queryroommembers": room_list("members"),
    "/openfire/querymanagedmembers": room_list("members"),
    "/openfire/addroommember": room_change("members", True),
    "/openfire/deleteroommember": room_change("members", False),
    "/openfire/queryblacklist": room_list("blacklist"),
    "/openfire/addblacklist": room_change("blacklist", True),
    "/openfire/deleteblacklist": room_change("blacklist", False),
    "/openfire/queryroommsg": room_msgs,
    "/openfire/addroommsg": add_room_msg,
    "/openfire/deleteroommsg": delete_room_msg,
    "/openfire/addroompost": add_room_post,
    "/uploadFile": upload_file,
    "/filepic/noticeboardpicup": post_picture,
    "/api/v1/chat/translateQR": chat_invite,
    "/ccMqtt/cgi.py36/get.do/midGetRecommendFriend": recommend_friends,
    "/openfire/findsettingall": post_can,
    "/api/v1/driverphonebook": phone_book,
}
TESTS = {
    "/_test/notice": test_notice,
    "/_test/room": test_room,
    "/_test/bulletin_withdraw": test_withdraw,
    "/_test/bulletins": test_bulletins,
}
