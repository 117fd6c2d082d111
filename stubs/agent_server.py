"""Stand-in for the agent server (a host that runs AI agents; not rebuilt here): keeps sessions and their
numbered, timestamped events in memory and answers the calls that the app makes. No model runs: a delivered
message starts a turn that ends, after --turn-seconds, with a reply saying what it received.

Usage: python3 stubs/agent_server.py [--host 127.0.0.1] [--port 8765] [--turn-seconds 1.0] [--seed] [--verbose]
"""
import argparse
import json
import mimetypes
import signal
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

BUSY = ("running", "compacting")
MODELS = ["claude-sonnet-4", "claude-sonnet-4-5", "claude-opus-4"]
MAX_WAIT = 30.0


def rename_to(text):
    """The name in a "/rename <name>" command ("" when it is missing); None for other commands."""
    t = text.strip()
    return t[len("/rename"):].strip() if t == "/rename" or t.startswith("/rename ") else None


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def solid_png(size=16, rgb=(220, 90, 40)):
    """A valid size x size PNG of one colour (8-bit RGB, no interlace)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(rgb) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


class Store:
    """All state; every access holds self.cond (one lock), which is notified on every new event."""

    def __init__(self, turn_seconds):
        self.cond = threading.Condition()
        self.turn_seconds = turn_seconds
        self.sessions = {}          # id -> session dict (insertion order = oldest first)
        self.counters = {}
        self.usage = {"providers": {}}
        self.seed_files = {}        # ref -> (filename, bytes), readable through any session's /files

    def next_id(self, prefix):
        self.counters[prefix] = self.counters.get(prefix, 0) + 1
        return f"{prefix}{self.counters[prefix]}"

    # ---- lookups -------------------------------------------------------------------------------------------
    def session(self, sid):
        if sid not in self.sessions:
            raise HttpError(404, "no such session")
        return self.sessions[sid]

    def subagent(self, sid, aid):
        s = self.session(sid)
        if aid not in s["subagents"]:
            raise HttpError(404, "no such subagent")
        return s["subagents"][aid]

    # ---- creation ------------------------------------------------------------------------------------------
    def create_session(self, fields):
        summary = {"id": self.next_id("s"), "title": "New session", "status": "idle", "setup": "local",
                   "setupName": "This machine", "provider": "anthropic", "cwd": None, "model": "claude-sonnet-4",
                   "permissionMode": "default", "contextTokens": None, "takesEffort": False, "effort": None}
        summary.update({k: v for k, v in fields.items() if k in summary and k != "id"})
        s = {"summary": summary, "events": [], "queue": [], "commands": [], "delivered": set(),
             "questions": {}, "files": {}, "subagents": {}, "turn": None}
        self.sessions[summary["id"]] = s
        return s

    def create_subagent(self, s, fields):
        a = {"summary": {"id": self.next_id("a"), "title": fields.get("title") or "Subagent",
                         "status": fields.get("status") or "running"}, "events": []}
        s["subagents"][a["summary"]["id"]] = a
        return a

    # ---- events --------------------------------------------------------------------------------------------
    def add(self, target, type_, /, ts=None, **fields):
        """Append an event to a session or subagent (with its side effects) and wake long-polls."""
        ev = {"seq": len(target["events"]) + 1, "ts": time.time() if ts is None else ts, "type": type_, **fields}
        target["events"].append(ev)
        summary = target["summary"]
        if type_ == "status" and "state" in fields:
            summary["status"] = fields["state"]
        if "contextTokens" in summary:      # sessions only
            if type_ == "usage" and "contextTokens" in fields:
                summary["contextTokens"] = fields["contextTokens"]
            elif type_ == "compacted" and "tokensAfter" in fields:
                summary["contextTokens"] = fields["tokensAfter"]
        if "questions" in target and fields.get("id") is not None:
            if type_ == "question":
                target["questions"][fields["id"]] = False
            elif type_ == "answer":
                target["questions"][fields["id"]] = True
        self.cond.notify_all()
        return ev

    def events(self, target, q):
        """The events view of GET .../events; may wait for new events when after= is given."""
        def num(name, conv):
            try:
                return conv(q[name][0]) if name in q else None
            except ValueError:
                raise HttpError(400, f"bad {name}: {q[name][0]}")
        after, before, limit, wait = num("after", int), num("before", int), num("limit", int), num("wait", float)
        evs = target["events"]
        if after is not None:
            if wait and wait > 0:
                self.cond.wait_for(lambda: evs and evs[-1]["seq"] > after, timeout=min(wait, MAX_WAIT))
            picked = [e for e in evs if e["seq"] > after]
            return picked[:limit] if limit is not None else picked
        picked = [e for e in evs if e["seq"] < before] if before is not None else list(evs)
        return picked[-limit:] if limit else ([] if limit == 0 else picked)

    # ---- turns ---------------------------------------------------------------------------------------------
    def deliver(self, s, msg):
        s["delivered"].add(msg["id"])
        self.add(s, "user_message", id=msg["id"], text=msg["text"], attachments=msg["attachments"])
        if s["summary"]["status"] != "running":
            self.add(s, "status", state="running")
        turn = {"msg": msg}
        turn["timer"] = threading.Timer(self.turn_seconds, self.end_turn, (s, turn))
        turn["timer"].daemon = True
        s["turn"] = turn
        turn["timer"].start()

    def end_turn(self, s, turn):
        with self.cond:
            if s["turn"] is not turn:   # interrupted, stopped or restarted meanwhile
                return
            s["turn"] = None
            msg = turn["msg"]
            reply = f"Received: {msg['text']}"
            if msg["attachments"]:
                names = [s["files"].get(a, (a, b""))[0] for a in msg["attachments"]]
                reply += f" ({len(names)} attachment(s): {', '.join(names)})"
            self.add(s, "assistant", text=reply)
            self.send_commands(s)
            if s["queue"]:
                self.deliver(s, s["queue"].pop(0))
            else:
                self.add(s, "status", state="idle")

    def cancel_turn(self, s):
        if s["turn"]:
            s["turn"]["timer"].cancel()
            s["turn"] = None
        self.send_commands(s)

    def send_commands(self, s):
        for cmd in s["commands"]:
            self.run_command(s, cmd)
        s["commands"] = []

    def run_command(self, s, cmd):
        if rename_to(cmd["text"]):
            s["summary"]["title"] = rename_to(cmd["text"])
        self.add(s, "command_sent", id=cmd["id"], text=cmd["text"])

    # ---- seed ----------------------------------------------------------------------------------------------
    def seed(self):
        now = time.time()
        self.seed_files["seed-dot.png"] = ("seed-dot.png", solid_png())
        s = self.create_session({"title": "Demo session", "setup": "laptop", "setupName": "Laptop",
                                 "cwd": "/home/demo/project", "contextTokens": 18000, "takesEffort": True,
                                 "effort": "medium"})
        markdown = ("## Plan\n\nI looked at the project:\n\n- the build uses `gradle`\n- tests live in `app/src/test`\n"
                    "- run them with `./gradlew test`\n\n"
                    "<memory>remembered: the user prefers short answers</memory>\n\nShall I start?")
        peer = "I read the change.\n\nThe **tests** pass, but please rename `tmp` before merging."
        events = [
            ("user_message", dict(id=self.next_id("m"), text="What is in this project?", attachments=[])),
            ("assistant", dict(text=markdown)),
            ("tool_use", dict(id="t1", name="Read", input="build.gradle")),
            ("tool_result", dict(id="t1", output="plugins { id 'com.android.application' }", isError=False)),
            ("tool_use", dict(id="t2", name="Bash", input="./gradlew test")),
            ("tool_result", dict(id="t2", output="FAILURE: Build failed with an exception.", isError=True)),
            ("note", dict(text="The build needs the Android SDK.")),
            ("tool_use", dict(id="t3", name="Grep", input="TODO")),
            ("tool_result", dict(id="t3", output="app/src/main/Main.kt:12: // TODO", isError=False)),
            ("question", dict(id="q1", question="Which tests should I run?", options=["Unit", "Instrumented", "Both"],
                              multiple=False)),
            ("error", dict(message="Tool Bash timed out after 120 s")),
            ("command_sent", dict(id=self.next_id("c"), text="/compact")),
            ("compacted", dict(tokensBefore=90000, tokensAfter=18000)),
            ("limit", dict(message="5-hour limit reached", resetsAt=now + 3600)),
            ("peer_note", {"from": "reviewer", "text": peer}),
            ("image", dict(ref="seed-dot.png")),
            ("cleared", {}),
            ("user_message", dict(id=self.next_id("m"), text="Start again, please.", attachments=[])),
            ("assistant", dict(text="Starting again.")),
        ]
        for i, (type_, fields) in enumerate(events):
            self.add(s, type_, ts=now - 30 * (len(events) - i), **fields)
        s["delivered"].update(e["id"] for e in s["events"] if e["type"] == "user_message")
        a = self.create_subagent(s, {"title": "Look up the docs", "status": "exited"})
        self.add(a, "user_message", ts=now - 300, id=self.next_id("m"), text="Find the docs for the test task.",
                 attachments=[])
        self.add(a, "assistant", ts=now - 290, text="The docs are at `docs/testing.md`.")
        self.usage = {"providers": {"anthropic": {"used": 0.35, "window": "5h", "resetsAt": now + 7200}}}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None        # set in main()
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            super().log_message(fmt, *args)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def dispatch(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length > 0 else b""
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.split("/") if p]
        try:
            with self.store.cond:   # serialise under the lock too: the turn timers change summaries
                result = self.route(method, parts, parse_qs(url.query))
                if not isinstance(result, tuple):
                    result = json.dumps(result).encode("utf-8")
            if isinstance(result, tuple):       # a file: (filename, bytes)
                ctype = mimetypes.guess_type(result[0])[0] or "application/octet-stream"
                self.reply(200, result[1], ctype)
            else:
                self.reply(200, result)
        except HttpError as e:
            self.reply(e.status, {"error": e.message})
        except Exception as e:  # keep the server up; the app shows the message
            self.reply(500, {"error": f"{type(e).__name__}: {e}"})

    def reply(self, status, body, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def json(self):
        if not self.body.strip():
            return {}
        try:
            obj = json.loads(self.body)
        except ValueError:
            raise HttpError(400, "body is not JSON")
        if not isinstance(obj, dict):
            raise HttpError(400, "body must be a JSON object")
        return obj

    def route(self, method, p, q):
        st = self.store
        n = len(p)
        if p == ["usage"]:
            if method == "POST":
                st.usage = self.json()
                return st.usage
            if method == "GET":
                return st.usage
        if method == "GET" and n == 3 and p[0] == "setups" and p[2] == "models":
            return {"models": MODELS}
        if not p or p[0] != "sessions":
            raise HttpError(404, "not found")
        if n == 1:
            if method == "GET":
                return {"sessions": [s["summary"] for s in st.sessions.values()]}
            if method == "POST":
                return st.create_session(self.json())["summary"]
            raise HttpError(404, "not found")
        s = st.session(p[1])
        if method == "GET":
            if n == 2:
                return s["summary"]
            if n == 3 and p[2] == "events":
                return {"events": st.events(s, q)}
            if n == 3 and p[2] == "files":
                ref = q.get("ref", [""])[0]
                found = s["files"].get(ref) or st.seed_files.get(ref)
                if not found:
                    raise HttpError(404, "no such file")
                return found
            if n >= 4 and p[2] == "subagents":
                a = st.subagent(p[1], p[3])
                if n == 4:
                    return a["summary"]
                if n == 5 and p[4] == "events":
                    return {"events": st.events(a, q)}
        elif method == "DELETE" and n == 4 and p[2] == "queue":
            return self.take_back(s, p[3])
        elif method == "POST":
            if n == 3:
                return self.act(s, p[2])
            if n == 5 and p[2] == "subagents" and p[4] == "events":
                return self.post_event(st.subagent(p[1], p[3]))
        raise HttpError(404, "not found")

    def take_back(self, s, mid):
        for msg in s["queue"]:
            if msg["id"] == mid:
                s["queue"].remove(msg)
                self.store.add(s, "message_dropped", id=mid)
                return {}
        if mid in s["delivered"]:
            raise HttpError(409, f"message {mid} was already delivered")
        raise HttpError(409, "unknown message")

    def post_event(self, target):
        fields = self.json()
        type_ = fields.pop("type", None)
        if not isinstance(type_, str) or not type_:
            raise HttpError(400, "type is required")
        fields.pop("seq", None), fields.pop("ts", None)     # the server numbers and stamps every event
        return {"seq": self.store.add(target, type_, **fields)["seq"]}

    def act(self, s, action):
        st, summary = self.store, s["summary"]
        if action == "attachments":
            name = unquote(self.headers.get("X-Filename") or "") or "file"
            aid = f"{st.next_id('att')}-{name}"
            s["files"][aid] = (name, self.body)
            return {"id": aid}
        body = self.json()
        if action == "messages":
            text, atts = body.get("text") or "", body.get("attachments") or []
            if not isinstance(text, str) or not isinstance(atts, list):
                raise HttpError(400, "text must be a string and attachments a list")
            for a in atts:
                if a not in s["files"]:
                    raise HttpError(400, f"unknown attachment {a}")
            if not text.strip() and not atts:
                raise HttpError(400, "empty message")
            msg = {"id": st.next_id("m"), "text": text, "attachments": atts}
            if summary["status"] in BUSY:
                s["queue"].append(msg)
                st.add(s, "message_queued", **msg)
                return {"id": msg["id"], "queued": True}
            st.deliver(s, msg)
            return {"id": msg["id"], "queued": False}
        if action == "commands":
            text = body.get("text")
            if not isinstance(text, str) or not text.strip():
                raise HttpError(400, "text is required")
            cmd = {"id": st.next_id("c"), "text": text}
            if summary["status"] in BUSY:
                s["commands"].append(cmd)
                st.add(s, "command_queued", **cmd)
            else:
                st.run_command(s, cmd)
            return {"id": cmd["id"]}
        if action == "answers":
            qid, answers = body.get("questionId"), body.get("answers")
            if not isinstance(answers, list):
                raise HttpError(400, "answers must be a list")
            if qid not in s["questions"]:
                raise HttpError(404, "unknown question")
            if s["questions"][qid]:
                raise HttpError(409, f"question {qid} was already answered")
            st.add(s, "answer", id=qid, answers=answers)
            return {}
        if action in ("model", "permission-mode"):
            key, field = ("model", "model") if action == "model" else ("mode", "permissionMode")
            if not isinstance(body.get(key), str) or not body[key]:
                raise HttpError(400, f"{key} is required")
            summary[field] = body[key]
            st.add(s, "settings", model=body[key] if field == "model" else None,
                   permissionMode=body[key] if field == "permissionMode" else None)
            return summary
        if action == "title":
            if not isinstance(body.get("title"), str) or not body["title"].strip():
                raise HttpError(400, "title is required")
            summary["title"] = body["title"].strip()
            return summary
        if action == "effort":
            summary["effort"] = body.get("effort")
            return summary
        if action in ("stop", "interrupt", "start"):
            st.cancel_turn(s)
            if action == "interrupt" and s["queue"]:    # the next queued message is read at once
                st.deliver(s, s["queue"].pop(0))
                return summary
            for msg in s["queue"]:                      # a stopped session drops what waited for it
                st.add(s, "message_dropped", id=msg["id"])
            s["queue"] = []
            st.add(s, "status", state="exited" if action == "stop" else "idle")
            return summary
        if action == "events":
            return self.post_event(s)
        if action == "subagents":
            return st.create_subagent(s, body)["summary"]
        raise HttpError(404, "not found")


def main():
    ap = argparse.ArgumentParser(description="Stand-in agent server for the app's tests (in memory, no model).")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    ap.add_argument("--turn-seconds", type=float, default=1.0, help="how long a turn runs before its reply")
    ap.add_argument("--seed", action="store_true", help="start with a demo session showing every event type")
    ap.add_argument("--verbose", action="store_true", help="log every request to stderr")
    args = ap.parse_args()
    Handler.store, Handler.verbose = Store(args.turn_seconds), args.verbose
    if args.seed:
        with Handler.store.cond:
            Handler.store.seed()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://{args.host}:{server.server_address[1]}", flush=True)
    for sig in (signal.SIGTERM, signal.SIGINT):     # SIGINT too: background jobs may inherit it ignored
        signal.signal(sig, lambda *_: sys.exit(0))
    try:
        server.serve_forever()
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
