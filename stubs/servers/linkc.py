"""Stand-in for the Linkc parking gateway (the server behind MBGaragemLinkc.urlGateway), 127.0.0.1:8704.

Built from how conexao/LoginRequest, AuthorizedRequest, PermanenciaRequest, PromotionsRequest,
CreditCardPaymentRequest and PermanenciaPagamentosRequest build and parse their calls.
- POST /auth/login: Basic LINKC_USER:LINKC_PASSWORD -> {token, exp}; the token lives LINKC_TOKEN_TTL seconds.
  Every other gateway path wants "Authorization: Bearer <live token>" and the Linkc media type in Accept.
- GET /permanencias?ticket=T[&promocao_id=P&notas[]=QR...]: a ticket is any 8-13 digit number whose last digit is
  its Luhn check digit; the three digits before it are the minutes it had been parked when first seen.
  Tariff LINKC_TARIFF ("first hour,each further hour"), free for LINKC_GRACE_MINUTES. With a promotion, each
  fiscal receipt (NFC-e QR: chave of model 65 with a good check digit, value in vNF or in the offline "p" field)
  is checked; once they reach the promotion's target its discount comes off. Each answer carries a new
  "transacao" that fixes the amount the payment will charge.
- GET /promocoes?ticket=T: the promotions of the garage.
- POST /permanencia_pagamentos: pays a transacao by card, by saved token or, when a promotion leaves nothing due,
  without a card; declines the card numbers in LINKC_DECLINED_CARDS; "tokeniza" gives back a card token.
- GET /permanencia_pagamentos?tag=U&per_page=N: the payments of a tag, newest first.
- GET /nfce?p=..., GET /regulamentos/P: the NFC-e page of a payment and a promotion's rules (HTML, no login).
"""
import base64, hashlib, html, json, os, re, secrets, threading
from datetime import datetime, timedelta, timezone
from decimal import Decimal
from urllib.parse import parse_qs, urlsplit

from common import JsonHandler

PORT = 8704
USER = os.environ.get("LINKC_USER", "garagem@linkc.example")
PASSWORD = os.environ.get("LINKC_PASSWORD", "linkc-secret")
TOKEN_TTL = int(os.environ.get("LINKC_TOKEN_TTL", "3600"))
DECLINED = set(os.environ.get("LINKC_DECLINED_CARDS", "4000000000000002").split(","))
FIRST_HOUR, NEXT_HOUR = (Decimal(v) for v in os.environ.get("LINKC_TARIFF", "12.00,6.00").split(","))
GRACE = int(os.environ.get("LINKC_GRACE_MINUTES", "15"))
EXIT_MINUTES = int(os.environ.get("LINKC_EXIT_MINUTES", "15"))
MEDIA_TYPE = "application/vnd.linkc.com.br"
BRANDS = {"visa", "master", "mastercard", "elo", "amex", "hipercard", "diners"}
PROMOTIONS = [
    {"codigo": 1, "titulo": "Estacionamento gratis", "descricao": "Notas fiscais do shopping que somem R$ 100,00 "
     "ou mais pagam o estacionamento.", "valor_alvo": 100.0, "apenas_uma_nota": False, "desconto": None},
    {"codigo": 2, "titulo": "R$ 5,00 de desconto", "descricao": "Uma nota fiscal de R$ 50,00 ou mais da "
     "R$ 5,00 de desconto.", "valor_alvo": 50.0, "apenas_uma_nota": True, "desconto": Decimal("5.00")},
]

lock = threading.Lock()
recorded = []
tokens = {}        # token -> expiry
entries = {}       # ticket -> entry time
quotes = {}        # transacao -> {ticket, due, discount, promo, notes}
used_notes = {}    # chave -> ticket that paid with it
cards = {}         # card token -> {tag, numero, bandeira}
payments = []      # permanencia_pagamento records


def now():
    return datetime.now(timezone.utc)


def iso(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%S.") + "%03d+0000" % (moment.microsecond // 1000)


def money(value):
    return str(value.quantize(Decimal("0.01")))


def luhn_ok(digits):
    total = 0
    for i, d in enumerate(reversed(digits)):
        n = int(d) * (2 if i % 2 else 1)
        total += n - 9 if n > 9 else n
    return total % 10 == 0


def chave_ok(chave):
    """An NFC-e access key: 44 digits, model 65 at positions 21-22, mod-11 check digit last."""
    if not re.fullmatch(r"\d{44}", chave) or chave[20:22] != "65":
        return False
    total = sum(int(d) * w for d, w in zip(reversed(chave[:43]), [2, 3, 4, 5, 6, 7, 8, 9] * 6))
    dv = 11 - total % 11
    return int(chave[43]) == (0 if dv >= 10 else dv)


def read_receipt(qr):
    """(chave, value or None) from an NFC-e QR text: p=chave|2|amb|dia|vNF|... offline, or chNFe=&vNF= (v1)."""
    query = parse_qs(urlsplit(qr.strip()).query)
    if "p" in query:
        fields = query["p"][0].split("|")
        return fields[0], (fields[4] if len(fields) >= 8 else None)
    return query.get("chNFe", [""])[0], query.get("vNF", [None])[0]


def check_notes(ticket, qrs):
    checked, seen = [], set()
    for qr in qrs:
        chave, value = read_receipt(qr)
        erro = ""
        if not chave_ok(chave):
            erro = "QR code de nota fiscal invalido"
        elif chave in seen:
            erro = "Nota fiscal repetida"
        elif used_notes.get(chave, ticket) != ticket:
            erro = "Nota fiscal ja utilizada em outro ticket"
        elif value is None or not re.fullmatch(r"\d+(\.\d{1,2})?", value):
            erro = "Valor da nota fiscal nao informado no QR code"
        seen.add(chave)
        checked.append({"qrcode": qr, "valida": not erro, "erro": erro, "chave": chave,
                        "valor": Decimal(value) if not erro else Decimal(0)})
    return checked


def tariff(minutes):
    if minutes <= GRACE:
        return Decimal(0)
    hours = -(-minutes // 60)
    return FIRST_HOUR + NEXT_HOUR * (hours - 1)


def stay(ticket):
    """(entry, total, covered, paid_until) of a known ticket, None for an unknown one."""
    if not (re.fullmatch(r"\d{8,13}", ticket or "") and luhn_ok(ticket)):
        return None
    entry = entries.setdefault(ticket, now() - timedelta(minutes=int(ticket[-4:-1])))
    mine = [p for p in payments if p["ticket"] == ticket]
    covered = sum((Decimal(p["valor_pago"]) + p["_desconto"] for p in mine), Decimal(0))
    paid_until = max((p["_saida"] for p in mine), default=None)
    total = tariff(int((now() - entry).total_seconds() // 60))
    return entry, total, covered, paid_until


def quote(ticket, promo_id, qrs):
    entry, total, covered, paid_until = stay(ticket)
    due = Decimal(0) if paid_until and now() <= paid_until else max(Decimal(0), total - covered)
    promo = next((p for p in PROMOTIONS if p["codigo"] == promo_id), None)
    notes = check_notes(ticket, qrs) if promo else []
    valid = [n["valor"] for n in notes if n["valida"]]
    reached = promo is not None and due > 0 and bool(valid) and (
        max(valid) >= Decimal(str(promo["valor_alvo"])) if promo["apenas_uma_nota"]
        else sum(valid) >= Decimal(str(promo["valor_alvo"])))
    discount = min(due, promo["desconto"] if promo["desconto"] is not None else due) if reached else Decimal(0)
    transacao = secrets.token_hex(8)
    quotes[transacao] = {"ticket": ticket, "due": due - discount, "discount": discount, "promo": promo_id if reached
                         else None, "notes": [n["chave"] for n in notes if n["valida"]], "at": now()}
    return {"permanencia": {
        "ticket": ticket, "entrada_datahora": iso(entry), "validade_datahora": iso(paid_until if due == 0 and paid_until
                                                                                  else now() + timedelta(minutes=EXIT_MINUTES)),
        "valor_total": money(total), "valor_pago": money(covered), "valor_devido": money(due - discount),
        "transacao": transacao, "tem_promocao": due > 0 and bool(PROMOTIONS), "promocao_ativada": reached,
        "notas": [{k: n[k] for k in ("qrcode", "valida", "erro")} for n in notes]}}


def card_error(card):
    numero = card.get("numero") or ""
    if not (re.fullmatch(r"\d{13,19}", numero) and luhn_ok(numero)):
        return "Numero do cartao invalido"
    if (card.get("bandeira") or "").lower() not in BRANDS:
        return "Bandeira nao aceita"
    if not (card.get("portador") or "").strip():
        return "Nome do portador nao informado"
    match = re.fullmatch(r"(\d{2})/(\d{4})", card.get("validade") or "")
    if not match or not 1 <= int(match.group(1)) <= 12 or (int(match.group(2)), int(match.group(1))) < (now().year, now().month):
        return "Validade do cartao invalida"
    return None


def unprocessable(message, code="51"):
    return 422, {"error": {"retorno_codigo": code, "retorno_mensagem": message}}


def pay(body, host):
    pp = (body or {}).get("permanencia_pagamento") if isinstance(body, dict) else None
    if not isinstance(pp, dict) or not pp.get("transacao"):
        return unprocessable("Transacao nao informada")
    q = quotes.get(pp["transacao"])
    if q is None:
        return 404, {"error": "Transacao nao encontrada"}
    if q.get("paid") or any(p["ticket"] == q["ticket"] and p["_at"] > q["at"] for p in payments):
        return unprocessable("Permanencia ja paga")
    if any(used_notes.get(chave, q["ticket"]) != q["ticket"] for chave in q["notes"]):
        return 412, {"error": "Promocao nao e mais valida"}
    card, tag, token = pp.get("cartao_credito") or {}, str(pp.get("tag") or ""), ""
    if q["due"] > 0:
        cvv = card.get("codigo_seguranca") or ""
        if card.get("token"):
            saved = cards.get(card["token"])
            if saved is None or saved["tag"] != str((card.get("consumidor") or {}).get("id")):
                return unprocessable("Cartao salvo nao encontrado")
            numero = saved["numero"]
        else:
            error = card_error(card)
            if error:
                return unprocessable(error)
            numero = card["numero"]
        if not re.fullmatch(r"\d{3,4}", cvv):
            return unprocessable("Codigo de seguranca invalido")
        if numero in DECLINED:
            return 200, {"retorno_codigo": "57", "retorno_mensagem": "Transacao nao autorizada pelo emissor do cartao"}
        if card.get("tokeniza") and not card.get("token"):
            token = secrets.token_hex(12)
            cards[token] = {"tag": str((card.get("consumidor") or {}).get("id")), "numero": numero}
    elif q["promo"] is None:
        return unprocessable("Nao ha valor a pagar")
    q["paid"] = True
    for chave in q["notes"]:
        used_notes[chave] = q["ticket"]
    moment, (entry, *_rest) = now(), stay(q["ticket"])
    chave = nfce_key(len(payments) + 1, moment)
    rps = pp.get("rps") or {}
    record = {"ticket": q["ticket"], "entrada_datahora": iso(entry), "validade_datahora": iso(moment + timedelta(minutes=EXIT_MINUTES)),
              "registro_datahora": iso(moment), "valor_pago": money(q["due"]),
              "nfce_qrcode": "http://%s/nfce?p=%s|2|1|1|%s" % (host, chave, hashlib.sha1(chave.encode()).hexdigest()),
              "cartao_credito_token": token, "rps_numero": str(1000 + len(payments)) if rps else "", "tag": tag,
              "_desconto": q["discount"], "_saida": moment + timedelta(minutes=EXIT_MINUTES), "_at": moment, "_chave": chave}
    payments.append(record)
    return 201, {"retorno_codigo": "4", "retorno_mensagem": "Transacao autorizada", "permanencia_pagamento": public(record)}


def nfce_key(number, moment):
    """The access key of the NFC-e the garage issues for a payment (model 65, series 1)."""
    base = "35" + moment.strftime("%y%m") + "11222333000181" + "65" + "001" + "%09d" % number + "1" + "%08d" % number
    total = sum(int(d) * w for d, w in zip(reversed(base), [2, 3, 4, 5, 6, 7, 8, 9] * 6))
    dv = 11 - total % 11
    return base + str(0 if dv >= 10 else dv)


def public(record):
    return {k: v for k, v in record.items() if not k.startswith("_")}


def page(title, lines):
    body = "".join("<p>%s</p>" % html.escape(line) for line in lines)
    return 200, ("<html><body><h1>%s</h1>%s</body></html>" % (html.escape(title), body)).encode("utf-8"), \
        {"Content-Type": "text/html; charset=utf-8"}


class Handler(JsonHandler):
    def route(self, method, path, query, body):
        query = parse_qs(urlsplit(self.path).query)
        auth = self.headers.get("Authorization") or ""
        host = self.headers.get("Host") or "127.0.0.1:%d" % PORT
        with lock:
            recorded.append({"method": method, "path": self.path, "auth": auth.split(" ")[0], "body": body})
            if path == "/_recorded":
                return 200, recorded
            if method == "GET" and path == "/nfce":
                chave = (query.get("p", [""])[0]).split("|")[0]
                record = next((p for p in payments if p["_chave"] == chave), None)
                if record is None:
                    return 404, {"error": "NFC-e nao encontrada"}
                return page("NFC-e " + chave, ["Estacionamento - ticket " + record["ticket"],
                                               "Valor pago: R$ " + record["valor_pago"], "Emissao: " + record["registro_datahora"]])
            match = re.fullmatch(r"/regulamentos/(\d+)", path)
            if method == "GET" and match:
                promo = next((p for p in PROMOTIONS if p["codigo"] == int(match.group(1))), None)
                return page(promo["titulo"], [promo["descricao"]]) if promo else (404, {"error": "Promocao nao encontrada"})
            if MEDIA_TYPE not in (self.headers.get("Accept") or ""):
                return 406, {"error": "Accept deve ser " + MEDIA_TYPE}
            if method == "POST" and path == "/auth/login":
                expected = base64.b64encode(("%s:%s" % (USER, PASSWORD)).encode()).decode()
                if auth != "Basic " + expected:
                    return 401, {"error": "Usuario ou senha invalidos"}
                token, exp = secrets.token_hex(16), now() + timedelta(seconds=TOKEN_TTL)
                tokens[token] = exp
                return 200, {"token": token, "exp": iso(exp)}
            exp = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
            if exp is None or exp <= now():
                return 401, {"error": "Token ausente, invalido ou vencido"}
            ticket = query.get("ticket", [""])[0]
            if method == "GET" and path == "/permanencias":
                if stay(ticket) is None:
                    return 404, {"error": "Ticket nao encontrado"}
                promo_id = int(query.get("promocao_id", ["0"])[0] or 0)
                if promo_id and all(p["codigo"] != promo_id for p in PROMOTIONS):
                    return 404, {"error": "Promocao nao encontrada"}
                return 200, quote(ticket, promo_id, query.get("notas[]", []))
            if method == "GET" and path == "/promocoes":
                if stay(ticket) is None:
                    return 404, {"error": "Ticket nao encontrado"}
                return 200, {"promocoes": [dict({k: v for k, v in p.items() if k != "desconto"},
                                                regulamento="http://%s/regulamentos/%d" % (host, p["codigo"])) for p in PROMOTIONS]}
            if path == "/permanencia_pagamentos":
                if method == "POST":
                    return pay(body, host)
                tag = query.get("tag", [""])[0]
                mine = [public(p) for p in reversed(payments) if p["tag"] == tag]
                return 200, {"permanencia_pagamentos": mine[:int(query.get("per_page", ["25"])[0])]}
        return 404, {"error": "not found"}
