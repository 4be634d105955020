#!/usr/bin/env python3
# Stand-in for the IPTV provider's server: a small working replacement used by runs and tests through the JVM's http proxy settings.
#
# Usage: python3 stubs/server.py [PORT]   (default 8088; 0 = pick a free port)
# Prints one line "listening on PORT" when ready. All content comes from server-data.json beside this file;
# devices, favourites and stats live in memory and are only created by the tests' own calls.
import json
import math
import os
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "server-data.json")
with open(DATA_FILE, encoding="utf-8") as f:
    DATA = json.load(f)
NODES = DATA["nodes"]
INTERNAL_KEYS = ("parentId", "genres", "epg")

LOCK = threading.Lock()
DEVICES = {}      # DeviceId -> {"customerId", "active", "expired", "error", "listType"}
FAVOURITES = {}   # DeviceId -> set of channel ids
STATS = {}        # DeviceId -> list of stat bodies
NEXT_CUSTOMER_ID = [1001]


# ---------- small helpers ----------

def to_int(value, default=0):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return default


def to_bool(value, default=False):
    if value is None:
        return default
    if isinstance(value, bool):
        return value
    return str(value).strip().lower() in ("1", "true", "yes", "on")


def is_channel(node):
    return "genres" in node


def find_node(node_id):
    for node in NODES:
        if node["id"] == str(to_int(node_id, -1)):
            return node
    return None


def children(parent_id):
    """Nodes below parent_id: plain children by parentId, plus channels listing it in their genres."""
    pid = to_int(parent_id)
    kids = [n for n in NODES if not is_channel(n) and n.get("parentId", 0) == pid]
    return kids + [n for n in NODES if is_channel(n) and pid in n["genres"]]


def is_vod_home(node):
    try:
        return json.loads(node.get("metaData") or "{}").get("Flag") == "vodhome"
    except ValueError:
        return False


def genres():
    """Every non-channel top-level node, plus the sub-genres of plain MenuItem genres."""
    result = []
    for node in children(0):
        result.append(node)
        if node.get("flag") == "MenuItem" and not is_vod_home(node):
            result += [n for n in children(node["id"]) if not is_channel(n)]
    return result


def item(node, device_id="", category=None):
    """The node as the app sees it: internal keys dropped, categoryId and (channels) isFavourite added."""
    out = {k: v for k, v in node.items() if k not in INTERNAL_KEYS}
    out["categoryId"] = node.get("parentId", 0) if category is None else category
    if is_channel(node):
        with LOCK:
            out["isFavourite"] = to_int(node["id"]) in FAVOURITES.get(device_id, set())
    return out


def child_items(parent_id, device_id):
    return [item(n, device_id, to_int(parent_id) if is_channel(n) else None) for n in children(parent_id)]


def json_object(params):
    value = params.get("JsonObject") or "{}"
    if isinstance(value, dict):
        return value
    try:
        value = json.loads(value)
    except ValueError:
        return {}
    return value if isinstance(value, dict) else {}


def order(items, query):
    order_by = str(query.get("OrderBy") or "").strip().lower()
    if not order_by:
        return items

    def key(it):
        value = next((v for k, v in it.items() if k.lower() == order_by), "")
        if isinstance(value, (int, float)) and not isinstance(value, bool):
            return (0, value, "")
        return (1, 0, str(value).casefold())
    descending = str(query.get("OrderDir") or "asc").strip().lower() == "desc"
    return sorted(items, key=key, reverse=descending)


def page_of(items, limit, page):
    limit = limit if limit > 0 else 20
    page = max(1, page)
    total = max(1, math.ceil(len(items) / limit))
    return {"metaData": {"totalPages": total, "currentPage": page, "showLorlerixLogo": False},
            "data": items[(page - 1) * limit: page * limit]}


# ---------- admin endpoints (tests only) ----------

def test_register(h, p):
    device = str(p.get("DeviceId") or "")
    if not device:
        return 400, {"error": "DeviceId required"}
    with LOCK:
        old = DEVICES.get(device)
        if old:
            customer_id = old["customerId"]
        else:
            customer_id = NEXT_CUSTOMER_ID[0]
            NEXT_CUSTOMER_ID[0] += 1
        DEVICES[device] = {"customerId": customer_id, "active": to_bool(p.get("active"), True),
                           "expired": to_bool(p.get("expired")), "error": to_bool(p.get("error")),
                           "listType": to_int(p.get("listType"), 0)}
    return {"customerId": customer_id}


def test_stats(h, p):
    with LOCK:
        return list(STATS.get(str(p.get("DeviceId") or ""), []))


def test_special_menu(h, p):
    """Sets the menu that the IP service answers with (any JSON value); answers the previous one."""
    with LOCK:
        previous, DATA["specialMenu"] = DATA["specialMenu"], p.get("menu")
    return previous


def test_favourites(h, p):
    with LOCK:
        return sorted(FAVOURITES.get(str(p.get("DeviceId") or ""), set()))


# ---------- app endpoints ----------

def refresh(h, p):
    return str(DATA["refresh"])


def ip_new(h, p):
    return {"ip": h.client_address[0], "menu": DATA["specialMenu"]}


def update(h, p):
    return DATA["update"]


def authorization(h, p):
    device = str(p.get("DeviceId") or "")
    with LOCK:
        reg = dict(DEVICES[device]) if device in DEVICES else None
    if reg is None:
        return {"data": "null", "errorMessage": "Device is not registered.", "isExpired": False,
                "isActive": False, "isError": False, "apiKey": ""}
    if reg["error"]:
        message = "Server error."
    elif reg["expired"]:
        message = "Subscription expired."
    elif not reg["active"]:
        message = "Device is inactive."
    else:
        message = ""
    expiry = datetime.now() + (timedelta(days=-1) if reg["expired"] else timedelta(days=30))
    customer = {"customerId": reg["customerId"]}
    customer.update(DATA["customer"])
    customer["listType"] = reg["listType"]
    customer["expiryDate"] = expiry.strftime("%Y-%m-%dT%H:%M")
    crono_channels = []
    for channel in (n for n in NODES if is_channel(n)):
        for genre_id in channel["genres"]:
            entry = item(channel, device, genre_id)
            entry["flag"] = "tvleaf"
            crono_channels.append(entry)
    customer["cronoChannelsList"] = crono_channels
    customer["cronoCategoriesList"] = [item(g, device) for g in genres()]
    return {"data": json.dumps(customer), "errorMessage": message, "isExpired": reg["expired"],
            "isActive": reg["active"], "isError": reg["error"], "apiKey": "key-%d" % reg["customerId"]}


def smartlist_items(p):
    query = json_object(p)
    parent_id = query.get("Id", p.get("Id", 0))
    items = child_items(parent_id, str(p.get("DeviceId") or ""))
    term = str(p.get("SearchTerm") or "").strip().casefold()
    if term:
        items = [it for it in items if term in it["title"].casefold()]
    return order(items, query)


def smartlist_v2(h, p):
    return page_of(smartlist_items(p), to_int(p.get("Limit"), 20), to_int(p.get("Page"), 1))


def smartlist_v4(h, p):
    answer = page_of(smartlist_items(p), to_int(p.get("Limit"), 20), to_int(p.get("Page"), 1))
    device = str(p.get("DeviceId") or "")
    for it in answer["data"]:
        # a row's first page, in the title order that its next pages (v2) are asked for
        kids = [] if "genres" in (find_node(it["id"]) or {}) else child_items(it["id"], device)
        it["children"] = order(kids, {"OrderBy": "Title"})[:10]
    return answer


def search_vod(h, p):
    term = str(p.get("SearchTerm") or "").strip().casefold()
    found, seen, queue = [], set(), [to_int(p.get("Id"))]
    while queue and term:
        parent = queue.pop(0)
        for node in NODES:
            if is_channel(node) or node.get("parentId", 0) != parent or node["id"] in seen:
                continue
            seen.add(node["id"])
            queue.append(to_int(node["id"]))
            if "securePlayUrl" in node and term in node["title"].casefold():
                found.append(item(node, str(p.get("DeviceId") or "")))
    return page_of(found, 20, to_int(p.get("Page"), 1))


def epg(h, p):
    channel = find_node(p.get("Id"))
    if channel is None or not is_channel(channel) or not channel["epg"]:
        return []
    names = channel["epg"]
    limit = min(to_int(p.get("limit", p.get("Limit")), 10), 999)
    now = datetime.now(timezone.utc)
    start = now.replace(minute=now.minute // 30 * 30, second=0, microsecond=0)
    first_slot = int(start.timestamp()) // 1800
    programmes = []
    for i in range(max(0, limit)):
        begin = start + timedelta(minutes=30 * i)
        local = begin.astimezone()
        clock = "%02d:%02d %s" % (local.hour % 12 or 12, local.minute, "AM" if local.hour < 12 else "PM")
        programmes.append({"Id": str(to_int(channel["id"]) * 1000 + i),
                           "Title": "%s %s" % (clock, names[(first_slot + i) % len(names)]),
                           "EndTime": (begin + timedelta(minutes=30)).strftime("%Y-%m-%dT%H:%M:%S")})
    return programmes


def favourite(h, p):
    device = str(p.get("DeviceId") or "")
    channel_id = to_int(p.get("Id"))
    with LOCK:
        favs = FAVOURITES.setdefault(device, set())
        if channel_id in favs:
            favs.discard(channel_id)
        else:
            favs.add(channel_id)
        now_favourite = channel_id in favs
    return {"Id": p.get("Id"), "isFavourite": now_favourite}


def stats(h, p):
    with LOCK:
        STATS.setdefault(str(p.get("DeviceId") or ""), []).append(p)
    return {"ok": True}


ROUTES = {
    "/__test/register": test_register,
    "/__test/stats": test_stats,
    "/__test/favourites": test_favourites,
    "/__test/special-menu": test_special_menu,
    "/iptv/refresh.txt": refresh,
    "/iptv/ip_new.php": ip_new,
    "/iptv/update.json": update,
    "/v5/authorization": authorization,
    "/v2/authorization": authorization,
    "/v2/smartlist": smartlist_v2,
    "/v4/smartlist": smartlist_v4,
    "/v4/search-vod": search_vod,
    "/v2/epg": epg,
    "/v2/favourite": favourite,
    "/v2/stats": stats,
}


# ---------- HTTP plumbing ----------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        if self.close_connection:
            self.send_header("Connection", "close")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, status, value):
        self.send(status, json.dumps(value).encode("utf-8"), "application/json; charset=utf-8")

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():   # trailers
                        pass
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
        length = to_int(self.headers.get("Content-Length"), 0)
        return self.rfile.read(length) if length > 0 else b""

    def read_params(self):
        text = self.read_body().decode("utf-8", "replace")
        if not text.strip():
            return {}
        content_type = self.headers.get("Content-Type", "").lower()
        if "json" in content_type or ("form" not in content_type and text.lstrip()[:1] in ("{", "[")):
            value = json.loads(text)
            return value if isinstance(value, dict) else {"body": value}
        return {k: v[-1] for k, v in parse_qs(text, keep_blank_values=True).items()}

    def handle_any(self):
        parts = urlsplit(self.path)
        params = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        try:
            params.update(self.read_params())
        except ValueError as e:
            return self.send_json(400, {"error": "bad request body: %s" % e})
        route = ROUTES.get(parts.path.rstrip("/").lower())
        if route is None:
            return self.send_json(404, {"error": "not found"})
        try:
            result = route(self, params)
        except Exception as e:  # keep serving; report the failure to the caller
            return self.send_json(500, {"error": "%s: %s" % (type(e).__name__, e)})
        status, value = result if isinstance(result, tuple) else (200, result)
        if isinstance(value, str):
            self.send(status, value.encode("utf-8"), "text/plain; charset=utf-8")
        else:
            self.send_json(status, value)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any

    def do_CONNECT(self):
        # https (the token request) is refused outright.
        self.close_connection = True
        self.send(403, b"", "text/plain")


def main():
    port = to_int(sys.argv[1], 8088) if len(sys.argv) > 1 else 8088
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
