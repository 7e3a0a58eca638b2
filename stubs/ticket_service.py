#!/usr/bin/env python3
"""Stand-in for the ticket service and the release service, which can't be had here.

A small working replacement that listens on this machine only. It loads the accounts and
tickets of a data file (ticket_data.json beside it) and keeps in memory what the calls change:
the tokens it issued, the uses left on each ticket, the checks made, the settings each device
posted and the release reports. It answers for the release service's fixed address as an
HTTP proxy (and refuses to proxy any other host), so the app reaches it through the JVM's
http.proxyHost/http.proxyPort settings.
It prints one line per call it answers: method, path, the parameters (without the password)
as JSON, and the status it gave.

    python3 stubs/ticket_service.py [--port 8080] [--data stubs/ticket_data.json]
"""
import argparse
import html
import json
import os
import secrets
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
TICKET_FIELDS = ("voucher_num", "voucher_title", "pass_num", "user_name", "user_phone",
                 "user_idcard", "remaining_num", "end_time", "user_img")
TIME_FORMAT = "%Y-%m-%d %H:%M:%S"
RELEASE_HOST = "release.example"


class Store:
    """The service's state: the data file's accounts and tickets, and what the calls change."""

    def __init__(self, data_file):
        with open(data_file, encoding="utf-8") as f:
            data = json.load(f)
        self.accounts = {a["phone"]: a for a in data["accounts"]}
        self.tickets = {t["code"]: dict(t) for t in data["tickets"]}
        self.tokens = {}
        self.records = []
        self.settings = {}
        self.releases = []
        self.lock = threading.Lock()

    def account_for(self, token):
        return self.accounts.get(self.tokens.get(token)) if token else None

    def login(self, params):
        if params.get("method") != "user.login":
            return {"status": 400, "msg": "未知的请求方法"}
        if not params.get("IMEI"):
            return {"status": 400, "msg": "缺少设备IMEI"}
        if params.get("type") == "auto":
            account = self.account_for(params.get("token"))
            if account is None:
                return {"status": 200, "data": {"status": 0, "msg": "登录已失效，请重新登录"}}
            token = params["token"]
        else:
            account = self.accounts.get(params.get("account", ""))
            if account is None or account["password"] != params.get("password"):
                return {"status": 200, "data": {"status": 0, "msg": "帐号或密码错误"}}
            token = secrets.token_hex(16)
            self.tokens[token] = account["phone"]
        info = {k: account[k] for k in ("id", "phone", "nickname", "doorway")}
        info["checkstationlist"] = account["checkstations"]
        return {"status": 200, "data": {"status": 1, "token": token, "info": info}}

    def check_ticket(self, params, host):
        data = dict.fromkeys(TICKET_FIELDS, "")
        account = self.account_for(params.get("token"))
        if account is None:
            return {"status": 0, "msg": "登录已失效，请重新登录", "data": data}
        ticket = self.tickets.get(params.get("id", ""))
        if ticket is None:
            return {"status": 0, "msg": "门票不存在", "data": data}
        if ticket["remaining_num"] <= 0:
            status, msg = 0, "门票可用次数已用完"
        elif datetime.strptime(ticket["end_time"], TIME_FORMAT) < datetime.now():
            status, msg = 0, "门票已过期"
        else:
            status, msg = 1, "验证成功"
            ticket["remaining_num"] -= 1
            station_id = params.get("checkstation_id", "")
            self.records.append({
                "time": datetime.now().strftime(TIME_FORMAT), "account": account["phone"],
                "voucher_num": ticket["voucher_num"], "voucher_title": ticket["voucher_title"],
                "checkstation": account["checkstations"].get(station_id, station_id),
                "IMEI": params.get("IMEI", "")})
        for field in TICKET_FIELDS[:-1]:
            data[field] = str(ticket[field])
        if ticket.get("photo"):
            data["user_img"] = "http://%s/photos/%s" % (host, ticket["photo"])
        return {"status": status, "msg": msg, "data": data}

    def setting(self, params):
        sn, action = params.get("sn", ""), params.get("action")
        if action == "post_systemsetting":
            self.settings[sn] = params.get("data", "")
            return {"status": 1, "msg": "ok", "data": {"request_id": params.get("request_id", "")}}
        if action == "get_systemsetting":
            return {"status": 1, "msg": "ok", "data": self.settings.get(sn, "")}
        return {"status": 0, "msg": "未知的操作"}

    def records_page(self, params):
        account = self.account_for(params.get("token"))
        if account is None:
            return 403, "<html><body><p>请先登录</p></body></html>"
        rows = "".join(
            "<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>" % tuple(
                html.escape(r[k]) for k in ("time", "voucher_num", "voucher_title", "checkstation"))
            for r in self.records if r["account"] == account["phone"])
        return 200, ("<html><head><meta charset=\"utf-8\"><title>验票记录</title></head><body>"
                     "<h3>%s 的验票记录</h3><table><tr><th>时间</th><th>票号</th><th>门票名称</th>"
                     "<th>验票站点</th></tr>%s</table></body></html>"
                     % (html.escape(account["nickname"]), rows))

    def release(self, params):
        self.releases.append(params)
        return {"status": 1, "msg": "ok"}


class Handler(BaseHTTPRequestHandler):
    store = None

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer()

    def answer(self):
        target = urlsplit(self.path)
        params = dict(parse_qsl(target.query))
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            params.update(parse_qsl(self.rfile.read(length).decode("utf-8")))
        host = target.netloc or self.headers.get("Host", "")
        path = target.path
        with self.store.lock:
            if target.netloc and target.hostname != RELEASE_HOST:
                code, body = 502, {"status": 502, "msg": "proxy: unknown host " + target.netloc}
            elif path == "/api/app/route":
                code, body = 200, self.store.login(params)
            elif path == "/api/sluicegate/check_ticket":
                code, body = 200, self.store.check_ticket(params, host)
            elif path == "/api/setting/index":
                code, body = 200, self.store.setting(params)
            elif path == "/release/generate_ico":
                code, body = 200, self.store.release(params)
            elif path == "/api/app/webview":
                code, body = self.store.records_page(params)
            elif path.startswith("/photos/"):
                code, body = self.photo(os.path.basename(path))
            else:
                code, body = 404, {"status": 404, "msg": "not found"}
            logged = {k: v for k, v in params.items() if k != "password"}
            print("%s %s %s %d" % (self.command, path,
                                   json.dumps(logged, ensure_ascii=False, sort_keys=True), code),
                  flush=True)
        if isinstance(body, dict):
            self.send(code, "application/json; charset=utf-8",
                      json.dumps(body, ensure_ascii=False).encode("utf-8"))
        elif isinstance(body, str):
            self.send(code, "text/html; charset=utf-8", body.encode("utf-8"))
        else:
            self.send(code, "image/png", body)

    def photo(self, name):
        file = os.path.join(HERE, "photos", name)
        if not os.path.isfile(file):
            return 404, {"status": 404, "msg": "not found"}
        with open(file, "rb") as f:
            return 200, f.read()

    def send(self, code, content_type, payload):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    parser.add_argument("--data", default=os.path.join(HERE, "ticket_data.json"))
    args = parser.parse_args()
    sys.stdout.reconfigure(encoding="utf-8")
    Handler.store = Store(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
