"""Stand-in for the indoor-location analytics and positioning backend (tech.galvero.sdk.location).

The SDK posts here when pointed at 127.0.0.1:8706 (settings zapt.analyticsUrl and zapt.backendUrl):
  POST /initializeSDK            a one-element array announcing the device and visitable
  POST /publish?format=jsonobj   one position payload (measured beacons)
  POST /publish?format=array     several buffered position payloads
  POST /visitExit                the device left the beacon region
Each request is kept; GET /_recorded lists them.
"""
import threading

from common import JsonHandler

PORT = 8706
_lock = threading.Lock()
_recorded = []


def _entries(body):
    return body if isinstance(body, list) else [body] if isinstance(body, dict) else []


class Handler(JsonHandler):
    def route(self, method, path, query, body):
        if method == "GET" and path == "/_recorded":
            with _lock:
                return 200, list(_recorded)
        if method != "POST" or path not in ("/initializeSDK", "/publish", "/visitExit"):
            return 404, {"error": "not found"}
        if path == "/publish" and query.get("format") not in ("jsonobj", "array"):
            return 400, {"error": "format must be jsonobj or array"}
        entries = _entries(body)
        if not entries:
            return 400, {"error": "JSON object or array expected"}
        with _lock:
            _recorded.append({"path": path, "query": query, "body": body})
            count = len(_recorded)
        received = {"received": len(entries), "total": count}
        # The SDK's initialize and publish-array requests expect an array in reply, the others an object.
        return 200, [received] if isinstance(body, list) else received
