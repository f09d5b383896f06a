"""Stand-in for the VWorld address API, api.vworld.kr (caller: GeocodingClient).
Answers are computed from data/addresses.json (Seoul roads, parcels and places with coordinates):
  /req/search   type=address&category=road|parcel or type=place, query, key, size
                -> items whose road / parcel address or place name holds the query (spaces ignored)
  /req/address  request=getAddress, point=lng,lat, type=BOTH|ROAD|PARCEL, key
                -> the nearest entry within MAX_METERS
A blank or missing key is an error answer; nothing found is status NOT_FOUND.
"""
import json
import math
import os

from web import Response, as_json

MAX_METERS = 300
entries = []


def setup(state, data):
    with open(os.path.join(data, "addresses.json"), encoding="utf-8") as f:
        entries.extend(json.load(f))


def squash(s):
    return "".join(s.split())


def error(service, code, text):
    return as_json({"response": {"service": service, "status": "ERROR",
                                 "error": {"level": "1", "code": code, "text": text}}})


def handle(req):
    q = req.query
    service = {"name": q.get("service", ""), "version": q.get("version", "2.0"), "operation": q.get("request", "")}
    if req.path not in ("/req/search", "/req/address"):
        return Response(404, "not found\n")
    if not q.get("key", "").strip():
        return error(service, "PARAM_REQUIRED", "필수 파라미터인 <key>가 없어서 요청을 처리할 수 없습니다.")
    if req.path == "/req/search":
        return search(q, service)
    return reverse(q, service)


def search(q, service):
    kind, category, query = q.get("type", "").lower(), q.get("category", "").lower(), squash(q.get("query", ""))
    if not query:
        return error(service, "PARAM_REQUIRED", "필수 파라미터인 <query>가 없어서 요청을 처리할 수 없습니다.")
    if kind == "address" and category in ("road", "parcel"):
        def item(e):
            return {"id": e["zipcode"], "address": {"zipcode": e["zipcode"], "category": category,
                                                    "road": e["road"], "parcel": e["parcel"], "bldnm": e["bldnm"]},
                    "point": {"x": str(e["lng"]), "y": str(e["lat"])}}
        found = [item(e) for e in entries if query in squash(e[category])]
    elif kind == "place":
        found = [{"id": e["zipcode"], "title": e["place"], "category": "장소",
                  "address": {"road": e["road"], "parcel": e["parcel"]},
                  "point": {"x": str(e["lng"]), "y": str(e["lat"])}}
                 for e in entries if e["place"] and query in squash(e["place"])]
    else:
        return error(service, "INVALID_TYPE", "type 또는 category 값이 올바르지 않습니다.")
    try:
        size = max(1, min(1000, int(q.get("size", "10"))))
    except ValueError:
        size = 10
    if not found:
        return as_json({"response": {"service": service, "status": "NOT_FOUND",
                                     "record": {"total": "0", "current": "0"}}})
    items = found[:size]
    return as_json({"response": {
        "service": service, "status": "OK",
        "record": {"total": str(len(found)), "current": str(len(items))},
        "page": {"total": str(math.ceil(len(found) / size)), "current": "1", "size": str(size)},
        "result": {"crs": "EPSG:4326", "type": kind, "items": items}}})


def meters(lat1, lng1, lat2, lng2):
    r = 6371000.0
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2)
    return 2 * r * math.asin(math.sqrt(a))


def reverse(q, service):
    if q.get("request", "").lower() != "getaddress":
        return error(service, "INVALID_REQUEST", "request 값이 올바르지 않습니다.")
    try:
        lng, lat = (float(v) for v in q.get("point", "").split(","))
    except ValueError:
        return error(service, "INVALID_RANGE", "point 값이 올바르지 않습니다.")
    kind = q.get("type", "BOTH").upper()
    best = min(entries, key=lambda e: meters(lat, lng, e["lat"], e["lng"]), default=None)
    if best is None or meters(lat, lng, best["lat"], best["lng"]) > MAX_METERS:
        return as_json({"response": {"service": service, "status": "NOT_FOUND"}})
    result = []
    if kind in ("BOTH", "PARCEL"):
        result.append({"zipcode": best["zipcode"], "type": "parcel", "text": best["parcel"]})
    if kind in ("BOTH", "ROAD"):
        result.append({"zipcode": best["zipcode"], "type": "road", "text": best["road"]})
    return as_json({"response": {"service": service, "status": "OK",
                                 "input": {"point": {"x": str(lng), "y": str(lat)}, "crs": "EPSG:4326", "type": kind},
                                 "result": result}})
