#!/usr/bin/env python3
"""A small replacement of the school web service (LBBService.asmx) and of its chat server, for
local runs and tests of the app. It is not the real service: written from the app's callers, it
keeps its data in memory (seeded from seed.json, changed by the calls) and computes every reply
from that store. Python 3.11 standard library only.

  python3 stubs/service.py [--port 80] [--chat-port 8800] [--seed stubs/seed.json]

HTTP: /LBBService.asmx/<Method> (GET query or POST form), /Images/<name> (uploads and generated
placeholder pictures). Chat: frames of a 4-byte big-endian length then UTF-8 bytes, both ways.
"""
import argparse
import base64
import html
import json
import os
import random
import re
import signal
import socketserver
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

IMAGES = "http://oa.school.example/Images/"
LOCK = threading.RLock()
S = {}       # the store: table name -> list of rows (dicts)
FILES = {}   # name under /Images/ -> (bytes, content type)
CONNS = {}   # uid -> chat connection
NEXT = [0]
M = {}       # method name -> function(params) -> reply text (None for an empty body)

LOGIN = "uid uname classid comid imageurl sex classname comName".split()
NEWS = "id stitle scontent sendname addtime".split()
PLAN = "id title content teaname teaid lasttime".split()
TOPIC = "ID Title Content Author AuthorID AddTime ClassID".split()
COMMENT = "id adduid adduname content lasttime".split()
DIARY = "ID Title Content LastTime BabyID Nid Flag n_Type uname imageurl".split()
BBSCOMMENT = "id content commentuid commentuname commentutype commenttime".split()
REPLY = "id commentid commentuname content".split()
PHOTO = "id title addman addtime".split()
CHATS = ("text", "image", "record", "addNotice", "agreeAdd")


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def new_id():
    NEXT[0] += 1
    return str(NEXT[0])


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def value(v, tag="string"):
    return '<?xml version="1.0" encoding="utf-8"?>\r\n<%s xmlns="http://tempuri.org/">%s</%s>' % (tag, v, tag)


def dumps(o):
    return json.dumps(o, ensure_ascii=False, separators=(",", ":"))


def table(rows, empty_without_bracket=False):
    """A list reply; screens that page (and show "没有更多了") need an empty page without '['."""
    if not rows and empty_without_bracket:
        return value("{}")
    return value(dumps({"Table": rows}))


def pick(row, keys):
    return {k: row.get(k, "") for k in keys}


def paged(rows, p, num="num", page="page"):
    try:
        n, pg = int(p.get(num) or 0), max(int(p.get(page) or 1), 1)
    except ValueError:
        n, pg = 0, 1
    return rows[(pg - 1) * n:pg * n] if n > 0 else rows


def newest(rows, when, ident):
    return sorted(rows, key=lambda r: (r.get(when, ""), int(r[ident]) if r[ident].isdigit() else 0), reverse=True)


def user(key):
    for u in S["users"]:
        if key and key in (u["uid"], u["loginid"], u["mobile"]):
            return u
    return None


def friends(uid):
    return [b if a == uid else a for a, b in S["relations"] if uid in (a, b)]


def friend_row(u):
    return pick(u, ("uid", "uname", "imageurl", "sex"))


def method(f):
    M[f.__name__] = f
    return f


# ---- users and friends ----

@method
def CheckLogin(p):
    u = user(p.get("loginid"))
    if not u or u["password"] != p.get("password"):
        return value("0")
    return table([pick(u, LOGIN)])


@method
def InsertUser(p):
    mobile = p.get("mobile", "")
    if not mobile or user(mobile):
        return value("2", "int")
    S["users"].append({"uid": new_id(), "loginid": mobile, "mobile": mobile, "password": p.get("password", ""),
        "uname": p.get("uname", ""), "sex": p.get("sex", ""), "email": p.get("email", ""), "utype": "parent",
        "imageurl": p.get("imageurl") or IMAGES + "no.gif", "classid": "", "classname": "", "comid": "", "comName": ""})
    return value("1", "int")


@method
def sendMobile(p):
    code = "%04d" % random.randrange(10000)
    S.setdefault("codes", {})[p.get("mobile", "")] = code
    return value(code)


@method
def UpdateUserByMobile(p):
    u = user(p.get("loginid")) or user(p.get("mobile"))
    if u and p.get("mobile") == u["mobile"] and p.get("newpassword"):
        u["password"] = p["newpassword"]
        return value("1", "int")
    return value("0", "int")


@method
def UpdateUserPassword(p):
    u = user(p.get("loginid"))
    if u and u["password"] == p.get("oldpassword") and p.get("newpassword"):
        u["password"] = p["newpassword"]
        return value("1", "int")
    return value("0", "int")


@method
def InsertOpinion(p):
    S["opinions"].append({"id": new_id(), "uid": p.get("uid", ""), "uname": p.get("uname", ""),
        "content": p.get("content", ""), "addtime": now()})
    return value("1", "int")


@method
def GetUser(p):
    uid = p.get("uid", "")
    mine = friends(uid)
    return table(paged([friend_row(u) for u in S["users"] if u["uid"] != uid and u["uid"] not in mine], p))


@method
def AddUserrelation(p):
    uid, rid = p.get("uid", ""), p.get("rid", "")
    if not user(uid) or not user(rid) or uid == rid:
        return value("0", "int")
    if rid not in friends(uid):
        S["relations"].append([uid, rid])
    return value("1", "int")


@method
def GetUserrelation(p):
    return table([friend_row(user(r)) for r in friends(p.get("uid", "")) if user(r)])


@method
def DeleteUserrelation(p):
    pair = {p.get("uid"), p.get("rid")}
    S["relations"] = [r for r in S["relations"] if set(r) != pair]
    return value("1", "int")


@method
def GetTeacherByT(p):
    key = p.get("uid") or p.get("tid") or ""
    me = user(key)
    cid = p.get("classid") or (me["classid"] if me else "")
    comid = me["comid"] if me else ""
    return table([{"uid": u["uid"], "truename": u["uname"], "sex": u["sex"], "imageurl": u["imageurl"], "group": 1,
        "sid": key} for u in S["users"] if u["utype"] == "teacher"
        and ((comid and u["comid"] == comid) or (cid and u["classid"] == cid))])


@method
def GetClassBabyByTeacher(p):
    me = user(p.get("uid") or p.get("tid"))
    cid = p.get("classid") or (me["classid"] if me else "")
    return table([dict(pick(b, ("uid", "babyname", "sex", "imageurl")), group=2)
        for b in S["babies"] if b["classid"] == cid])


# ---- class news, plans, forum ----

@method
def GetNoticeByUid(p):
    rows = S["news"]
    if p.get("classid"):
        rows = [n for n in rows if n.get("classid") == p["classid"]]
    if p.get("uid"):
        u = user(p["uid"])
        rows = [n for n in rows if n.get("sid") == p["uid"] or p["uid"] in n.get("rids", [])
            or (u and u["classid"] and n.get("classid") == u["classid"])]
    return table([pick(n, NEWS) for n in paged(newest(rows, "addtime", "id"), p)], True)


@method
def GetJiaoxueByClassid(p):
    rows = [r for r in S["plans"] if r["classid"] == p.get("classid")]
    return table([pick(r, PLAN) for r in paged(newest(rows, "lasttime", "id"), p)], True)


@method
def GetClassBBSByClassid(p):
    cid = p.get("classid") or p.get("ClassID") or p.get("classID")
    rows = [t for t in S["topics"] if not cid or t["ClassID"] == cid]
    return table([pick(t, TOPIC) for t in paged(newest(rows, "AddTime", "ID"), p)])


@method
def GetBBSReplyByParentID(p):
    rows = [r for r in S["replies"] if r["parentid"] == p.get("parentid")]
    return table([pick(r, COMMENT) for r in paged(newest(rows, "lasttime", "id"), p)])


@method
def AnswerBBS(p):
    if not any(t["ID"] == p.get("ID") for t in S["topics"]):
        raise KeyError("no topic " + p.get("ID", ""))
    S["replies"].append({"id": new_id(), "parentid": p["ID"], "adduid": p.get("AuthorID", ""),
        "adduname": p.get("Author", ""), "content": p.get("Content", ""), "lasttime": now(),
        "addutype": p.get("Addutype", ""), "comid": p.get("ComID", ""), "classid": p.get("ClassID", "")})
    return value("1", "int")


@method
def deleteBBSbyId(p):
    i = p.get("id")
    S["replies"] = [r for r in S["replies"] if i not in (r["id"], r["parentid"])]
    S["topics"] = [t for t in S["topics"] if t["ID"] != i]
    return value("1", "int")


# ---- diaries and comments (comments of diaries, news and photos share one table) ----

def top_comments(infoid):
    rows = [c for c in S["comments"] if c["infoid"] == infoid and not c.get("commentid")]
    return [pick(c, BBSCOMMENT) for c in newest(rows, "commenttime", "id")]


@method
def GetTeacherAllContent(p):
    me = user(p.get("tid"))
    cid = p.get("classid") or (me["classid"] if me else "")
    rows = paged(newest([d for d in S["diaries"] if not cid or d["classid"] == cid], "LastTime", "ID"), p)
    if not rows:
        return value("{}")
    out = [dict(pick(d, DIARY), pinglun=paged(top_comments(d["ID"]), p, "pnum", "ppage")) for d in rows]
    return value(dumps({"Teacher": out}))


def add_comment(p, **extra):
    row = {"id": new_id(), "infoid": p.get("infoid", ""), "infotype": p.get("infotype", ""),
        "content": p.get("content", ""), "commentuid": p.get("commentuid", ""),
        "commentuname": p.get("commentuname", ""), "commentutype": p.get("commentutype", ""),
        "commenttime": p.get("commenttime") or now(), "comid": p.get("comid", ""), "babyid": p.get("babyid", "")}
    row.update(extra)
    S["comments"].append(row)


def delete_comment(p):
    i = p.get("id")
    S["comments"] = [c for c in S["comments"] if i not in (c["id"], c.get("commentid"))]
    return value("1", "int")


@method
def GetBabyCommentInfoByInfoid(p):
    return table(paged(top_comments(p.get("infoid")), p))


@method
def SaveBabyCommentInfo(p):
    add_comment(p)
    return value("1", "int")


@method
def GetHuitieByid(p):
    rows = [c for c in S["comments"] if c.get("commentid") == p.get("commentid")
        and (not p.get("infoid") or c["infoid"] == p["infoid"])]
    return table([pick(c, REPLY) for c in reversed(newest(rows, "commenttime", "id"))])


@method
def SaveHuitiestr(p):
    add_comment(p, commentid=p.get("Commentid", ""), commenttime=now())
    return value("1", "int")


@method
def DeleteBabyCommentInfoByInfoid(p):
    return delete_comment(p)


@method
def GetCommentInfoByInfoid(p):
    return table(paged(top_comments(p.get("infoid")), p))


@method
def SaveCommentInfo(p):
    add_comment(p)
    return None  # both callers take only an empty body as success


@method
def DeleteCommentInfo(p):
    return delete_comment(p)


# ---- albums, pictures, uploads ----

@method
def GetPhotoAlbumByClassID(p):
    rows = [a for a in S["albums"] if a["classid"] == p.get("classid")]
    return table([pick(a, PHOTO) for a in paged(newest(rows, "addtime", "id"), p)], True)


@method
def InsertPhotoAlbum(p):
    S["albums"].append({"id": new_id(), "title": p.get("title", ""), "addman": p.get("addman", ""),
        "addtime": now(), "classid": p.get("classid", ""), "comid": p.get("comid", "")})
    return value("1", "int")


@method
def DelPhotoAlbum(p):
    S["albums"] = [a for a in S["albums"] if a["id"] != p.get("id")]
    S["pictures"] = [x for x in S["pictures"] if x["photoid"] != p.get("id")]
    return value("1", "int")


@method
def GetClassPhotoByPhotoid(p):
    rows = [x for x in S["pictures"] if x["photoid"] == p.get("photoid")]
    # no '[' for an empty page: ClassPhotoListActivity stops offering more only then
    return table([pick(x, ("photourl", "nid")) for x in paged(newest(rows, "addtime", "nid"), p)], True)


def content_type(name, data):
    for magic, kind in ((b"\x89PNG", "image/png"), (b"\xff\xd8", "image/jpeg"), (b"GIF8", "image/gif")):
        if data.startswith(magic):
            return kind
    ext = name.rsplit(".", 1)[-1].lower()
    return {"mp3": "audio/mpeg", "aac": "audio/aac", "amr": "audio/amr"}.get(ext, "application/octet-stream")


def store_upload(p):
    data = base64.b64decode(p.get("byteFileStream", "").replace(" ", "+"))
    name = re.sub(r"[^A-Za-z0-9._-]", "", os.path.basename(p.get("ImagefileName", ""))) or new_id() + ".png"
    if name in FILES:
        name = new_id() + "_" + name
    FILES[name] = (data, content_type(name, data))
    return IMAGES + name


@method
def UploadImage(p):
    return value(dumps([{"imageurl": store_upload(p)}]))


@method
def FileUploadImage(p):
    if not any(a["id"] == p.get("photoid") for a in S["albums"]):
        raise KeyError("no album " + p.get("photoid", ""))
    url = store_upload(p)
    S["pictures"].append({"nid": new_id(), "photoid": p["photoid"], "photourl": url, "addtime": now()})
    return value(dumps([{"imageurl": url}]))


@method
def SaveUserImage(p):
    u = user(p.get("uid"))
    if not u:
        return value("0", "int")
    u["imageurl"] = p.get("image", "")
    return value("1", "int")


@method
def GetImageByID(p):
    f = FILES.get(p.get("id", "").rsplit("/", 1)[-1])
    return value(base64.b64encode(f[0]).decode("ascii") if f else "")


@method
def GetVersion(p):
    return '<string xmlns="http://tempuri.org/">%s</string>' % S.get("version", "1.0")


# ---- offline chat messages, roll call ----

def take_slms(rid, friend_requests):
    mine = [m for m in S["slms"] if m["rid"] == rid and (m["type"] == "addNotice") == friend_requests]
    S["slms"] = [m for m in S["slms"] if m not in mine]
    return table([pick(m, ("sendid", "sendname", "scontent", "type")) for m in mine])


@method
def GetSlms(p):
    return take_slms(p.get("rid", ""), False)


@method
def GetSlmsByRid(p):
    return take_slms(p.get("uid", ""), True)


@method
def InsertBabyKaoQin(p):
    S["kaoqin"].append(dict(pick(p, ("bid", "bname", "comid", "sign", "daytime")), id=new_id()))
    return value("1", "int")


@method
def InsertBabyLeave(p):
    S["leaves"].append(dict(pick(p, ("bid", "bname", "comid", "content")), id=new_id(), addtime=now()))
    return value("1", "int")


# ---- HTTP ----

class Web(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.call(b"")

    def do_POST(self):
        if "chunked" in self.headers.get("Transfer-Encoding", ""):
            body = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                body += self.rfile.read(n)
                self.rfile.readline()
                if n == 0:
                    break
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.call(body)

    def call(self, body):
        url = urlsplit(self.path)
        if url.path.startswith("/Images/"):
            f = FILES.get(unquote(url.path[len("/Images/"):]))
            return self.reply(200, *f) if f else self.reply(404, b"no such picture", "text/plain")
        m = re.fullmatch(r"/LBBService\.asmx/(\w+)", url.path)
        f = M.get(m.group(1)) if m else None
        if not f:
            return self.reply(404, b"no such method", "text/plain")
        p = {}
        for text in (url.query, body.decode("utf-8", "replace")):
            for k, v in parse_qs(text, keep_blank_values=True).items():
                p.setdefault(k, v[0])
        try:
            with LOCK:
                out = f(p)
        except Exception as e:
            return self.reply(500, ("%s: %s" % (type(e).__name__, e)).encode("utf-8"), "text/plain; charset=utf-8")
        self.reply(200, (out or "").encode("utf-8"), "text/xml; charset=utf-8")


# ---- chat socket ----

MESSAGE = re.compile(r"sid:(.*?)sn:(.*?)rid:(.*?)rn:(.*?)c:(.*)token:(.*?)type:(.*)", re.S)


class Chat(socketserver.BaseRequestHandler):
    def setup(self):
        self.wlock = threading.Lock()
        self.uid = None

    def send(self, text):
        data = text.encode("utf-8")
        with self.wlock:
            self.request.sendall(struct.pack(">I", len(data)) + data)

    def read(self, n):
        data = b""
        while len(data) < n:
            part = self.request.recv(n - len(data))
            if not part:
                return None
            data += part
        return data

    def handle(self):
        try:
            while True:
                head = self.read(4)
                body = head and self.read(struct.unpack(">I", head)[0])
                if body is None:
                    break
                self.send(self.message(body.decode("utf-8", "replace")))
        except OSError:
            pass
        finally:
            with LOCK:
                if self.uid and CONNS.get(self.uid) is self:
                    del CONNS[self.uid]

    def message(self, text):
        m = MESSAGE.fullmatch(text)
        if not m:
            return "send: error"
        sid, sn, rid, rn, c, token, kind = m.groups()
        with LOCK:
            self.uid = sid
            CONNS[sid] = self
            target = CONNS.get(rid) if kind in CHATS else None
            if kind in ("class", "notice"):
                title, _, content = c.partition("|")
                u = user(sid)
                S["news"].append({"id": new_id(), "stitle": title, "sendname": sn, "addtime": now(), "sid": sid,
                    "scontent": b64("<p>%s</p>" % html.escape(content).replace("\n", "<br/>")),
                    "classid": rid if kind == "class" else (u["classid"] if u else ""),
                    "rids": [] if kind == "class" else rid.split(",")})
        if kind in CHATS:
            try:
                if not target:
                    raise OSError("not connected")
                target.send("sid:%ssn:%ssc:%sst:%stype:%s" % (sid, sn, c, now(), kind))
            except OSError:
                with LOCK:
                    S["slms"].append({"rid": rid, "sendid": sid, "sendname": sn, "scontent": c, "type": kind})
        return "send: ok"


# ---- start ----

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
        + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def load(path):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    S.update(json.loads(text))
    for t in ("users", "relations", "babies", "news", "plans", "topics", "replies", "diaries", "comments",
            "albums", "pictures", "opinions", "kaoqin", "leaves", "slms"):
        S.setdefault(t, [])
    NEXT[0] = max([int(v) for v in re.findall(r'"(?:id|ID|uid|nid)": ?"(\d+)"', text)] + [0])
    # placeholder pictures (solid colours) for every picture the seed names, photos included
    shown = text + " ".join(base64.b64decode(d["Content"]).decode("utf-8", "replace")
        for d in S["diaries"] if d.get("n_Type") == "BabyPhoto")
    for name in set(re.findall(r"/Images/([\w.-]+)", shown)) | {"no.gif"}:
        h = zlib.crc32(name.encode())
        FILES[name] = (png(160, 160, (120 + h % 120, 120 + (h >> 8) % 120, 120 + (h >> 16) % 120)), "image/png")


class WebServer(ThreadingHTTPServer):
    block_on_close = False  # do not wait for open connections at exit


class ChatServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = daemon_threads = True
    block_on_close = False


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="local replacement of the school web service and chat server")
    ap.add_argument("--port", type=int, default=80)
    ap.add_argument("--chat-port", type=int, default=8800)
    ap.add_argument("--seed", default=os.path.join(here, "seed.json"))
    args = ap.parse_args()
    load(args.seed)
    web = WebServer(("127.0.0.1", args.port), Web)
    chat = ChatServer(("127.0.0.1", args.chat_port), Chat)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    threading.Thread(target=chat.serve_forever, daemon=True).start()
    try:
        web.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        chat.server_close()
        web.server_close()


if __name__ == "__main__":
    main()
