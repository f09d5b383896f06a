"""Small shared parts of the stand-ins (stubs/server.py): the response type and page helpers."""
import html
import json


class Response:
    def __init__(self, status=200, body=b"", ctype="text/plain; charset=utf-8", headers=None):
        self.status = status
        self.body = body.encode("utf-8") if isinstance(body, str) else body
        self.headers = [("Content-Type", ctype)] + list(headers or [])
        self.cut_after = None  # send only this many body bytes, then drop the connection


def as_json(obj, status=200, headers=None):
    return Response(status, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8", headers)


def esc(text):
    return html.escape(str(text))


def page(title, body, status=200, headers=None):
    """A plain HTML page."""
    doc = ('<!doctype html>\n<html lang="ko"><head><meta charset="utf-8">'
           '<meta name="viewport" content="width=device-width, initial-scale=1">'
           '<title>%s</title></head>\n<body>\n%s\n</body></html>\n') % (esc(title), body)
    return Response(status, doc, "text/html; charset=utf-8", headers)


def redirect(location, status=303, headers=None):
    return Response(status, "", headers=[("Location", location)] + list(headers or []))
