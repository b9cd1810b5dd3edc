"""Helpers shared by the stand-in servers: JSON bodies in and out, and a log of what each got."""
import json
from http.server import BaseHTTPRequestHandler


class JsonHandler(BaseHTTPRequestHandler):
    """Subclasses define route(method, path, query, body) -> (status, payload[, headers])."""

    def _handle(self, method):
        from urllib.parse import urlsplit, parse_qs
        parts = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw) if raw else None
        except ValueError:
            body = raw.decode("utf-8", "replace")
        result = self.route(method, parts.path, {k: v[-1] for k, v in parse_qs(parts.query).items()}, body)
        status, payload = result[0], result[1]
        headers = result[2] if len(result) > 2 else {}
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", headers.pop("Content-Type", "application/json; charset=utf-8"))
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self._handle("GET")

    def do_POST(self):
        self._handle("POST")

    def log_message(self, fmt, *args):
        print(f"{type(self).__module__}: {self.command} {self.path}", flush=True)

    def route(self, method, path, query, body):
        return 404, {"error": "not found"}
