/*
 * Lazily created singleton that holds the API key and the host app's listener, which screens read
 * through getInstance. iniciarLeitor stores the key and then opens the barcode screen.
 */
package br.com.ralratro.mbleitornf;

import android.content.Context;
import android.content.Intent;

public class MBLeitorNF {

  private String apiKey;
  private static MBLeitorNF instance;

  private final Context context;

  private MBLeitorNFListener listener;

  public void setMBLeitorNFListener(MBLeitorNFListener listener) {
    this.listener = listener;
  }

  private MBLeitorNF(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Rejects a null context on every call, even once the instance exists; only the first context is
   * kept, as its application context.
   */
  public static MBLeitorNF getInstance(Context context) {
    if (context == null) {
      throw new IllegalArgumentException(
          "Não foi possível iniciar o MBLeitorNF. Context não pode ser nulo.");
    }
    if (instance == null) {
      instance = new MBLeitorNF(context);
    }
    return instance;
  }

  private void irParaLeitorNF() {
    Intent leitorNFActivity = new Intent(context, MBLBarcodeActivity.class);
    // NEW_TASK is needed because the start comes from an application context rather than an
    // activity; SINGLE_TOP reuses the screen if it is already on top.
    leitorNFActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(leitorNFActivity);
  }

  private void setApiKey(String chave) {
    // Null and empty keys are both stored as null, which the note screen treats as a missing key.
    apiKey = ((chave == null || chave.isEmpty()) ? null : chave);
  }

  public String getApiKey() {
    return apiKey;
  }

  public MBLeitorNFListener getMBLeitorNFListener() {
    return listener;
  }

  public void iniciarLeitor(String chave) {
    setApiKey(chave);
    irParaLeitorNF();
  }

  public enum TipoEvento {
    ERRO,
    AVISO,
    INFO
  }

  public enum TipoAcao {
    AcaoCameraEnvioOutraForma,
    AcaoWebviewEnvioOutraForma,
    AcaoFechar,
    AcaoVoltar
  }
}
