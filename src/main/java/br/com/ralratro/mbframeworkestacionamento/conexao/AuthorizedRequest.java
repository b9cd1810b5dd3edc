package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.util.DocumentUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * requisicao autenticada no linkc: faz o login quando necessario e salva e restaura o token, assim os subtipos ficam abstraidos dos detalhes de autenticacao
 *
 */
public abstract class AuthorizedRequest extends ApiRequest {
  public AuthorizedRequest (Context context, RequestCallback callback) {
    super(context, callback);
  }

  @Override
  public final String getBaseUrl () {
    return this.getGatewayUrl();
  }

  @Override
  public final Map getHeaders () {
    Map headers = new HashMap();
    headers.put("Accept", "application/vnd.linkc.com.br; version=1");
    /*hash do usuario e da senha utilizado como nome do arquivo de preferencias compartilhadas na qual o token fica salvo*/
    String prefsName =
        DocumentUtils.sha1Hex(
            MBFrameworkEstacionamento
                    .getInstance(this.context)
                    .getMBGaragemLinkc()
                    .getUsuarioGateway()
                + MBFrameworkEstacionamento
                    .getInstance(this.context)
                    .getMBGaragemLinkc()
                    .getSenhaGateway()
                + "MBFrameworkEstacionamento");
    SharedPreferences prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    /*recupera o token e a expiracao salvo nas preferencias compartilhadas*/
    String token = prefs.getString("linkc_token", "");
    long expiration = prefs.getLong("linkc_token_exp", 0);
    AuthToken authToken = new AuthToken(token, expiration);
    /*verifica se tem token salvo e se ele ainda esta valido*/
    if (authToken.token.equals("")
        || authToken.expiration.before(new Date(System.currentTimeMillis() + 5 * 60 * 1000L))) {
      /*se nao tiver um token valido faz o login e salva o novo token e expiracao*/
      AuthToken[] tokenLogin = new AuthToken[1];
      RespostaHolder callback = new RespostaHolder(tokenLogin);
      ApiRequest loginRequest = new LoginRequest(this.context, callback);
      Integer result = loginRequest.processRequest();
      if (loginRequest.callback != null) {
        if (result == 0) {
          loginRequest.callback.onSuccess(loginRequest);
        } else {
          loginRequest.callback.onFailure(loginRequest);
        }
      }
      tokenLogin[0].saveTo(prefs);
      token = tokenLogin[0].token;
    }
    /*insere o token nos headers*/
    headers.put("Authorization", String.format("Bearer %s", token));
    headers.put("Content-Type", "application/json");
    return headers;
  }

  @Override
  public final String getUrl () {
    return getGatewayUrl() + this.getEndpoint();
  }
}
