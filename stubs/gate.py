"""Stand-in for the sign-in gate, gate.service.example/gate (callers: AuthClient, AuthGate,
MainActivity's sign-in link, the admin page of MainScreenDialogs). A plain stand-in: it signs no
one in with a real provider; each provider has one account whose starting status and profile
state come from data/accounts.json. State lives in memory for the server's lifetime.
  GET  /gate/auth/{provider}  -> 302 autogps://auth?token=<new token for that provider's account>
  GET  /gate/me               Authorization: Bearer <token> -> {status, name, profileDone} | 401
  POST /gate/profile          JSON {name, phone, memo} -> stores it, profileDone = true
  GET  /gate/admin?token=     plain page for an admin token: set other accounts' status
  POST /gate/admin            form token, account, status -> 303 back to the page
"""
import json
import os
import secrets
import threading
import urllib.parse

from web import Response, as_json, esc, page, redirect

STATUSES = ["pending", "approved", "admin", "banned", "rejected"]
lock = threading.Lock()
accounts = {}   # provider -> {name, status, profileDone, phone, memo}
tokens = {}     # token -> provider


def setup(state, data):
    with open(os.path.join(data, "accounts.json"), encoding="utf-8") as f:
        for provider, a in json.load(f).items():
            accounts[provider] = {"name": a.get("name", ""), "status": a["status"],
                                  "profileDone": bool(a.get("profileDone")), "phone": "", "memo": ""}


def account_of(token):
    provider = tokens.get(token or "")
    return provider, accounts.get(provider)


def bearer(req):
    h = req.headers.get("Authorization") or ""
    return h[7:].strip() if h.startswith("Bearer ") else ""


def handle(req):
    p = req.path
    if p.startswith("/gate/auth/") and req.method == "GET":
        provider = p[len("/gate/auth/"):]
        if provider not in accounts:
            return Response(404, "unknown provider\n")
        token = secrets.token_urlsafe(24)
        with lock:
            tokens[token] = provider
        return redirect("autogps://auth?token=" + urllib.parse.quote(token), 302)
    if p == "/gate/me" and req.method == "GET":
        with lock:
            _, a = account_of(bearer(req))
            if a is None:
                return as_json({"error": "unauthorized"}, 401)
            return as_json({"status": a["status"], "name": a["name"], "profileDone": a["profileDone"]})
    if p == "/gate/profile" and req.method == "POST":
        try:
            body = json.loads(req.body.decode("utf-8"))
        except ValueError:
            return as_json({"error": "bad json"}, 400)
        if not isinstance(body, dict) or not str(body.get("name", "")).strip():
            return as_json({"error": "name required"}, 400)
        with lock:
            _, a = account_of(bearer(req))
            if a is None:
                return as_json({"error": "unauthorized"}, 401)
            a.update(name=str(body["name"]).strip(), phone=str(body.get("phone", "")),
                     memo=str(body.get("memo", "")), profileDone=True)
        return as_json({"ok": True})
    if p == "/gate/admin":
        return admin(req)
    return Response(404, "not found\n")


def admin(req):
    params = req.form() if req.method == "POST" else req.query
    token = params.get("token", "")
    with lock:
        me, a = account_of(token)
        if a is None or a["status"] != "admin":
            return page("권한 없음", "<p>관리자만 볼 수 있습니다.</p>", 403)
        if req.method == "POST":
            target, status = params.get("account", ""), params.get("status", "")
            if target not in accounts or target == me or status not in STATUSES:
                return page("잘못된 요청", "<p>계정 또는 상태가 올바르지 않습니다.</p>", 400)
            accounts[target]["status"] = status
            return redirect("/gate/admin?token=" + urllib.parse.quote(token))
        rows = []
        for provider, acc in accounts.items():
            if provider == me:
                continue
            opts = "".join('<option value="%s"%s>%s</option>' % (s, " selected" if s == acc["status"] else "", s)
                           for s in STATUSES)
            rows.append(
                '<form method="post" action="/gate/admin"><fieldset><legend>%s</legend>'
                '<p>이름: %s · 전화: %s · 프로필: %s · 상태: <b>%s</b></p>'
                '<input type="hidden" name="token" value="%s"><input type="hidden" name="account" value="%s">'
                '<label>상태 <select name="status">%s</select></label> <button type="submit">저장</button>'
                '</fieldset></form>' % (esc(provider), esc(acc["name"] or "-"), esc(acc["phone"] or "-"),
                                        "완료" if acc["profileDone"] else "미작성", esc(acc["status"]),
                                        esc(token), esc(provider), opts))
    return page("계정 관리", "<h1>계정 관리</h1>\n" + "\n".join(rows))
