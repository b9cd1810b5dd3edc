"""Stand-in for the WPS parking gateway (not served here): ticket and plate lookup with fares and promotions,
card, exempt and Pix payment, and the payments list, on 127.0.0.1:8703.

It follows the calls as the parking framework builds and parses them (conexao/TicketValidacaoRequest,
PromocaoPlacaRequest, WpsPromotionsRequest, CardPaymentRequest2/CardPaymentRequest, ExemptPaymentRequest,
PixTicketRequest, PagamentosEfetuadosRequest). The garage URL may carry any prefix before "/2/...".
- Each apiKey is checked as the client computes it (lower-case SHA-1 hex, gateway password of the garage):
  lookups sha1(udid+senha), promotions sha1(senha), card sha1(ticket+udid+ip+brand+holder+transaction+senha),
  exempt sha1(ticket+udid+"isento"+transaction+senha), Pix sha1(ticket+udid+amount+transaction+senha) with apiKeyId 5.
- Tickets (12 digits) are seeded at start with entry times before it; the fare comes from the stay:
  15 min free, R$ 12,00 up to 3 h, R$ 3,00 each further hour or part of one, R$ 40,00 a day at most.
  POST /_ticket {"minutos": N, "placa": "ABC-1234"} adds one and answers it.
- Promotions: VALOR takes valorDesconto cents off what is owed; MUDANCA_TARIFA sets the fare to valorDesconto;
  CUPOM ones count only once the valid fiscal receipts (notas) reach valorAlvo. A receipt's value is read from
  its QR code (v2 offline "p=chave|2|amb|dia|valor|...", or v1 "vNF="); a receipt counts once.
- Cards: the number must pass Luhn, the expiry (MMyyyy) must not be past, the security code has 3-4 digits;
  a number ending in 0002 is refused by the issuer. A card saved on payment (criptografarCartao=1) gets a token.
  The amount must be what the ticket owes. Exempt payment: owed amount above 0 and below R$ 1,00, with a discount.
- Pix: an order waits, then is paid PIX_SECONDS (env WPS_PIX_SECONDS, default 10) after it was made;
  one not paid within 10 minutes is cancelled. A second payment while one waits answers errorCode 49.
- Payments are kept: a paid ticket shows them, and /2/pagamentosEfetuados lists them for the udid; one earlier
  payment of "user-42" is seeded so that a statement has a receipt from the start.
- Promotion images (/img/promo_N.png), rules (/regulamento/N) and a receipt's invoice (/nfse/N) are small pages.
GET /_recorded lists every request received.
"""
import hashlib, json, os, re, threading, time, zlib, struct
from urllib.parse import urlsplit, parse_qs

from common import JsonHandler

PORT = 8703
API_KEY_ID = 5
PIX_SECONDS = float(os.environ.get("WPS_PIX_SECONDS", "10"))
EXIT_MINUTES = 15
MIN = 60 * 1000

GARAGES = {1: {"senha": "wps-senha-1", "nome": "Estacionamento Shopping", "cnpj": "12345678000190", "setor": "G1"},
           2: {"senha": "wps-senha-2", "nome": "Estacionamento Torre", "cnpj": "98765432000110", "setor": "T"}}
# systemId -> promotion; "listada" False ones are reached only through a coupon's id
PROMOTIONS = {
    21: dict(garagem=1, tipoPromocao="SIMPLE", tipoDesconto="VALOR", valorDesconto=500, valorAlvo=0, listada=True,
             titulo="Lojista: R$ 5,00 de desconto", descricao="Desconto para clientes das lojas", dias=30),
    22: dict(garagem=1, tipoPromocao="SIMPLE", tipoDesconto="VALOR", valorDesconto=1150, valorAlvo=0, listada=True,
             titulo="Cinema: R$ 11,50 de desconto", descricao="Apresente o ingresso do dia", dias=30),
    23: dict(garagem=1, tipoPromocao="CUPOM", tipoDesconto="VALOR", valorDesconto=600, valorAlvo=5000, listada=True,
             titulo="Compras: R$ 6,00 de desconto", descricao="Envie notas fiscais que somem R$ 50,00", dias=30),
    24: dict(garagem=1, tipoPromocao="SIMPLE", tipoDesconto="MUDANCA_TARIFA", valorDesconto=0, valorAlvo=0,
             listada=True, titulo="Restaurante: tarifa zero", descricao="Tabela sem custo", dias=30),
    31: dict(garagem=1, tipoPromocao="SIMPLE", tipoDesconto="VALOR", valorDesconto=400, valorAlvo=0, listada=False,
             titulo="Cupom do app: R$ 4,00", descricao="Cupom oferecido pelo aplicativo", dias=30),
    29: dict(garagem=1, tipoPromocao="SIMPLE", tipoDesconto="VALOR", valorDesconto=300, valorAlvo=0, listada=False,
             titulo="Cupom vencido", descricao="Promoção encerrada", dias=-1),
}
START = int(time.time() * 1000)
LOCK = threading.RLock()
RECORDED = []
TICKETS = {}      # number -> {numero, garagem, entrada, placa}
PAYMENTS = []     # every payment and Pix order, newest last
CARDS = {}        # token -> {udid, numero, bandeira}
USED_NOTES = {}   # chave -> ticket number


def sha1(text):
    return hashlib.sha1(text.encode("utf-8")).hexdigest()


def jstr(value):
    """A value as Java's string concatenation writes it (a missing one is "null")."""
    if value is None:
        return "null"
    if isinstance(value, bool):
        return "true" if value else "false"
    return str(value)


def now_ms():
    return int(time.time() * 1000)


def fare_for(minutes):
    if minutes <= 15:
        return 0
    days, rest = divmod(minutes, 24 * 60)
    fare = days * 4000
    if rest > 15 or days == 0:
        day_fare = 1200 + max(0, -(-(rest - 180) // 60)) * 300
        fare += min(day_fare, 4000)
    return fare


def add_ticket(garagem, minutes_ago, placa=None, numero=None):
    with LOCK:
        numero = numero or "%012d" % (100000000000 + 7 * (len(TICKETS) + 1) + garagem * 1000)
        TICKETS[numero] = {"numero": numero, "garagem": garagem, "entrada": now_ms() - minutes_ago * MIN, "placa": placa}
        return TICKETS[numero]


for _g, _m, _p in ((1, 125, None), (1, 310, None), (1, 62, "ABC-1234"), (1, 10, None), (1, 26 * 60 + 40, "BRA-2E19"),
                   (1, 95, None), (2, 200, "XYZ-9876")):
    add_ticket(_g, _m, _p)


def promo_json(pid, base):
    p = PROMOTIONS[pid]
    return {"systemId": pid, "bandeira": "", "descricao": p["descricao"], "imagem": "%s/img/promo_%d.png" % (base, pid),
            "regulamento": "%s/regulamento/%d" % (base, pid), "tipoDesconto": p["tipoDesconto"],
            "tipoPromocao": p["tipoPromocao"], "titulo": p["titulo"], "validade": START + p["dias"] * 24 * 60 * MIN,
            "valorAlvo": p["valorAlvo"], "valorDesconto": p["valorDesconto"]}


def refresh_pix():
    """Moves waiting Pix orders on: paid PIX_SECONDS after they were made, cancelled after 10 minutes."""
    t = now_ms()
    for pay in PAYMENTS:
        if pay["status"] == "WAITING_PAYMENT":
            if t - pay["criado"] >= PIX_SECONDS * 1000:
                pay["status"], pay["data"] = "PAID_AND_SYNC", pay["criado"] + int(PIX_SECONDS * 1000)
                pay["nsu"] = pay["codigoAutorizacao"] = sha1(pay["idTransacao"])[:6].upper()
            elif t - pay["criado"] > 10 * MIN:
                pay["status"] = "CANCELLED"


def ticket_state(ticket):
    """Fare now (frozen while a payment's exit time lasts), what payments settled, and the last payment."""
    refresh_pix()
    paid = [p for p in PAYMENTS if p["ticket"] == ticket["numero"] and p["status"] == "PAID_AND_SYNC"]
    t = now_ms()
    last = max(paid, key=lambda p: p["data"]) if paid else None
    moment = last["data"] if last and t <= last["data"] + EXIT_MINUTES * MIN else t
    fare = fare_for((moment - ticket["entrada"]) // MIN)
    return fare, sum(p["valorPago"] + p["valorDesconto"] for p in paid), last


def pending_pix(numero):
    refresh_pix()
    return next((p for p in PAYMENTS if p["ticket"] == numero and p["status"] == "WAITING_PAYMENT"), None)


class Rejected(Exception):
    def __init__(self, status, payload):
        self.status, self.payload = status, payload


def quote(ticket, id_promocao, notas):
    """What the ticket owes with the promotion and receipts asked for: a dict for the ticket answer."""
    fare, settled, last = ticket_state(ticket)
    owed = max(0, fare - settled)
    result = {"tarifaSemDesconto": fare, "tarifa": fare, "tarifaPaga": settled, "valorDesconto": 0,
              "promocaoAtingida": False, "notas": [], "idPromocao": None, "promocao": None, "last": last,
              "tarifaZerada": False}
    if id_promocao in (None, "", 0):
        return result
    pid = int(id_promocao)
    promo = PROMOTIONS.get(pid)
    if promo is None or promo["garagem"] != ticket["garagem"]:
        raise Rejected(403, {"errorCode": 27, "mensagem": "Promoção %d não encontrada nesta garagem" % pid})
    if START + promo["dias"] * 24 * 60 * MIN < now_ms():
        raise Rejected(403, {"errorCode": 30, "mensagem": "A promoção %s está encerrada" % promo["titulo"]})
    if owed == 0 and settled > 0:
        raise Rejected(403, {"errorCode": 38, "mensagem": "Ticket já pago; o desconto não se aplica"})
    result["idPromocao"] = pid
    reached = True
    if promo["tipoPromocao"] == "CUPOM":
        total, seen = 0, set()
        for qr in notas or []:
            note = read_note(qr, ticket["numero"], seen)
            result["notas"].append(note)
            if note["valida"]:
                total += note["valor"]
        reached = total >= promo["valorAlvo"]
    result["promocaoAtingida"] = reached
    if reached:
        if promo["tipoDesconto"] == "MUDANCA_TARIFA":
            discount = max(0, owed - promo["valorDesconto"])
            result["tarifaZerada"] = True
        else:
            discount = min(promo["valorDesconto"], owed)
        result["valorDesconto"] = discount
        result["tarifa"] = fare - discount
    return result


def read_note(qr, numero, seen):
    note = {"qrCode": qr, "valida": False, "valor": 0, "erro": "", "data": now_ms(), "cnpj": ""}
    query = parse_qs(urlsplit(qr).query)
    chave, valor = None, None
    if "p" in query:
        parts = query["p"][0].split("|")
        chave = parts[0]
        if len(parts) >= 8:
            valor = parts[4]
    elif "chNFe" in query:
        chave, valor = query["chNFe"][0], (query.get("vNF") or [None])[0]
    if not chave or not re.fullmatch(r"\d{44}", chave):
        note["erro"] = "QR code não é de uma NFC-e"
        return note
    note["cnpj"] = chave[6:20]
    try:
        cents = int(round(float(valor) * 100))
    except (TypeError, ValueError):
        note["erro"] = "Valor da nota não consta no QR code"
        return note
    if chave in seen or USED_NOTES.get(chave, numero) != numero:
        note["erro"] = "Nota fiscal já utilizada"
        note["valor"] = cents
        return note
    seen.add(chave)
    note.update(valida=True, valor=cents)
    return note


def ticket_answer(ticket, q, garage, query_ms):
    last = q["last"]
    body = {"ticketValido": True, "errorCode": 0, "mensagem": None, "numeroTicket": ticket["numero"],
            "cartaoMascarado": None, "dataConsulta": query_ms, "dataDeEntrada": ticket["entrada"],
            "garagem": garage["nome"], "idGaragem": ticket["garagem"], "cnpjGaragem": garage["cnpj"],
            "setor": garage["setor"], "imagemLink": "", "permiteRecorrencia": False, "recorrente": False,
            "solicitarCodigoSeguranca": True, "tarifa": q["tarifa"], "tarifaPaga": q["tarifaPaga"],
            "tarifaSemDesconto": q["tarifaSemDesconto"], "valorDesconto": q["valorDesconto"], "placa": ticket["placa"],
            "notas": q["notas"], "promocaoAtingida": q["promocaoAtingida"], "idPromocao": q["idPromocao"],
            "promocoesDisponiveis": q["tarifa"] > q["tarifaPaga"] and any(
                p["listada"] and p["garagem"] == ticket["garagem"] for p in PROMOTIONS.values())}
    # exit allowed until: after the last payment, or, while something is owed, after paying at this query
    body["dataPermitidaSaida"] = (last["data"] if last and q["tarifa"] <= q["tarifaPaga"] else query_ms) + EXIT_MINUTES * MIN
    if last:
        body["dataPagamento"] = last["data"]
    return body


def find_garage(value):
    try:
        return int(value), GARAGES[int(value)]
    except (TypeError, ValueError, KeyError):
        raise Rejected(404, {"errorCode": 4, "mensagem": "Garagem %s não encontrada" % value})


def check_key(given, expected):
    if given != expected:
        raise Rejected(401, {"errorCode": 5, "mensagem": "apiKey inválida"})


def luhn(number):
    digits = [int(c) for c in reversed(number)]
    return sum(d if i % 2 == 0 else (d * 2 - 9 if d > 4 else d * 2) for i, d in enumerate(digits)) % 10 == 0


def brand_of(number):
    if number.startswith("4"):
        return "visa"
    if re.match(r"5[1-5]|2[2-7]", number):
        return "mastercard"
    if re.match(r"3[47]", number):
        return "amex"
    return None


def refused(message):
    return 200, {"ticketPago": False, "mensagem": message}


def pix_code(order, amount, base):
    def tlv(tag, value):
        return "%s%02d%s" % (tag, len(value), value)
    account = tlv("00", "br.gov.bcb.pix") + tlv("25", "%s/pix/%s" % (base.split("//")[-1], order))
    payload = (tlv("00", "01") + tlv("01", "12") + tlv("26", account) + tlv("52", "0000") + tlv("53", "986")
               + tlv("54", "%.2f" % (amount / 100.0)) + tlv("58", "BR") + tlv("59", "WPS ESTACIONAMENTO")
               + tlv("60", "SAO PAULO") + tlv("62", tlv("05", order[:25])) + "6304")
    crc = 0xFFFF
    for byte in payload.encode("ascii"):
        crc ^= byte << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
            crc &= 0xFFFF
    return payload + "%04X" % crc


def png(rgb):
    raw = b"".join(b"\x00" + bytes(rgb) * 64 for _ in range(40))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 40, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def keep(pay, notas):
    pay["nfseNumero"] = str(1000 + len(PAYMENTS))
    pay["rps"] = "RPS-" + pay["nfseNumero"]
    pay["nfseCodigoVerificacao"] = sha1(pay["nfseNumero"] + jstr(pay["idTransacao"]))[:8].upper()
    for note in notas:
        if note["valida"]:
            USED_NOTES[urlsplit_key(note["qrCode"])] = pay["ticket"]
    PAYMENTS.append(pay)


class Handler(JsonHandler):

    def route(self, method, path, query, body):
        with LOCK:
            if path == "/_recorded":
                return 200, RECORDED
            RECORDED.append({"method": method, "path": path, "query": query, "body": body})
            base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % PORT)
            if path == "/_ticket" and method == "POST":
                body = body or {}
                return 200, add_ticket(int(body.get("garagem", 1)), int(body.get("minutos", 60)), body.get("placa"))
            tail = path[path.find("/2/"):] if "/2/" in path else path
            try:
                if tail in ("/2/ticket", "/2/placa") and method == "POST":
                    return self.lookup(tail == "/2/placa", query, body or {})
                if tail == "/2/promocoes" and method == "GET":
                    return self.promotions(query, base)
                if tail == "/2/pagamento" and method == "POST":
                    return self.card(query, body or {})
                if tail == "/2/pagamentoAutorizado" and method == "POST":
                    return self.exempt(query, body or {})
                if tail == "/2/transaction/ticket" and method == "POST":
                    return self.pix(query, body or {}, base)
                if tail == "/2/pagamentosEfetuados" and method == "GET":
                    return self.payments(query, base)
            except Rejected as r:
                return r.status, r.payload
            return self.pages(path)

    def pages(self, path):
        m = re.fullmatch(r".*/img/promo_(\d+)\.png", path)
        if m:
            pid = int(m.group(1))
            return 200, png(((pid * 70) % 256, (pid * 130) % 200, 160)), {"Content-Type": "image/png"}
        m = re.fullmatch(r".*/(regulamento|nfse)/(\w+)", path)
        if m:
            if m.group(1) == "regulamento" and int(m.group(2)) in PROMOTIONS:
                p = PROMOTIONS[int(m.group(2))]
                text = "<h1>%s</h1><p>%s. Válida por %d dias.</p>" % (p["titulo"], p["descricao"], p["dias"])
            else:
                pay = next((p for p in PAYMENTS if p["nfseNumero"] == m.group(2)), None)
                if pay is None:
                    return 404, {"mensagem": "Nota não encontrada"}
                text = "<h1>NFS-e %s</h1><p>Ticket %s, valor pago R$ %.2f</p>" % (
                    pay["nfseNumero"], pay["ticket"], pay["valorPago"] / 100.0)
            return 200, ("<html><body>%s</body></html>" % text).encode("utf-8"), {"Content-Type": "text/html; charset=utf-8"}
        return 404, {"mensagem": "Caminho não atendido: %s" % path}

    def lookup(self, by_plate, query, body):
        gid, garage = find_garage(body.get("idGaragem"))
        check_key(query.get("apiKey"), sha1(jstr(body.get("udid")) + garage["senha"]))
        if by_plate:
            plate = re.sub(r"[^A-Z0-9]", "", jstr(body.get("placa")).upper())
            found = sorted((t for t in TICKETS.values() if t["garagem"] == gid and t["placa"]
                            and re.sub(r"[^A-Z0-9]", "", t["placa"].upper()) == plate),
                           key=lambda t: -t["entrada"])
            if not found:
                raise Rejected(404, {"errorCode": 8, "mensagem": "Nenhum ticket encontrado para a placa %s" % body.get("placa")})
            ticket = found[0]
        else:
            ticket = TICKETS.get(jstr(body.get("numeroTicket")))
            if ticket is None or ticket["garagem"] != gid:
                raise Rejected(404, {"errorCode": 3, "ticketValido": False,
                                     "mensagem": "Ticket %s não encontrado" % body.get("numeroTicket")})
        q = quote(ticket, body.get("idPromocao"), body.get("notas"))
        return 200, ticket_answer(ticket, q, garage, now_ms())

    def promotions(self, query, base):
        gid, garage = find_garage(query.get("idGaragem"))
        check_key(query.get("apiKey"), sha1(garage["senha"]))
        kinds = [k for k in (query.get("tiposPromocao") or "").split(",") if k]
        ticket = TICKETS.get(query.get("numeroTicket") or "")
        if query.get("numeroTicket") and (ticket is None or ticket["garagem"] != gid):
            raise Rejected(404, {"mensagem": "Ticket %s não encontrado" % query.get("numeroTicket")})
        t = now_ms()
        return 200, [promo_json(pid, base) for pid, p in sorted(PROMOTIONS.items())
                     if p["listada"] and p["garagem"] == gid and (not kinds or p["tipoPromocao"] in kinds)
                     and START + p["dias"] * 24 * 60 * MIN > t]

    def settle(self, body, gid, kind, valor_pago, extra):
        """Checks the amount against what is owed and keeps the payment; answers the payment reply."""
        ticket = TICKETS.get(jstr(body.get("numeroTicket")))
        if ticket is None or ticket["garagem"] != gid:
            raise Rejected(404, {"errorCode": 3, "mensagem": "Ticket %s não encontrado" % body.get("numeroTicket")})
        if pending_pix(ticket["numero"]):
            raise Rejected(409, {"errorCode": 49, "mensagem": "Já existe um pagamento Pix aguardando para este ticket"})
        if any(p["idTransacao"] == body.get("idTransacao") for p in PAYMENTS):
            raise Rejected(409, {"errorCode": 49, "mensagem": "Transação %s já registrada" % body.get("idTransacao")})
        q = quote(ticket, body.get("idPromocao"), body.get("notas"))
        owed = max(0, q["tarifa"] - q["tarifaPaga"])
        if owed == 0 and not q["tarifaZerada"]:
            return refused("Não há valor a pagar para o ticket %s" % ticket["numero"])
        if int(body.get("valor") or 0) != owed:
            return refused("Valor divergente: o ticket deve R$ %.2f" % (owed / 100.0))
        check = kind(owed, q)
        if check:
            return refused(check)
        t = now_ms()
        pay = {"ticket": ticket["numero"], "udid": body.get("udid"), "garagem": gid, "criado": t, "data": t,
               "valorPago": valor_pago(owed), "valorDesconto": q["valorDesconto"],
               "idTransacao": body.get("idTransacao"), "status": "PAID_AND_SYNC", "cpfCnpj": body.get("cpfCnpj") or "",
               "nsu": sha1(jstr(body.get("idTransacao")))[:6].upper(), "qrCodePix": "", "campoLivre": ""}
        pay["codigoAutorizacao"] = pay["nsu"]
        pay.update(extra)
        keep(pay, q["notas"])
        exit_ms = t + EXIT_MINUTES * MIN
        return 200, {"ticketPago": True, "dataPagamento": t, "dataHoraSaida": exit_ms,
                     "mensagem": "Pagamento aprovado. Saída liberada por %d minutos." % EXIT_MINUTES,
                     "comprovante": "Ticket %s pago: R$ %.2f (desconto R$ %.2f). Autorização %s." % (
                         ticket["numero"], pay["valorPago"] / 100.0, q["valorDesconto"] / 100.0, pay["codigoAutorizacao"]),
                     "cartaoCriptografado": extra.get("token")}

    def card(self, query, body):
        gid, garage = find_garage(body.get("idGaragem"))
        parts = [body.get("numeroTicket"), body.get("udid"), body.get("enderecoIp"), body.get("bandeira"),
                 body.get("portador"), body.get("idTransacao")]
        check_key(query.get("apiKey"), sha1("".join(jstr(p) for p in parts) + garage["senha"]))
        token = body.get("cartaoCriptografado")
        number = re.sub(r"\D", "", jstr(body.get("cartaoDeCredito") or ""))
        code = jstr(body.get("codigoDeSeguranca") or "")

        def rules(owed, q):
            if owed == 0:
                return None
            if token:
                card = CARDS.get(token)
                if card is None or card["udid"] != body.get("udid"):
                    return "Cartão salvo não reconhecido; cadastre o cartão novamente"
                card_number = card["numero"]
            else:
                card_number = number
                if not luhn(card_number) or len(card_number) < 13:
                    return "Número de cartão inválido"
                valid = jstr(body.get("validade"))
                if not re.fullmatch(r"(0[1-9]|1[0-2])\d{4}", valid) or (int(valid[2:]), int(valid[:2])) < time.localtime()[:2]:
                    return "Cartão vencido ou validade inválida"
                if brand_of(card_number) and brand_of(card_number) != jstr(body.get("bandeira")).lower():
                    return "Bandeira não confere com o número do cartão"
            if not re.fullmatch(r"\d{3,4}", code):
                return "Código de segurança inválido"
            if card_number.endswith("0002"):
                return "Transação negada pelo emissor do cartão"
            return None
        extra = {}
        if not token and body.get("criptografarCartao") == 1 and number:
            extra["token"] = "tok_" + sha1(number + jstr(body.get("udid")))[:24]
        status, reply = self.settle(body, gid, rules, lambda owed: owed, extra)
        if reply.get("ticketPago") and extra.get("token"):
            CARDS[extra["token"]] = {"udid": body.get("udid"), "numero": number, "bandeira": body.get("bandeira")}
        return status, reply

    def exempt(self, query, body):
        gid, garage = find_garage(body.get("idGaragem"))
        parts = [body.get("numeroTicket"), body.get("udid"), body.get("bandeira"), body.get("idTransacao")]
        check_key(query.get("apiKey"), sha1("".join(jstr(p) for p in parts) + garage["senha"]))

        def rules(owed, q):
            if not q["idPromocao"] or not q["promocaoAtingida"]:
                return "Isenção só vale para tickets com desconto aplicado"
            if owed >= 100:
                return "Valor de R$ %.2f acima do limite de isenção" % (owed / 100.0)
            return None
        return self.settle(body, gid, rules, lambda owed: owed, {"campoLivre": "isento valor pequeno", "faturado": True})

    def pix(self, query, body, base):
        ticket_ref = body.get("ticket") or {}
        gid, garage = find_garage(ticket_ref.get("parkingId"))
        parts = [ticket_ref.get("number"), body.get("udid"), body.get("amount"), body.get("transactionId")]
        check_key(query.get("apiKey"), sha1("".join(jstr(p) for p in parts) + garage["senha"]))
        if query.get("apiKeyId") != str(API_KEY_ID):
            raise Rejected(401, {"errorCode": 6, "mensagem": "apiKeyId %s desconhecido" % query.get("apiKeyId")})
        ticket = TICKETS.get(jstr(ticket_ref.get("number")))
        if ticket is None or ticket["garagem"] != gid:
            raise Rejected(404, {"errorCode": 3, "mensagem": "Ticket %s não encontrado" % ticket_ref.get("number")})
        if pending_pix(ticket["numero"]):
            raise Rejected(400, {"errorCode": 49, "mensagem": "Já existe um pagamento Pix aguardando para este ticket"})
        sale = body.get("sale") or {}
        q = quote(ticket, sale.get("id"), sale.get("receipts"))
        owed = max(0, q["tarifa"] - q["tarifaPaga"])
        if owed == 0 or body.get("amount") != owed:
            raise Rejected(400, {"errorCode": 12, "mensagem": "Valor do Pix deve ser R$ %.2f" % (owed / 100.0)})
        t = now_ms()
        order = "PIX" + sha1(jstr(body.get("transactionId")))[:12].upper()
        pay = {"ticket": ticket["numero"], "udid": body.get("udid"), "garagem": gid, "criado": t, "data": t,
               "valorPago": owed, "valorDesconto": q["valorDesconto"],
               "idTransacao": body.get("transactionId"), "status": "WAITING_PAYMENT",
               "cpfCnpj": (body.get("customer") or {}).get("document") or "", "nsu": "", "codigoAutorizacao": "",
               "campoLivre": "PIX", "qrCodePix": pix_code(order, owed, base), "orderId": order,
               "limite": t + 10 * MIN + EXIT_MINUTES * MIN}
        keep(pay, q["notas"])
        return 200, {"ticket": ticket["numero"], "transactionId": pay["idTransacao"], "paymentId": "PAY" + order[3:],
                     "orderId": order, "qrcodePix": pay["qrCodePix"], "status": pay["status"],
                     "departureDateLimit": pay["limite"]}

    def payments(self, query, base):
        udid = query.get("udid") or ""
        if not any(query.get("apiKey") == sha1(udid + g["senha"]) for g in GARAGES.values()):
            raise Rejected(401, {"errorCode": 5, "mensagem": "apiKey inválida"})
        refresh_pix()
        wanted = query.get("idTransacao")
        rows = [p for p in PAYMENTS if p["udid"] == udid and (wanted is None or p["idTransacao"] == wanted)]
        answer = []
        for p in sorted(rows, key=lambda p: -p["data"]):
            garage = GARAGES[p["garagem"]]
            answer.append({"prepago": True, "ticket": p["ticket"], "data": p["data"],
                           "permanencia": TICKETS[p["ticket"]]["entrada"], "cnpjGaragem": garage["cnpj"],
                           "rps": p["rps"], "cpfCnpj": p["cpfCnpj"], "linkLogoGaragem": "",
                           "estaticonamento": garage["nome"], "valorPago": p["valorPago"],
                           "valorDesconto": p["valorDesconto"], "codigoAutorizacao": p["codigoAutorizacao"],
                           "nfseCodigoVerificacao": p["nfseCodigoVerificacao"], "nfseNumero": p["nfseNumero"],
                           "nsu": p["nsu"], "nfseQrCode": "%s/nfse/%s" % (base, p["nfseNumero"]),
                           "campoLivre": p["campoLivre"], "status": p["status"], "idTransacao": p["idTransacao"],
                           "qrCodePix": p["qrCodePix"]})
        return 200, answer


def seed_payment(ticket, udid, minutes_ago):
    """A card payment made earlier, so that a user's statement has something from the start."""
    t = now_ms() - minutes_ago * MIN
    paid = fare_for((t - ticket["entrada"]) // MIN)
    keep({"ticket": ticket["numero"], "udid": udid, "garagem": ticket["garagem"], "criado": t, "data": t,
          "valorPago": paid, "valorDesconto": 0, "idTransacao": "%d%s42" % (t, udid), "status": "PAID_AND_SYNC",
          "cpfCnpj": "", "nsu": "A1B2C3", "codigoAutorizacao": "A1B2C3", "qrCodePix": "", "campoLivre": ""}, [])


def urlsplit_key(qr):
    query = parse_qs(urlsplit(qr).query)
    return query["p"][0].split("|")[0] if "p" in query else (query.get("chNFe") or [qr])[0]


seed_payment(add_ticket(1, 240), "user-42", 90)
