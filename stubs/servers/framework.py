"""Stand-in for the parking framework's registration and metrics server ("parkmonit", R.string.base_url_parkmonit).

POST /api/v1/frameworks is the framework's registration, a licence check (conexao/FrameworkRegistrationRequest,
EstacionamentoConexaoListener): this stand-in always refuses it with 403, so the framework blocks the garage from
its next start on ("Garagem Bloqueada"). POST /api/v1/metricas records the lookup and payment metrics it is sent.
GET /_recorded lists every request received. The framework joins base URL and path with a doubled slash; paths are
read with repeated slashes collapsed.
"""
import re
import threading

from common import JsonHandler

PORT = 8701

_lock = threading.Lock()
_recorded = []
_refusals = {}


class Handler(JsonHandler):
    def route(self, method, path, query, body):
        path = re.sub("/+", "/", path)
        if method == "GET" and path == "/_recorded":
            with _lock:
                return 200, list(_recorded)
        with _lock:
            _recorded.append({"method": method, "path": path, "query": query, "body": body,
                              "authorization": self.headers.get("Authorization")})
        if method == "POST" and path == "/api/v1/frameworks":
            garagem = (body or {}).get("garagem") if isinstance(body, dict) else None
            with _lock:
                _refusals[garagem] = _refusals.get(garagem, 0) + 1
                vezes = _refusals[garagem]
            return 403, {"detail": f"Framework não licenciado para a garagem {garagem}", "garagem": garagem,
                         "recusas": vezes}
        if method == "POST" and path == "/api/v1/metricas":
            token = (self.headers.get("Authorization") or "")
            if not token.startswith("Token ") or not token[6:]:
                return 401, {"detail": "Token ausente"}
            with _lock:
                total = sum(1 for r in _recorded if r["path"] == "/api/v1/metricas")
            return 201, {"id": total, "tipo": (body or {}).get("tipo") if isinstance(body, dict) else None,
                         "token": token[6:]}
        return 404, {"detail": f"{method} {path} não existe"}
