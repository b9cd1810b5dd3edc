/*
 * Handles the result of a request made by the parking framework. On success it unblocks the garage
 * and, if the garage had been blocked, replays the action the host asked for; on failure it may
 * block the garage and report an error. The provider is read from the integer
 * estacionamento_ativado in the MBFrameworkEstacionamento shared preferences, and the action from
 * acaoSolicitada. For the actions that have a fragment version, it opens a fragment when a
 * fragment manager and a non-zero container id were stored, and an activity otherwise.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;

import br.com.ralratro.mbframeworkestacionamento.conexao.ApiRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;

public final class EstacionamentoConexaoListener implements RequestCallback {
  public final MBFrameworkEstacionamento estacionamento;
  public final Context context;

  public EstacionamentoConexaoListener(MBFrameworkEstacionamento estacionamento, Context context) {
    this.estacionamento = estacionamento;
    this.context = context;
  }

  // Once the garage is unblocked, resumes the action that was requested for the active parking provider
  @Override
  public void onSuccess(ApiRequest conexao) {
    // The blocked flag is read before it is cleared, so the replay below runs only when this
    // success follows a blocked state. If the garage was not blocked, it simply stays unblocked
    // and nothing opens.
    boolean garagemBloqueada = estacionamento.isGaragemBloqueada();
    estacionamento.bloqueiaGaragem(false);
    if (garagemBloqueada) {
      SharedPreferences preferences = context.getSharedPreferences("MBFrameworkEstacionamento", Context.MODE_PRIVATE);
      // A missing preference reads as 0. Any provider or action value that matches no constant
      // falls through every branch, and nothing is opened.
      if (preferences.getInt("estacionamento_ativado", 0) == MBFrameworkEstacionamento.WPS) {
        if (estacionamento.acaoSolicitada == MBFrameworkEstacionamento.WPS_ACAO_ABRIR_EXTRATO) {
          estacionamento.irParaExtratoWPS();
        } else if (estacionamento.acaoSolicitada == MBFrameworkEstacionamento.WPS_ACAO_ABRIR_TRANSACAO_PIX_PENDENTE) {
          // The fragment route needs both a non-null fragmentManager and a container id other than
          // 0. If either is missing, the pending Pix transaction opens as an activity.
          if (estacionamento.fragmentManager != null && estacionamento.fragmentContainerView != 0) {
            estacionamento.irParaFragmentWPSTransacaoPixPendente(estacionamento.fragmentManager, estacionamento.fragmentContainerView, estacionamento.transacaoPixWPSPendente);
          } else {
            estacionamento.irParaTransacaoPixWPSPendente(estacionamento.transacaoPixWPSPendente);
          }
        } else if (estacionamento.acaoSolicitada == MBFrameworkEstacionamento.WPS_ACAO_ABRIR_ESTACIONAMENTO) {
          if (estacionamento.fragmentManager != null && estacionamento.fragmentContainerView != 0) {
            estacionamento.irParaFragmentWps(estacionamento.fragmentManager, estacionamento.fragmentContainerView);
          } else {
            estacionamento.irParaEstacionamentoWPS();
          }
        }
      } else if (preferences.getInt("estacionamento_ativado", 0) == MBFrameworkEstacionamento.LINKC) {
        if (estacionamento.acaoSolicitada == MBFrameworkEstacionamento.LINKC_ACAO_ABRIR_EXTRATO) {
          estacionamento.irParaExtratoLinkc();
        } else if (estacionamento.acaoSolicitada == MBFrameworkEstacionamento.LINKC_ACAO_ABRIR_ESTACIONAMENTO) {
          if (estacionamento.fragmentManager != null && estacionamento.fragmentContainerView != 0) {
            estacionamento.irParaFragmentLinkc(estacionamento.fragmentManager, estacionamento.fragmentContainerView);
          } else {
            estacionamento.irParaEstacionamentoLinkc();
          }
        }
      } else if (preferences.getInt("estacionamento_ativado", 0) == MBFrameworkEstacionamento.NEPOS) {
        if (estacionamento.acaoSolicitada == MBFrameworkEstacionamento.NEPOS_ACAO_ABRIR_EXTRATO) {
          estacionamento.irParaExtratoNepos();
        } else if (estacionamento.acaoSolicitada == MBFrameworkEstacionamento.NEPOS_ACAO_ABRIR_TRANSACAO_PIX_PENDENTE) {
          if (estacionamento.fragmentManager != null && estacionamento.fragmentContainerView != 0) {
            estacionamento.irParaFragmentNeposTransacaoPixPendente(estacionamento.fragmentManager, estacionamento.fragmentContainerView, estacionamento.transacaoPixNeposPendente);
          } else {
            estacionamento.irParaTransacaoPixNeposPendente(estacionamento.transacaoPixNeposPendente);
          }
        } else if (estacionamento.acaoSolicitada == MBFrameworkEstacionamento.NEPOS_ACAO_ABRIR_ESTACIONAMENTO) {
          if (estacionamento.fragmentManager != null && estacionamento.fragmentContainerView != 0) {
            estacionamento.irParaFragmentNepos(estacionamento.fragmentManager, estacionamento.fragmentContainerView);
          } else {
            estacionamento.irParaEstacionamentoNepos();
          }
        }
      }
    }
  }

  @Override
  public void onFailure(ApiRequest conexao) {
    // While the garage is blocked, a 403 or a status code of 0 keeps it blocked. If a callback is
    // registered, the startup error is also reported through its onError.
    if (estacionamento.isGaragemBloqueada()) {
      if (conexao.statusCode == HttpURLConnection.HTTP_FORBIDDEN || conexao.statusCode == 0) {
        estacionamento.bloqueiaGaragem(true);
        if (estacionamento.callback != null) {
          String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. Garagem Bloqueada";
          CallbackErrorUtil.notifyError(mensagem, estacionamento.callback);
        }
      }
    } else if (conexao.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
      estacionamento.bloqueiaGaragem(true);
    }
  }
}
