/*
 * Pays a ticket directly against the local Linkc server on port 8704, outside the app, so a later
 * test finds a payment already made. payEarlier logs in with the rig's credentials, uses the
 * bearer token to look up the stay's transaction, then posts a card payment tagged with the user
 * id; get and send carry the plain HTTP exchange.
 */
package br.com.ralratro.mbframeworkestacionamento;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;

/** Calls to the Linkc stand-in made outside the app: a payment made on an earlier visit. */
final class LinkcGateway {
  private static final String URL = "http://127.0.0.1:8704";

  private LinkcGateway() {}

  /** Pays a ticket by card for that user, as the app would have on an earlier visit. */
  static void payEarlier(String ticket, String userId) throws Exception {
    String basic = Base64.getEncoder().encodeToString(
        (LinkcRig.USER + ":" + LinkcRig.PASSWORD).getBytes(StandardCharsets.UTF_8));
    // Login answers with a JSON token, which every later call carries as a Bearer header.
    String bearer = "Bearer " + new JSONObject(send("POST", URL + "/auth/login", "Basic " + basic, "{}")).getString("token");
    String transacao = new JSONObject(get(URL + "/permanencias?ticket=" + ticket, bearer))
        .getJSONObject("permanencia").getString("transacao");
    JSONObject card = new JSONObject().put("numero", "4111111111111111").put("portador", "ANA").put("validade", "12/2030")
        .put("bandeira", "Visa").put("tokeniza", false).put("codigo_seguranca", "123");
    // The tag is the user id, so the statement opened for that user lists this payment.
    send("POST", URL + "/permanencia_pagamentos", bearer, new JSONObject().put("permanencia_pagamento",
        new JSONObject().put("transacao", transacao).put("cartao_credito", card).put("tag", userId)).toString());
  }

  static String get(String url, String authorization) throws Exception {
    // Pipes, as in NFC-e receipt links, are percent-encoded before the URL is built.
    return send("GET", url.replace("|", "%7C"), authorization, null);
  }

  private static String send(String method, String url, String authorization, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("Accept", "application/vnd.linkc.com.br; version=1");
    if (authorization != null) {
      c.setRequestProperty("Authorization", authorization);
    }
    if (body != null) {
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    // HttpURLConnection throws here on an error status, so a failed call fails the test instead of
    // returning an error body.
    try (InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
