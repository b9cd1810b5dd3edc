"""Stand-in for the Nepos parking gateway (stays, card tokenisation, orders), 127.0.0.1:8705.

Rules, all computed from the request and what the server was sent before:
- A ticket is known when it is 1-20 digits whose last digit is its Luhn check digit (e.g. 18002, 35998).
  Its car came in, at the first look-up, as many seconds before as the number without the check digit
  (mod 100000): 1800 -> half an hour ago. The stay costs TARIFF cents an hour begun, less what was paid;
  the payment session, and the exit a payment allows, end when the next hour begins (then the amount goes up).
- SolicitarToken gives a tokenisation id and the URL of a card form served here; sending the form stores
  the card and redirects to the RedirectUrl the client gave. ConsultarCartaoTokenizado is 404 until then.
- Orders (card by token, or Pix) are checked against the stay: unknown ticket 404, nothing left to pay 11,
  another amount than what is due 12, session over 4, a card unknown or failing the Luhn check 7.
  Accepted orders are pending (1) and, CARD_SECONDS / PIX_SECONDS after they were made, paid (6), the payment
  then counting on the stay, or denied (7) when the card's expiry month has passed.
GET /_recorded lists every request received.
"""
import hashlib
import html
import threading
import time
from urllib.parse import parse_qs, quote

from common import JsonHandler

PORT = 8705
TARIFF = 500
CARD_SECONDS = 2
PIX_SECONDS = 6

lock = threading.Lock()
recorded = []
stays = {}            # (lot, ticket) -> {"entry": epoch seconds, "paid": cents}
tokenisations = {}    # id -> {"lot", "redirect", "card"}
orders = {}           # integration id -> order dict, in creation order


def stamp(t):
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.localtime(t))


def luhn_ok(digits):
    total = 0
    for i, c in enumerate(reversed(digits)):
        d = int(c) * (2 if i % 2 else 1)
        total += d - 9 if d > 9 else d
    return total % 10 == 0


def stay_of(lot, ticket, now):
    if not (ticket.isdigit() and 1 < len(ticket) <= 20 and luhn_ok(ticket)):
        return None
    stay = stays.get((lot, ticket))
    if stay is None:
        stay = stays[(lot, ticket)] = {"entry": int(now) - int(ticket[:-1]) % 100000, "paid": 0}
    return stay


def settle(now):
    """Settles orders whose time has come, once: paid ones count on their stay."""
    for order in orders.values():
        if order["status"] == 1 and now >= order["created"] + order["delay"]:
            order["status"] = order["outcome"]
            order["paidAt"] = order["created"] + order["delay"]
            if order["status"] == 6:
                stays[(order["lot"], order["media"])]["paid"] += order["amount"]


def bill(stay, now):
    hours = (int(now) - stay["entry"]) // 3600 + 1
    return hours * TARIFF, stay["entry"] + hours * 3600


def stay_json(lot, ticket, stay, now):
    due, expires = bill(stay, now)
    return {"identificacaoMidia": ticket, "valorAPagar": due, "valorPago": stay["paid"],
            "dataHoraAValidar": stamp(expires), "dataHoraEntrada": stamp(stay["entry"]),
            "horaAberturaSessao": stamp(now), "horaExpiracaoSessao": stamp(expires)}


def order_json(order):
    lot, paid = order["lot"], order["status"] == 6
    card = order.get("card") or {}
    return {"identificacaoIntegracao": order["id"], "statusPedidoValidacao": order["status"],
            "dataPagamento": stamp(order["paidAt"]) if paid else None,
            "sessaoValidacao": {"identificacaoMidia": order["media"], "dataHoraAValidar": stamp(order["exitUntil"]),
                                "dataHoraEntrada": stamp(stays[(lot, order["media"])]["entry"]),
                                "estacionamento": {"nome": "Estacionamento " + lot, "endereco": "Garagem " + lot,
                                                   "ccm": lot.zfill(8), "cnpj": lot.zfill(14)}},
            "transacao": {"valorPago": order["amount"] if paid else 0, "dataTransacao": stamp(order["created"]),
                          "documentoTomador": order["document"],
                          "formaPagamento": {"codAutorizacao": order["id"][-6:] if paid else "",
                                             "bandeira": card.get("brand", "PIX")},
                          "recibo": {"numeroRecibo": str(order["seq"]) if paid else "", "serieRecibo": "A" if paid else "",
                                     "numeroControleRecibo": order["id"] if paid else ""}}}


def brand_of(number):
    return {"4": "VISA", "5": "MASTERCARD", "3": "AMEX", "6": "ELO"}.get(number[0], "OUTRA")


def card_form(tid, error=""):
    note = f"<p style='color:#b00020'>{html.escape(error)}</p>" if error else ""
    return (f"<html><body><h3>Cadastro de cart\u00e3o</h3>{note}<form method='post' action='/Cartao/form/{tid}'>"
            "N\u00famero <input name='number' inputmode='numeric'><br>Nome <input name='holder'><br>"
            "Validade (MM/AA) <input name='expiry'><br>CVV <input name='cvv'><br>"
            "<button type='submit'>Cadastrar</button></form></body></html>").encode("utf-8")


class Handler(JsonHandler):
    def route(self, method, path, query, body):
        now = time.time()
        with lock:
            if path == "/_recorded":
                return 200, recorded
            recorded.append({"method": method, "path": path, "query": query, "body": body})
            settle(now)
            parts = [p for p in path.split("/") if p]
            return self.answer(method, parts, body if isinstance(body, dict) else {}, body, now)

    def answer(self, method, parts, data, raw, now):
        base = "http://" + (self.headers.get("Host") or f"127.0.0.1:{PORT}")
        if method == "GET" and parts[:2] == ["Estadia", "v1"] and len(parts) == 4:
            stay = stay_of(parts[2], parts[3], now)
            return (200, stay_json(parts[2], parts[3], stay, now)) if stay else (404, {"mensagem": "Ticket n\u00e3o encontrado"})
        if method == "POST" and parts == ["Cartao", "v1", "SolicitarToken"]:
            if not data.get("RedirectUrl") or not data.get("IdEstacionamento"):
                return 400, {"mensagem": "RedirectUrl e IdEstacionamento s\u00e3o obrigat\u00f3rios"}
            tid = f"tok-{data['IdEstacionamento']}-{len(tokenisations) + 1}"
            tokenisations[tid] = {"lot": data["IdEstacionamento"], "redirect": data["RedirectUrl"], "card": None}
            return 200, {"tokenizationId": tid, "url": f"{base}/Cartao/form/{tid}"}
        if parts[:2] == ["Cartao", "form"] and len(parts) == 3 and parts[2] in tokenisations:
            return self.form(method, tokenisations[parts[2]], parts[2], raw)
        if method == "GET" and parts[:3] == ["Cartao", "v1", "ConsultarCartaoTokenizado"] and len(parts) == 4:
            card = tokenisations.get(parts[3], {}).get("card")
            if not card:
                return 404, {"mensagem": "Cart\u00e3o ainda n\u00e3o tokenizado"}
            return 200, {"tokenizationId": parts[3], "number": card["masked"], "token": card["token"], "brand": card["brand"]}
        if method == "POST" and parts[:2] == ["Validacao", "v1"] and parts[2:] in (["IncluirPedido"], ["IncluirPedidoComToken"]):
            return self.order(data, parts[2] == "IncluirPedidoComToken", base, now)
        if method == "GET" and parts[:3] == ["Validacao", "v1", "ConsultarPedido"] and len(parts) == 4 and parts[3] in orders:
            return 200, order_json(orders[parts[3]])
        if method == "GET" and parts[:3] == ["Validacao", "v1", "ConsultarPedidoPorMidia"] and len(parts) == 5:
            found = [o for o in orders.values() if o["media"] == parts[3] and o["lot"] == parts[4]]
            return (200, order_json(found[-1])) if found else (404, {"mensagem": "Pedido n\u00e3o encontrado"})
        if method == "GET" and parts[:1] == ["Pix"] and len(parts) == 2 and parts[1] in orders:
            order = orders[parts[1]]
            state = "Pago" if order["status"] == 6 else "Aguardando pagamento"
            return 200, (f"<html><body><h3>Pix</h3><p>Valor: R$ {order['amount'] / 100:.2f}</p><p>{state}</p>"
                         f"<p>Copia e cola: <code>{order['pix']}</code></p></body></html>").encode("utf-8"), \
                {"Content-Type": "text/html; charset=utf-8"}
        return 404, {"mensagem": "n\u00e3o encontrado"}

    def form(self, method, tok, tid, raw):
        html_type = {"Content-Type": "text/html; charset=utf-8"}
        if method == "GET":
            return 200, card_form(tid), html_type
        fields = {k: v[-1].strip() for k, v in parse_qs(raw if isinstance(raw, str) else "").items()}
        number, expiry = fields.get("number", "").replace(" ", ""), fields.get("expiry", "")
        if not (number.isdigit() and 13 <= len(number) <= 19):
            return 200, card_form(tid, "N\u00famero de cart\u00e3o inv\u00e1lido"), html_type
        if len(expiry) != 5 or expiry[2] != "/" or not (expiry[:2] + expiry[3:]).isdigit() or not 1 <= int(expiry[:2]) <= 12:
            return 200, card_form(tid, "Validade inv\u00e1lida"), html_type
        tok["card"] = {"number": number, "expiry": expiry, "holder": fields.get("holder", ""), "brand": brand_of(number),
                       "masked": "**** **** **** " + number[-4:],
                       "token": hashlib.sha1((tid + number).encode()).hexdigest()[:24]}
        sep = "&" if "?" in tok["redirect"] else "?"
        return 302, b"", {"Location": f"{tok['redirect']}{sep}tokenizationId={quote(tid)}", **html_type}

    def order(self, data, by_token, base, now):
        lot, media = str(data.get("idEstacionamento", "")), str(data.get("identificacaoMidia", ""))
        stay = stays.get((lot, media))
        if stay is None:
            return 404, {"mensagem": "Estadia n\u00e3o encontrada"}
        due, expires = bill(stay, now)
        card = None
        if by_token:
            card = next((t["card"] for t in tokenisations.values() if t["card"] and t["card"]["token"] == data.get("token")), None)
        seq = len(orders) + 1
        oid = f"{lot}-{media}-{sum(1 for o in orders.values() if o['media'] == media and o['lot'] == lot) + 1}"
        status = 1
        if due - stay["paid"] <= 0:
            status = 11
        elif str(data.get("valorEstadia")) != str(due - stay["paid"]):
            status = 12
        elif now > expires:
            status = 4
        elif by_token and (card is None or not luhn_ok(card["number"])):
            status = 7
        reply = {"status": status, "identificacaoMidia": media}
        if status != 1:
            return 200, reply
        orders[oid] = {"id": oid, "seq": seq, "lot": lot, "media": media, "amount": due - stay["paid"], "status": 1,
                       "created": now, "exitUntil": expires, "outcome": 7 if card and
                       (2000 + int(card["expiry"][3:]), int(card["expiry"][:2])) < time.localtime(now)[:2] else 6, "delay": CARD_SECONDS if by_token else PIX_SECONDS, "card": card,
                       "document": data.get("document") or "",
                       "pix": hashlib.sha1(oid.encode()).hexdigest().upper()}
        reply["identificacaoIntegracao"] = oid
        if not by_token:
            reply["urlParaValidacao"] = f"{base}/Pix/{quote(oid)}"
        return 200, reply
