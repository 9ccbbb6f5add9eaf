#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here: answers the calls of ApiPlaceHolder under
/appapi/api/ on this machine (port 8085, SharedPrefUtils' default), from data.json beside it (users,
settings, transactions so far). Its state (balances, transactions, orders) lives in memory while it
runs. No SMS goes out for a password
reset, and the payment gateway is a stand-in that always answers unpaid.

    python3 stubs/server.py [port]
"""
import itertools
import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

DATA = json.loads((Path(__file__).parent / "data.json").read_text())
USERS = {u["userid"]: u for u in DATA["users"]}
TRANSACTIONS = DATA["transactions"]
ORDERS = {}
IDS = itertools.count(len(TRANSACTIONS) + 1)
LOCK = threading.Lock()


def failed(message):
    return {"status": "failed", "message": message}


def user_of(body):
    user = USERS.get(str(body.get("userid")))
    return user if user and user["apikey"] == body.get("apikey") else None


def record(user, amount, trxn_type, trxn_status, trxn_note, txn_ref):
    TRANSACTIONS.append({
        "id": str(next(IDS)), "userid": user["userid"], "amount": str(amount), "trxn_type": trxn_type,
        "trxn_status": trxn_status, "trxn_note": trxn_note, "txn_ref": txn_ref,
        "bid_date": time.strftime("%d-%m-%Y"), "bid_time": time.strftime("%H:%M:%S")})


def check_user_account(user, body):
    return {"status": "success", "data": {
        "0": {"walletbalance": str(user["walletbalance"]), "user_demo": user["user_demo"]},
        "appsetting": {"0": DATA["appsetting"]}}}


def wallet_history(user, body):
    return {"status": "success", "data": [t for t in TRANSACTIONS if t["userid"] == user["userid"]]}


def submit_bids(user, body):
    bids = body.get("bid") or []
    total = sum(int(b["point"]) for b in bids)
    if not bids:
        return failed("No bids")
    if total > user["walletbalance"]:
        return failed("Wallet doesn't have sufficient points")
    user["walletbalance"] -= total
    for b in bids:
        record(user, b["point"], "debit", "success",
               "Bid %s on %s (game %s)" % (b["digit"], body.get("game_type"), body.get("gameid")), "BID")
    return {"status": "success", "message": "Bid placed successfully", "walletbalance": str(user["walletbalance"])}


def get_user_order_id(user, body):
    order = "ORD%d" % next(IDS)
    ORDERS[order] = {"userid": user["userid"], "point": body.get("point")}
    setting = DATA["appsetting"]
    return {"status": "success", "ordercheck_id": order,
            "payment_type": setting["payment_type"], "payment_url": setting["payment_url"]}


def get_user_order_id_status(user, body):
    # The payment gateway can't be had: its stand-in never reports an order as paid.
    return failed("Payment not received")


def add_point(user, body):
    status = body.get("trxn_status")
    record(user, body.get("amount"), "credit", status,
           "Add cash by %s, order %s" % (body.get("appname"), body.get("order_id")), body.get("ref_no"))
    if status == "success":
        user["walletbalance"] += int(body.get("amount"))
    return {"status": "success", "wallet_balance": str(user["walletbalance"])}


def payment_offline_msg(user, body):
    return {"status": "success", "data": {"0": {"content": DATA["offline_message"]}}}


def suggest_points(user, body):
    return {"status": "success", "rates": {
        str(i): {"id": str(i + 1), "point": p} for i, p in enumerate(DATA["suggest_points"])}}


def reset_pass(body):
    if any(u["phone"] == body.get("phone") for u in USERS.values()):
        # Sending the OTP is a stand-in: no SMS goes out.
        return {"status": "success", "otpsent": {"status": "success"}}
    return failed("Phone number is not registered")


CALLS = {
    "checkUserAccount": check_user_account, "walletHistory": wallet_history,
    "submitGalidesawarMultipleBid": submit_bids, "submitStarlineMultipleBid": submit_bids,
    "getUserOrderID": get_user_order_id, "getUserOrderIDStatus": get_user_order_id_status,
    "addPoint": add_point, "paymentofflinemsg": payment_offline_msg, "suggestPoints": suggest_points,
}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        prefix, _, call = self.path.rpartition("/")
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        with LOCK:
            if prefix != "/appapi/api" or (call not in CALLS and call != "ResetPass"):
                code, reply = 404, failed("Unknown call")
            elif call == "ResetPass":
                code, reply = 200, reset_pass(body)
            else:
                user = user_of(body)
                code, reply = 200, CALLS[call](user, body) if user else failed("User not found")
        data = json.dumps(reply).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8085
    print("stub server on http://localhost:%d/appapi/api/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
