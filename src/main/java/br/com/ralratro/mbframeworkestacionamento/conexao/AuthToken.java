package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AuthToken {
  /** formato ISO 8601 das datas salvas */
  public static final SimpleDateFormat ISO_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
  public static final String LOG_TAG = "q";
  /** token linkc */
  public final String token;
  /** expiracao do token como data */
  public final Date expiration;

  /** le o token e a expiração salvo em String e cria um objeto */
  public AuthToken (String token, String expiration) {
    this.token = token == null ? "" : token;
    this.expiration = expiration == null || expiration.equals("") ? new Date(0) : parseIsoDate(expiration);
  }

  /** converte a string em data */
  public static Date parseIsoDate (String isoDate) {
    try {
      return AuthToken.ISO_FORMAT.parse(isoDate);
    } catch (ParseException e) {
      Log.e(AuthToken.LOG_TAG, "formatarIso: erro ao ler data salva", e);
      return new Date(0);
    }
  }

  public AuthToken (String token, long expiration) {
    this.token = token == null ? "" : token;
    this.expiration = new Date(expiration);
  }

  /** salva o token e a data que ele vence */
  public final void saveTo (SharedPreferences prefs) {
    prefs
        .edit()
        .putString("linkc_token", this.token)
        .putLong("linkc_token_exp", this.expiration.getTime())
        .apply();
  }
}
