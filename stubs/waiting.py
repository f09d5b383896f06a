"""Stand-in for the waiting-line site, nowwaiting.co and store.nowwaiting.co (callers: WaitingApi,
BusinessHours, AutoJoinWatcher, and the scripts of AutoJoinScripts / AutoJoinChain / AutoFill that
act on its pages in the app's browser). Both host names serve the same site. Spots come from
data/spots.json: entryStatus (open_waiting = taking entries), opensAfterSec (optional: entries open
that many seconds after the server starts), hours ["HH:mm", "HH:mm"] in Korean time, optional
break ["HH:mm", "HH:mm"], queued (teams already waiting), minutesPerTeam.
The site sets a session cookie; waitings belong to the session that registered them.
  GET  /                                                 spot list
  GET  /spots/{id}                                       spot page: "지금 줄서기" while open, or the session's 대기번호
  GET  /spots/{id}/waitings/new?redirect_url=            the form ("웨이팅 등록하기", "다음", final modal)
  POST /spots/{id}/waitings/check                        "다음": {"ok"} or {"ok": false, "message"}
  POST /spots/{id}/waitings                              final "확인": registers, 303 to the done page
  GET  /spots/{id}/waitings/{wid}                        done page: 대기번호, 줄서기취소
  POST /spots/{id}/waitings/{wid}/cancel                 cancels, 303 to the spot page
  GET  /web_api/v1/spots/{id}/with_extra_data.json       {"spot": {current_entry_status, current_business_hours, waiting_info}}
  GET  /web_api/v1/spots/{id}/waitings                   the session's waitings at the spot (401 without cookie)
"""
import datetime
import json
import os
import re
import secrets
import threading
import time
import urllib.parse

from web import Response, as_json, esc, page, redirect

COOKIE = "_nowwaiting_session"
KST = datetime.timezone(datetime.timedelta(hours=9))
REQUIRED = [("name", "이름"), ("phone", "휴대폰 번호"), ("birth", "생년월일"), ("job", "희망 업무"), ("shuttle", "셔틀버스 이용")]
JOBS = [("inbound", "입고"), ("outbound", "출고"), ("packing", "포장"), ("return", "반품"),
        ("other", "기타 업무(현장 담당자와 상담 후 배정)")]
lock = threading.Lock()
waitings = []  # {id, spot, number, session, status, fields, created}
paths = {}
started = time.time()

STYLE = """<style>
body{font-family:sans-serif;margin:16px;max-width:520px}
.field{margin:12px 0}.label{display:block;font-weight:bold}.tag{font-size:12px;color:#c00;margin-left:4px}
input[type=text],input[type=tel],select,textarea{width:100%;padding:8px;box-sizing:border-box}
.button,button{display:inline-block;padding:10px 18px;margin:6px 0;font-size:16px}
button:disabled{opacity:.4}
.modal{display:none;position:fixed;inset:0;background:rgba(0,0,0,.4);align-items:center;justify-content:center}
.modal.is-active{display:flex}.modal-card{background:#fff;padding:20px;max-width:420px}
</style>"""


def setup(state, data):
    paths["spots"] = os.path.join(data, "spots.json")


def spots():
    with open(paths["spots"], encoding="utf-8") as f:
        return {s["id"]: s for s in json.load(f)}


def at(day, hhmm):
    h, m = (int(x) for x in hhmm.split(":"))
    return datetime.datetime.combine(day, datetime.time(0, 0), KST) + datetime.timedelta(hours=h, minutes=m)


def text(dt):
    return "%d/%d %02d:%02d" % (dt.month, dt.day, dt.hour, dt.minute)


def entry_status(s):
    if s["entryStatus"] == "open_waiting" and time.time() - started < s.get("opensAfterSec", 0):
        return "close_waiting"
    return s["entryStatus"]


def hours_of(s, now):
    day = now.date()
    start, end = at(day, s["hours"][0]), at(day, s["hours"][1])
    brk = [at(day, t) for t in s["break"]] if s.get("break") else None
    return start, end, brk


def is_open(s):
    now = datetime.datetime.now(KST)
    start, end, brk = hours_of(s, now)
    if entry_status(s) != "open_waiting" or not start <= now < end:
        return False
    return not (brk and brk[0] <= now < brk[1])


def active(spot_id, session=None):
    return [w for w in waitings if w["spot"] == spot_id and w["status"] == "waiting"
            and (session is None or w["session"] == session)]


def spot_json(s):
    now = datetime.datetime.now(KST)
    start, end, brk = hours_of(s, now)
    hours = {"started_at": text(start), "finished_at": text(end)}
    if brk:
        hours.update(breaktime_start_at=text(brk[0]), breaktime_end_at=text(brk[1]))
    with lock:
        count = s.get("queued", 0) + len(active(s["id"]))
    return {"id": s["id"], "name": s["name"], "current_entry_status": entry_status(s),
            "current_business_hours": hours,
            "waiting_info": {"queued_waitings_count": count, "remaining_minutes": count * s.get("minutesPerTeam", 3)}}


def problem(s, session, f):
    """Why this session cannot register with these fields now, or None."""
    if not is_open(s):
        return "지금은 영업중이 아닙니다. 줄서기가 열린 뒤 다시 시도해 주세요."
    if active(s["id"], session):
        return "이미 이 매장에 줄서기 중입니다."
    missing = [label for key, label in REQUIRED if not f.get(key, "").strip()]
    if missing:
        return "필수 항목을 입력해 주세요: " + ", ".join(missing)
    return None


def handle(req):
    session = req.cookies.get(COOKIE)
    new_cookie = None
    if not session:
        session = new_cookie = secrets.token_hex(16)
    resp = route(req, session, bool(new_cookie))
    if new_cookie and resp.headers[0][1].startswith("text/html"):
        resp.headers.append(("Set-Cookie", "%s=%s; Domain=nowwaiting.co; Path=/; Secure; HttpOnly; SameSite=Lax"
                             % (COOKIE, new_cookie)))
    return resp


def route(req, session, fresh):
    p, all_spots = req.path, spots()
    m = re.fullmatch(r"/web_api/v1/spots/(\d+)/(with_extra_data\.json|waitings)", p)
    if m:
        s = all_spots.get(int(m.group(1)))
        if s is None:
            return as_json({"error": "not found"}, 404)
        if m.group(2) == "with_extra_data.json":
            return as_json({"spot": spot_json(s)})
        if fresh:
            return as_json({"error": "로그인이 필요합니다"}, 401)
        with lock:
            mine = active(s["id"], session)
            return as_json([{"id": w["id"], "spot_id": w["spot"], "waiting_number": w["number"],
                             "status": w["status"], "created_at": w["created"]} for w in mine])
    if p == "/":
        items = "".join('<li><a href="/spots/%d">%s</a></li>' % (i, esc(s["name"])) for i, s in all_spots.items())
        return page("나우웨이팅", "<h1>매장 목록</h1><ul>%s</ul>" % items)
    m = re.fullmatch(r"/spots/(\d+)(/waitings(?:/(new|check|\d+)(/cancel)?)?)?/?", p)
    s = all_spots.get(int(m.group(1))) if m else None
    if s is None:
        return page("없는 페이지", "<p>페이지를 찾을 수 없습니다.</p>", 404)
    sub, cancel = m.group(3), m.group(4)
    if m.group(2) is None:
        return spot_page(s, session)
    if sub == "new" and req.method == "GET":
        return form_page(s, req.query.get("redirect_url") or "/spots/%d" % s["id"])
    if sub == "check" and req.method == "POST":
        with lock:
            why = problem(s, session, req.form())
        return as_json({"ok": why is None, "message": why or ""})
    if sub is None and req.method == "POST":
        f = req.form()
        with lock:
            why = problem(s, session, f) or (None if f.get("agree") else "안내 사항 확인에 동의해 주세요.")
            if why is None:
                w = {"id": len(waitings) + 1, "spot": s["id"], "session": session, "status": "waiting",
                     "number": s.get("queued", 0) + 1 + sum(1 for x in waitings if x["spot"] == s["id"]),
                     "fields": f, "created": datetime.datetime.now(KST).isoformat(timespec="seconds")}
                waitings.append(w)
        if why:
            return page(s["name"], "<h1>%s</h1><p>%s</p><p><a href=\"/spots/%d\">돌아가기</a></p>"
                        % (esc(s["name"]), esc(why), s["id"]), 422)
        back = urllib.parse.quote(f.get("redirect_url") or "/spots/%d" % s["id"], safe="/")
        return redirect("/spots/%d/waitings/%d?redirect_url=%s" % (s["id"], w["id"], back))
    if sub and sub.isdigit():
        with lock:
            w = next((x for x in waitings if x["id"] == int(sub) and x["spot"] == s["id"]
                      and x["session"] == session), None)
            if w and cancel and req.method == "POST":
                w["status"] = "canceled"
                return redirect("/spots/%d" % s["id"])
        if w and not cancel and req.method == "GET":
            return done_page(s, w, req.query.get("redirect_url") or "/spots/%d" % s["id"])
    return page("없는 페이지", "<p>페이지를 찾을 수 없습니다.</p>", 404)


def waiting_block(s, w):
    f, names = w["fields"], dict(JOBS + [("yes", "네"), ("no", "아니오")])
    rows = "".join("<li>%s: %s</li>" % (label, esc(names.get(f.get(key, ""), f.get(key, ""))))
                   for key, label in REQUIRED + [("car", "차량 번호"), ("memo", "요청사항")])
    return ('<section><h2>줄서기 완료</h2><p>대기번호 <strong>%d</strong>번</p><ul>%s</ul>'
            '<form method="post" action="/spots/%d/waitings/%d/cancel"><button type="submit">줄서기취소</button></form>'
            '</section>' % (w["number"], rows, s["id"], w["id"]))


def spot_page(s, session):
    info = spot_json(s)
    wi, bh = info["waiting_info"], info["current_business_hours"]
    head = ("%s<h1>%s</h1><p>영업시간 %s ~ %s</p><p>현재 대기 %d팀 · 예상 %d분</p>"
            % (STYLE, esc(s["name"]), esc(bh["started_at"]), esc(bh["finished_at"]),
               wi["queued_waitings_count"], wi["remaining_minutes"]))
    with lock:
        mine = active(s["id"], session)
    if mine:
        body = waiting_block(s, mine[0])
    elif is_open(s):
        form = "/spots/%d/waitings/new?redirect_url=/spots/%d" % (s["id"], s["id"])
        body = ('<button type="button" onclick="document.getElementById(\'notice\').classList.add(\'is-active\')">'
                '지금 줄서기</button>\n<div class="modal" id="notice"><div class="modal-card">'
                '<p>입력한 정보로 출근 배정이 진행됩니다. 정확히 입력해 주세요.</p>'
                '<a class="button" href="%s">웨이팅 등록하기</a></div></div>' % esc(form))
    else:
        body = "<p>지금은 줄서기를 받지 않습니다. 열리면 이 화면에 버튼이 나타납니다.</p>"
    return page(s["name"], head + body)


def form_page(s, back):
    def field(label, control, tag="필수"):
        return ('<div class="field"><label class="label">%s <span class="tag">%s</span></label>'
                '<div class="control">%s</div></div>\n' % (label, tag, control))
    jobs = '<option value="">업무를 선택해 주세요</option>' + "".join(
        '<option value="%s">%s</option>' % j for j in JOBS)
    fields = (field("이름", '<input type="text" name="name" autocomplete="name">')
              + field("휴대폰 번호", '<input type="tel" name="phone" placeholder="010-0000-0000">')
              + field("생년월일", '<input type="text" name="birth" inputmode="numeric" placeholder="예: 900101">')
              + field("차량 번호", '<input type="text" name="car">', "선택 · 자차로 출근할 때만 적어 주세요")
              + field("희망 업무", '<select name="job">%s</select>' % jobs)
              + field("셔틀버스 이용", '<label><input type="radio" name="shuttle" value="yes"> 네</label> '
                      '<label><input type="radio" name="shuttle" value="no"> 아니오</label>')
              + field("요청사항", '<textarea name="memo" rows="2"></textarea>', "선택"))
    body = """%s<h1>%s</h1>
<h2>웨이팅 등록하기</h2>
<form id="wf" method="post" action="/spots/%d/waitings">
<input type="hidden" name="redirect_url" value="%s">
%s<button type="button" id="next" class="button" disabled>다음</button>
<div class="modal" id="final"><div class="modal-card">
<p><strong>꼭 확인하고 응답해 주세요</strong></p>
<p>배정 결과는 문자로 안내됩니다. 무단 불참 시 다음 줄서기가 제한될 수 있습니다.</p>
<p><label><input type="checkbox" name="agree" value="yes" id="agree"> 위 내용을 확인했습니다</label></p>
<button type="submit" id="confirm">확인</button>
</div></div>
</form>
<div class="modal" id="msg"><div class="modal-card"><p id="msgText"></p>
<button type="button" onclick="document.getElementById('msg').classList.remove('is-active')">확인</button></div></div>
<script>
var wf = document.getElementById('wf'), next = document.getElementById('next');
// Like a framework-bound form: each field's value is what its own input/change events delivered.
var st = {};
function ready() {
  var need = ['name', 'phone', 'birth', 'job'];
  for (var i = 0; i < need.length; i++) if (!(st[need[i]] || '').trim()) return false;
  return !!st.shuttle;
}
function update(e) {
  var t = e && e.target;
  if (t && t.name && t.name !== 'agree' && (t.type !== 'radio' || t.checked)) st[t.name] = t.value;
  next.disabled = !ready();
}
function sync() {
  ['name', 'phone', 'birth', 'car', 'job', 'memo'].forEach(function (n) { wf.elements[n].value = st[n] || ''; });
  wf.querySelectorAll('input[name="shuttle"]').forEach(function (r) { r.checked = r.value === st.shuttle; });
}
wf.addEventListener('input', update);
wf.addEventListener('change', update);
wf.addEventListener('submit', function (e) {
  if (!document.getElementById('agree').checked) e.preventDefault(); else sync();
});
next.addEventListener('click', function () {
  sync();
  fetch('/spots/%d/waitings/check', {method: 'POST', body: new URLSearchParams(new FormData(wf)),
    headers: {'Content-Type': 'application/x-www-form-urlencoded'}, credentials: 'same-origin'})
    .then(function (r) { return r.json(); })
    .then(function (a) {
      if (a.ok) { document.getElementById('final').classList.add('is-active'); return; }
      document.getElementById('msgText').textContent = a.message;
      document.getElementById('msg').classList.add('is-active');
    });
});
update();
</script>""" % (STYLE, esc(s["name"]), s["id"], esc(back), fields, s["id"])
    return page(s["name"] + " 웨이팅 등록", body)


def done_page(s, w, back):
    if w["status"] != "waiting":
        body = "<p>취소된 줄서기입니다.</p>"
    else:
        body = waiting_block(s, w)
    return page(s["name"], '%s<h1>%s</h1>%s<p><a href="%s">매장으로</a></p>' % (STYLE, esc(s["name"]), body, esc(back)))
