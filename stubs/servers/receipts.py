"""Stand-in for the receipt reader's API (br.com.ralratro.mbleitornf) and for the tax office's receipt pages.

POST <ambiente>api/v2/url_meta.json  {url, plataforma, host} + x-api-key
    reads the NFC-e access key from the scanned receipt URL (?p=KEY|...) and answers the URLs where that receipt
    can be confirmed: the scanned page itself, then the tax office's consult page for the key, each with the
    script that opens the receipt's details. Headers: Set-Cookie (a session), mb-signature and mb-signature-id.
    The stand-in holds no signing key: mb-signature carries the body's SHA-256 unsigned and mb-signature-id
    names no key, so the reader's signature check refuses it, as it must.
POST <ambiente>api/v1/processa_nfe.json  {url, url_alternativa, html, plataforma, host} + x-api-key
    checks the fields: 400 {"errors": [...]} when one is missing or empty, when url_alternativa is not one of the
    URLs given for url, or when the page holds another receipt; else it records the receipt (201).
GET /nfce/qrcode?p=KEY|...  and  GET /nfce/consulta?chave=KEY
    the tax office's pages (a device's browser would load them): the receipt that the key describes.
GET /_recorded  what was sent.
"""
import base64
import hashlib
import html
import json
import re
import uuid
from urllib.parse import parse_qs, urlsplit

from common import JsonHandler

PORT = 8702
BASE = f"http://127.0.0.1:{PORT}"
SIGNATURE_KEY_ID = "stand-in-unsigned"
DETAILS_SCRIPT = "document.querySelectorAll('.detalhes').forEach(function(e){e.hidden=false;});"
FIELDS = ("url", "url_alternativa", "html", "plataforma", "host")

recorded = []
receipts = {}


def access_key(url):
    """The 44-digit access key of an NFC-e QR URL (?p=KEY|version|env|...), or of a consult URL (?chave=KEY)."""
    query = parse_qs(urlsplit(url or "").query)
    value = (query.get("p") or query.get("chave") or [""])[0].split("|")[0]
    return value if re.fullmatch(r"\d{44}", value) else None


def urls_to_confirm(url):
    key = access_key(url)
    if key is None:
        return []
    return [{"url": url, "post_script": DETAILS_SCRIPT},
            {"url": f"{BASE}/nfce/consulta?chave={key}", "post_script": DETAILS_SCRIPT}]


def receipt_page(key):
    """The receipt that an access key describes: state, date, issuer, model, series and number are in the key."""
    state, yymm, cnpj, model, series, number = key[0:2], key[2:6], key[6:20], key[20:22], key[22:25], key[25:34]
    issuer = f"{cnpj[0:2]}.{cnpj[2:5]}.{cnpj[5:8]}/{cnpj[8:12]}-{cnpj[12:14]}"
    return (f"<html><head><title>NFC-e {int(number)}</title></head><body>"
            f"<h1>Documento auxiliar da nota fiscal de consumidor eletr&ocirc;nica</h1>"
            f"<p class=\"emitente\">CNPJ {issuer}</p>"
            f"<p>Modelo {model} S&eacute;rie {int(series)} N&uacute;mero {int(number)} "
            f"Emiss&atilde;o {yymm[2:4]}/20{yymm[0:2]} UF {state}</p>"
            f"<p class=\"chave\">Chave de acesso {html.escape(key)}</p>"
            f"<div class=\"detalhes\" hidden>Consulta pelo QR code</div></body></html>")


class Handler(JsonHandler):

    def route(self, method, path, query, body):
        if method == "GET" and path == "/_recorded":
            return 200, recorded
        if method == "GET" and path in ("/nfce/qrcode", "/nfce/consulta"):
            key = access_key(self.path)
            if key is None:
                return 404, b"<html><body>Nota fiscal nao encontrada</body></html>", {"Content-Type": "text/html"}
            return 200, receipt_page(key).encode("utf-8"), {"Content-Type": "text/html; charset=utf-8"}
        if method != "POST":
            return 404, {"error": "not found"}
        recorded.append({"path": path, "x-api-key": self.headers.get("x-api-key"), "body": body})
        if not self.headers.get("x-api-key"):
            return 403, {"errors": ["x-api-key ausente"]}
        if not isinstance(body, dict):
            return 400, {"errors": ["corpo JSON esperado"]}
        if path.endswith("/api/v2/url_meta.json"):
            return self.url_meta(body)
        if path.endswith("/api/v1/processa_nfe.json"):
            return self.processa_nfe(body)
        return 404, {"error": "not found"}

    def url_meta(self, body):
        urls = urls_to_confirm(body.get("url"))
        key = access_key(body.get("url"))
        payload = {"tipo": ("nfce" if key[20:22] == "65" else "nfe") if key else "", "urls": urls}
        data = json.dumps(payload).encode("utf-8")
        digest = hashlib.sha256(data).hexdigest()
        return 200, data, {"Set-Cookie": f"leitor_sessao={uuid.uuid4().hex}; Path=/",
                           "mb-signature": base64.b64encode(digest.encode("ascii")).decode("ascii"),
                           "mb-signature-id": SIGNATURE_KEY_ID}

    def processa_nfe(self, body):
        errors = [f"campo {name} vazio" for name in FIELDS if not str(body.get(name) or "").strip()]
        if not errors:
            key = access_key(body["url"])
            if body["url_alternativa"] not in [u["url"] for u in urls_to_confirm(body["url"])]:
                errors.append("url_alternativa nao pertence a esta nota")
            elif key not in body["html"]:
                errors.append("a pagina enviada nao mostra a chave de acesso " + key)
        if errors:
            return 400, {"errors": errors}
        receipts[access_key(body["url"])] = {"url": body["url"], "host": body["host"]}
        return 201, {"chave": access_key(body["url"]), "recebidas": len(receipts)}
