#!/usr/bin/env python3
"""Stand-in for the app's three outside services, for runs on this machine only (standard library).

  POST /route                 like Valhalla: straight legs through the requested locations
  POST /api/interpreter       like Overpass: the places of sample_places.json that match the query
  POST /api/0.6/notes.json    like OpenStreetMap notes: kept in memory with a new id
  GET  /api/0.6/notes/<id>.json  a kept note

Start: python3 stubs/standin_server.py 8099
"""
import json, math, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PLACES = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "sample_places.json")))
NOTES = {}
MPH = 55.0
MILE_M = 1609.344


def encode(points, precision=6):
    f, out, last = 10 ** precision, [], (0, 0)
    for lat, lon in points:
        cur = (round(lat * f), round(lon * f))
        for v in (cur[0] - last[0], cur[1] - last[1]):
            v = ~(v << 1) if v < 0 else v << 1
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1F)) + 63))
                v >>= 5
            out.append(chr(v + 63))
        last = cur
    return "".join(out)


def meters(a, b):
    r = math.radians
    h = math.sin(r(b[0] - a[0]) / 2) ** 2 + math.cos(r(a[0])) * math.cos(r(b[0])) * math.sin(r(b[1] - a[1]) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(min(1.0, h)))


def route(req):
    locs = [(float(l["lat"]), float(l["lon"])) for l in req["locations"]]
    if len(locs) < 2:
        return 400, {"error_code": 120, "error": "Insufficient number of locations provided"}
    for lat, lon in locs:
        if abs(lat) > 90 or abs(lon) > 180:
            return 400, {"error_code": 171, "error": "No suitable edges near location"}
    legs, total_m = [], 0.0
    for a, b in zip(locs, locs[1:]):
        m = meters(a, b)
        n = max(1, math.ceil(m / 1000))
        pts = [(a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n) for i in range(n + 1)]
        sec = m / MILE_M / MPH * 3600
        total_m += m
        legs.append({"shape": encode(pts), "summary": {"length": m / MILE_M, "time": sec},
                     "maneuvers": [{"type": 1, "instruction": "Drive on.", "begin_shape_index": 0, "end_shape_index": n, "time": sec},
                                   {"type": 4, "instruction": "You have arrived.", "begin_shape_index": n, "end_shape_index": n, "time": 0}]})
    return 200, {"trip": {"units": "miles", "legs": legs,
                          "summary": {"length": total_m / MILE_M, "time": total_m / MILE_M / MPH * 3600}}}


def overpass(query):
    filters = [re.findall(r'\["([^"]+)"="([^"]+)"\]', part) for part in re.findall(r'(?:node|way)((?:\[[^\]]*\])+)\(', query)]
    box = re.search(r'\((-?[\d.]+),(-?[\d.]+),(-?[\d.]+),(-?[\d.]+)\)', query)
    if not filters or not all(filters) or not box:
        return 400, "Error: could not read the query"
    s, w, n, e = map(float, box.groups())
    found = []
    for p in PLACES:
        if s <= p["lat"] <= n and w <= p["lon"] <= e and any(all(p["tags"].get(k) == v for k, v in f) for f in filters):
            el = {"type": p["type"], "id": p["id"], "tags": p["tags"]}
            el.update({"center": {"lat": p["lat"], "lon": p["lon"]}} if p["type"] == "way" else {"lat": p["lat"], "lon": p["lon"]})
            found.append(el)
    return 200, {"elements": found}


def note(form):
    try:
        lat, lon, text = float(form["lat"][0]), float(form["lon"][0]), form["text"][0].strip()
    except (KeyError, ValueError):
        return 400, "The note needs lat, lon and text"
    if not text or abs(lat) > 90 or abs(lon) > 180:
        return 400, "The note needs text and a position on the map"
    nid = len(NOTES) + 1
    NOTES[nid] = {"type": "Feature", "geometry": {"type": "Point", "coordinates": [lon, lat]},
                  "properties": {"id": nid, "status": "open", "comments": [{"text": text}]}}
    return 200, NOTES[nid]


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = (json.dumps(body) if isinstance(body, dict) else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json" if isinstance(body, dict) else "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        try:
            if self.path == "/route":
                self.answer(*route(json.loads(body)))
            elif self.path == "/api/interpreter":
                self.answer(*overpass(parse_qs(body).get("data", [""])[0]))
            elif self.path == "/api/0.6/notes.json":
                self.answer(*note(parse_qs(body)))
            else:
                self.answer(404, "Not found")
        except (ValueError, KeyError, TypeError) as e:
            self.answer(400, "Bad request: %s" % e)

    def do_GET(self):
        m = re.fullmatch(r"/api/0\.6/notes/(\d+)\.json", self.path)
        if m and int(m.group(1)) in NOTES:
            self.answer(200, NOTES[int(m.group(1))])
        else:
            self.answer(404, "Not found")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print("stand-in server on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
