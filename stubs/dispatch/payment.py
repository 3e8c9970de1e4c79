"""The payment requests of the dispatch server's stand-in (area 07), from payment.json: the payment items (QrJson)
and the cash-pay config the start-up loads, the fare check and discount, a trip's vouchers and pay settings, QR
payments, the passenger payment gateway, the signing companies, the phone a passenger binds and a passenger's signing QR, the bank account
with its banks, cities and branches, and the driver's wallet.

State kept while the server runs: what the app sends changes it. A submitted fare, a cash payment, a voucher change
and the driver's edits are kept on the trip (work id); a bank account the app sets waits for the fleet's check and
shows when the screen opens again; a QR payment or a gateway transaction the app starts stays unpaid until the
passenger pays. What another party does is a tester's call:
    POST /_test/pay {"work_id" or "wid": ...}        the passenger pays that transaction (none named: the newest);
                                                     its result goes to the driver's app (BH5)
    POST /_test/pay_charge {"mid": ..., "state": "1" | "0" | "auth"}  the passenger's card pays (or fails) the
                         charge the driver's app sent up on the socket (H0/amount/...): BH0 to the app; "auth": the
                         payment waits for the passenger's authorization on the phone: BH4
    POST /_test/bind_phone {"mvpn": ..., "phone": ...} the passenger binds a phone to the driver's signing
    POST /_test/bank_account {"mid": ..., "state": "ok" | "fail"}  the fleet checks a driver's bank account
    POST /_test/wallet {"mid": ..., keys of the wallet}             the fleet changes a driver's wallet
    POST /_test/payment/qr_json or /cash_pay {keys}                 the fleet publishes the items or the config anew
"""
import copy
import json
import time

from dispatch import core

DATA = core.data("payment")
accounts = copy.deepcopy(DATA["accounts"])  # mid -> the driver's bank account
trips = {}          # work id -> what the app sent for the trip (fare, payments, voucher, edits)
transactions = {}   # transaction id -> {"work_id", "amount", "paid", "kind"}
logs = []           # the payment screens' debug logs


def fleet(section):
    with core.lock:
        return copy.deepcopy(DATA[section])


def trip(wid):
    """The trip's record, made on first use (the caller holds core.lock)."""
    return trips.setdefault(wid or "", {"payments": []})


def number(value, default=0):
    try:
        return int(float(value))
    except (TypeError, ValueError):
        return default


# ---- start-up: the payment items and the cash-pay config ----

def qr_json(req):
    if req.get("name") != "QrJson":
        return core.err("沒有這一項")
    return core.versioned(fleet("qr_json"), req.get("version", ""))


def one_drv_json(req):
    """The cash-pay config, or the app's newest version with its help and terms pages (login_json)."""
    if req.get("name") == "login_json":
        return core.versioned(fleet("login_json"), req.get("version", ""))
    if req.get("name") != "cash_pay_json":
        return core.err("沒有這一項")
    return fleet("cash_pay")


# ---- the bank account ----

def account_state(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    with core.lock:
        account = copy.deepcopy(accounts.get(req.get("mid")))
    if account is None:
        return core.err("尚未設定銀行帳號", state="ERR")
    texts = fleet("account_states")[account["state"]]
    return core.ok(**account, **texts)


def bank(code):
    return next((b for b in fleet("banks") if b["bank_code"] == code), None)


def bank_list(req):
    return core.ok(data=[{"name": b["name"], "bank_code": b["bank_code"]} for b in fleet("banks")])


def bank_cities(req):
    found = bank(req.get("bank_code"))
    if found is None:
        return core.err("查無此銀行")
    return core.ok(data=[{"city": c["city"], "name": c["name"]} for c in found["cities"]])


def bank_branches(req):
    found = bank(req.get("bank_code"))
    city = next((c for c in (found or {}).get("cities", []) if c["city"] == req.get("city")), None)
    if city is None:
        return core.err("查無此地區")
    return core.ok(data=city["branches"])


def bank_set(req):
    if core.driver(req) is None:
        return core.not_logged_in()
    found = bank(req.get("bank_code"))
    branches = [b["bank_branch"] for c in (found or {}).get("cities", []) for b in c["branches"]]
    account, name = str(req.get("bank_account", "")), str(req.get("account_name", "")).strip()
    if found is None or req.get("bank_branch") not in branches:
        return core.err("請選擇銀行與分行")
    if not account.isdigit() or not 6 <= len(account) <= 16:
        return core.err("帳號須為 6 到 16 位數字")
    if not name:
        return core.err("請輸入戶名")
    with core.lock:
        accounts[req.get("mid")] = {"state": "verify", "bank_code": found["bank_code"],
                                    "bank_branch": req.get("bank_branch"), "bank_account": account,
                                    "account_name": name}
    return core.ok()


def check_account(req):
    """The fleet checks a driver's bank account: state "ok" or "fail"."""
    with core.lock:
        account = accounts.get(req.get("mid"))
        if account is None or req.get("state") not in ("ok", "fail", "verify"):
            return core.err("查無此帳號或狀態")
        account["state"] = req.get("state")
    return core.ok()


# ---- the wallet ----

def wallet(req):
    with core.lock:
        return dict(DATA["wallets"].get(req.get("DrvMid"), {"DrvLevelMsg": "查無司機", "Txable": False,
                                                             "AllowCreditRefill": False}))


def wallet_level(req):
    found = wallet(req)
    return {"DrvLevelMsg": found["DrvLevelMsg"], "Txable": found["Txable"]}


def credit_refill(req):
    return {"AllowCreditRefill": wallet(req)["AllowCreditRefill"]}


def change_wallet(req):
    with core.lock:
        DATA["wallets"].setdefault(req.get("mid"), {"DrvLevelMsg": "", "Txable": False, "AllowCreditRefill": False})
        DATA["wallets"][req.get("mid")].update({k: v for k, v in req.body.items() if k != "mid"})
    return core.ok()


# ---- the fare: check, discount, submit ----

def meter_fare_check(req):
    """The typed fare against the fleet's estimate from the trip's distance (acc.dist, metres)."""
    rules = fleet("fare_rules")
    fare = number(req.get("old_fare"))
    dist = number((req.get("acc") or {}).get("dist"))
    with core.lock:
        trip(req.get("wid"))["checked_fare"] = fare
    if dist <= 0:
        return core.ok(fare_status="OK", alert_msg="")
    estimate = rules["base"] + rules["per_km"] * dist / 1000
    if abs(fare - estimate) <= rules["tolerance"] * estimate:
        return core.ok(fare_status="OK", alert_msg="")
    return core.ok(fare_status="ERR1", alert_msg="輸入金額 %d 元與行程估算約 %d 元差距過大" % (fare, estimate))


def meter_fare_submit(req):
    with core.lock:
        trip(req.get("wid") or req.get("work_id"))["submitted"] = req.body
    return core.ok(msg="已送出")


def discount_calc(req):
    """The fare after the trip's discount: cal fixed, coupon, meter, or discount (the fleet's rate by flag)."""
    fare, coupon, tip = number(req.get("amt")), number(req.get("coupon_amt")), number(req.get("tip"))
    cal = req.get("cal", "")
    if cal == "fixed":
        amount = coupon + tip
    elif cal == "coupon":
        amount = fare - coupon + tip
    elif cal in ("meter", ""):
        amount = fare + tip
    elif cal == "discount" and req.get("dynamic_flag") in fleet("fare_rules")["discount_rates"]:
        amount = int(round(fare * fleet("fare_rules")["discount_rates"][req.get("dynamic_flag")] / 5.0)) * 5 + tip
    else:
        return core.err("未找到對應折扣方法")
    with core.lock:
        trip(req.get("work_id"))["fare"] = {"meter": fare, "charged": amount}
    msg = "" if amount == fare else "折扣後 %d 元" % amount
    return core.ok(dis_amt=amount, alert_msg=msg)


# ---- the trip's vouchers and pay settings ----

def pay_settings(wid):
    """The trip's pay settings (the caller holds core.lock)."""
    record = trip(wid)
    if "pay" not in record:
        record["pay"] = dict(DATA["trips"].get(wid, {"offsetEnable": "0", "offset": "", "offsetName": ""}))
    return record["pay"]


def offset_balance(req):
    wid = req.get("wid")
    amount = next((number(req.get(k)) for k in ("cap_amt", "calculator_amt", "meter_amt") if number(req.get(k)) > 0), 0)
    with core.lock:
        vouchers = [v for v in DATA["vouchers"].get(wid, []) if isinstance(v, dict)] + trip(wid).get("vouchers", [])
        pay = dict(pay_settings(wid))
    offset = sum(v["amt"] for v in vouchers if v.get("already_offset") == "1")
    msg = "乘車券已折抵 %d 元" % offset if offset else ""
    return core.ok(msg=msg, remain_amt=max(amount - offset, 0), already_offset_list=vouchers, pay=pay)


def pay_offset_update(req):
    with core.lock:
        pay_settings(req.get("work_id")).update(req.get("upd_data") or {})
    return core.ok()


def pay_cash(req):
    with core.lock:
        trip(req.get("work_id"))["payments"].append(dict(req.body, kind="cash"))
    return core.ok()


def pay_log(req):
    with core.lock:
        trip(req.get("wid"))["payments"].append(dict(req.query, kind="cash_pay_log"))
    return core.ok()


def debug_log(req):
    with core.lock:
        logs.append(req.body)
    return core.ok()


# ---- QR payments and the passenger payment gateway ----

def item(item_id):
    for entries in fleet("qr_json")["DataContent"].values():
        for entry in entries:
            if entry.get("Id") == item_id:
                return entry
    return None


def start_transaction(kind, work_id, amount, driver=""):
    with core.lock:
        tid = "%s%04d" % (kind[0].upper(), len(transactions) + 1)
        transactions[tid] = {"work_id": work_id or "", "amount": amount, "paid": False, "kind": kind,
                             "driver": driver, "started": time.strftime("%Y-%m-%d %H:%M:%S")}
    return tid


def qr_gen(req):
    """A QR code to pay the item's amount, at most its Max (ApiQrGen): its transaction stays unpaid until the
    passenger pays."""
    found, amount = item(req.get("id")), number(req.get("amount"))
    if found is None:
        return core.err("查無此支付方式", RtMessage="查無此支付方式")
    amount = min(amount, found["Max"]) if found.get("Max") else amount
    tid = start_transaction("qr", req.get("work_id"), amount, req.get("mid", ""))
    return core.ok(QR="https://pay.fleet.example/pay?t=%s&amt=%d" % (tid, amount), wid=tid)


def qr_state(req):
    with core.lock:
        found = transactions.get(req.get("wid"))
    if found is None:
        return core.err("查無此交易", state="fail")
    return core.ok(state="succ" if found["paid"] else "start",
                   QR="https://pay.fleet.example/pay?t=%s&amt=%d" % (req.get("wid"), found["amount"]))


def pid_pay(req):
    tid = start_transaction("pid", req.get("work_id"), number(req.get("amount")), req.get("mid", ""))
    return core.ok(wid=tid)


def pay_gateway(req):
    """The trip's payment gateway (redir tohgw, its fields in the json query): the trip needs a work id."""
    try:
        sent = json.loads(req.get("json") or "{}")
    except ValueError:
        sent = {}
    if not sent.get("work_id"):
        return core.err("沒有進行中的行程")
    with core.lock:
        trip(sent["work_id"])["gateway"] = sent
    return core.ok()


def gateway_start(req):
    """The signing payment starts a gateway transaction (mid2PayHostGwRequest), unpaid until the passenger pays."""
    amount = number(req.get("amount"))
    if amount <= 0:
        return core.err("金額錯誤")
    tid = req.get("work_id") or start_transaction("gw", "", amount)
    with core.lock:
        transactions[tid] = {"work_id": tid, "amount": amount, "paid": False, "kind": "gw",
                             "voucher": req.get("voucher") or {}, "driver": req.get("Qrid", "")}
    return core.ok(work_id=tid)


def gateway_poll(req):
    with core.lock:
        found = transactions.get(req.get("work_id", ""))
    if found is None:
        return core.err("查無此交易")
    if found["paid"]:
        return core.ok(msg="付款完成，金額 %s 元" % found["amount"])
    return {"status": "POLLING"}


def pay(req):
    """The passenger pays a transaction: the one named by work_id or wid, else the newest unpaid one."""
    with core.lock:
        named = req.get("wid") or req.get("work_id")
        tid = named if named in transactions else next(
            (t for t in reversed(list(transactions)) if transactions[t]["work_id"] == named or
             (not named and not transactions[t]["paid"])), None)
        if tid is None:
            return core.err("查無此交易")
        paid = transactions[tid]
        paid["paid"] = True
    # the server tells the driver's app the payment's result (BH5)
    mid = paid["driver"] if core.driver(paid["driver"]) else None
    signing = paid["kind"] == "gw"
    data = {"cmd": "BH5", "state": "1", "paywid": tid, "paymode": "voucher" if signing else "qrpay",
            "msg": "%s付款完成，金額 %s 元" % ("簽單" if signing else "乘客", paid["amount"])}
    core.push({"info": {"svcid": "dph", "path": "dph"}, "data": data}, mid)
    return core.ok(wid=tid)


def pay_charge(req):
    """The passenger's payment of the driver's last charge (the app's H0 up the socket) is pushed back as BH0."""
    mid, state = req.get("mid"), str(req.get("state", "1"))
    with core.lock:
        charge = next((p["data"] for p in reversed(core.sent) if isinstance(p.get("data"), str)
                       and p["data"].startswith("H0/") and (mid is None or p.get("link_mid") == mid)), None)
    if charge is None:
        return core.err("沒有待付款的收款")
    amount = charge.split("/")[1]
    if state == "auth":
        data = {"cmd": "BH4", "msg": "請乘客在手機上授權付款 %s 元" % amount}
    else:
        data = {"cmd": "BH0", "state": state,
                "msg": "乘客已付款 %s 元" % amount if state == "1" else "乘客付款失敗，請改收現金"}
    packet = {"info": {"svcid": "dph", "path": "dph"}, "data": data}
    return core.ok(delivered=core.push(packet, mid))


# ---- signing: companies by phone, agreed fares, the driver's edits, the passenger's bound phone ----

def ebill(req):
    spid = req.get("exec_spid")
    if spid == "uinfo2V4":
        found = fleet("signing").get(req.get("tel", ""), [])
        if not found:
            return {"Svc": 1, "Api_ret": 0, "Msg": "查無此手機的簽單公司"}
        return {"Svc": 1, "Api_ret": 1, "Msg": "", "payload": {"pkt_json": found}}
    if spid == "editByDrv":
        with core.lock:
            trip(req.get("wid") or req.get("payid"))["edits"] = req.body
        return {"Svc": "1", "Api_ret": "1", "Status": "OK", "Msg": "已更新"}
    return {"Svc": 1, "Api_ret": 0, "Msg": "未知的程序"}


def pay_by_qr(req):
    """A passenger's signing QR (PayByQR, its text in "body"): the passenger and the signing companies of its phone."""
    with core.lock:
        known = copy.deepcopy(DATA["signing_qr"].get(req.get("body", "")))
    if not known:
        return {"status": "Err", "errorCode": -1, "errorMsg": "查無此簽單QR碼"}
    found = fleet("signing").get(known.pop("phone"), [])
    voucher = {"Svc": 1, "Api_ret": 1 if found else 0, "payload": {"pkt_json": found}}
    return core.ok(eVoucher=json.dumps(voucher, ensure_ascii=False), **known)


def nego(req):
    """The fares agreed for a passenger's signing company (payload ppe_nego_msg|phone|signing id)."""
    try:
        sent = json.loads(req.get("json", "{}"))
        _, phone, signing_id = sent.get("payload", "").split("|")
    except ValueError:
        return {"retid": 0, "code": 1, "errmsg": "格式錯誤"}
    found = [s for s in fleet("signing").get(phone, []) if s["ppe_id"] == signing_id]
    if not found:
        return {"retid": 0, "code": 1, "errmsg": "查無此簽單"}
    return {"retid": 1, "code": 0, "pkt_json": found[0].get("nego_list", [])}


def rider_info(req):
    with core.lock:
        trip(req.get("WorkId") or req.get("work_id"))["rider"] = req.body
    return {"Svc": 1, "Api_ret": 1, "Msg": ""}


def get_phone(req):
    with core.lock:
        phone = DATA["bound_phones"].get(req.get("mvpn", ""))
    if not phone:
        return {"status": "POLLING"}
    return core.ok(phone=phone, wid_phone=phone)


def del_phone(req):
    with core.lock:
        if DATA["bound_phones"].pop(req.get("mvpn", ""), None) is None:
            return core.err("沒有綁定的手機")
    return core.ok()


def bind_phone(req):
    with core.lock:
        DATA["bound_phones"][req.get("mvpn", "")] = req.get("phone", "")
    return core.ok()


def publish(req):
    """The fleet publishes the payment items (their version moves on) or the cash-pay config anew."""
    section = req.args[0]
    if section not in ("qr_json", "cash_pay"):
        return core.err("沒有這一項")
    with core.lock:
        DATA[section].update(req.body if isinstance(req.body, dict) else {})
        if section == "qr_json":
            DATA[section]["version"] = str(number(DATA[section]["version"]) + 1)
    return core.ok()


ROUTES = {
    "/oneWeb/cgi/get.do/oneDrvJsonGetWithOsType": qr_json,
    "/oneWeb/cgi/get.do/oneDrvJsonGet": one_drv_json,
    "/oneWeb/cgi/get.do/bankAccountStateGet": account_state,
    "/oneWeb/cgi/get.do/bankListGet": bank_list,
    "/oneWeb/cgi/get.do/bankCityListGet": bank_cities,
    "/oneWeb/cgi/get.do/bankCityBranchListGet": bank_branches,
    "/oneWeb/cgi/get.do/bankAccountSet": bank_set,
    "/api/v1.1/level/driver": wallet_level,
    "/api/v1.1/appview/allow-credit-refill": credit_refill,
    "/oneWeb/cgi/get.do/midMeterFareChk": meter_fare_check,
    "/oneWeb/cgi/get.do/midMeterFareSubmit": meter_fare_submit,
    "/oneWeb/cgi/get.do/discountCalc": discount_calc,
    "/ccapp/cgi/get.do/midOffsetRegisterBalance": offset_balance,
    "/ccapp/cgi/get.do/widPayOffsetUpd": pay_offset_update,
    "/ccapp/cgi/get.do/widPayCash": pay_cash,
    "/cashpay/cgi/get.do/payLog": pay_log,
    "/dphLog/cgi/get.do/midDebugLog": debug_log,
    "/qrpay/cgi/get.do/qrGen": qr_gen,
    "/qrpay/cgi/get.do/qrState": qr_state,
    "/paycmd/cgi/get.do/midPidPay": pid_pay,
    "/redir/get.do/tohgw": pay_gateway,
    "/paycmd/cgi/get.do/mid2PayHostGwRequest": gateway_start,
    "/paycmd/cgi/get.do/midPayWidGet": gateway_poll,
    "/ebill/ppe_exec_sp.php": ebill,
    "/ebill/RiderInfo.php": rider_info,
    "/paycmd/cgi/get.do/mvpnGetPhpone": get_phone,
    "/paycmd/cgi/get.do/mvpn2PhponeDel": del_phone,
    "/api/Driver/v1/PayByQR": pay_by_qr,
}
TESTS = {
    "/_test/pay": pay,
    "/_test/pay_charge": pay_charge,
    "/_test/bind_phone": bind_phone,
    "/_test/bank_account": check_account,
    "/_test/wallet": change_wallet,
    "/_test/payment/{}": publish,
}
