package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import java.util.ArrayList;
import java.util.Date;

/**
 * Example of another host program using the library's other Nepos entry points (the Flutter
 * plug-in uses only iniciarNeposComGaragem and the statement): extra "entrada" picks
 * "fragmento" (iniciarNeposFragmentComGaragem into this screen's container), "pix" or "pixFragmento"
 * (a pending Pix order reopened by iniciarNeposParaExibirTransacao or its fragment variant, from the
 * extras identificacaoIntegracao, identificacaoMidia, urlValidacao and valor). The garage comes
 * from the extras urlGateway, idEstacionamento and trackingId; errors land in erro.
 */
public class NeposHostActivity extends AppCompatActivity implements Callback {
  public static final int CONTAINER = 0x7f0a7777;
  public String erro;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.MBAppTheme);
    super.onCreate(savedInstanceState);
    FrameLayout container = new FrameLayout(this);
    container.setId(CONTAINER);
    setContentView(container);
    MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(this);
    MBGaragemNepos garagem = new MBGaragemNepos(extra("urlGateway"), extra("idEstacionamento"),
        extra("trackingId"), "Garagem do host", 30);
    ArrayList<MBMeioPagamento> meios = new ArrayList<>();
    meios.add(new MBMeioPagamento("Cartão", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao));
    meios.add(new MBMeioPagamento("PIX", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix));
    String entrada = extra("entrada");
    if (entrada.equals("fragmento")) {
      framework.iniciarNeposFragmentComGaragem(garagem, "host-user", true, meios, this,
          getSupportFragmentManager(), CONTAINER);
    } else {
      int valor = Integer.parseInt(extra("valor"));
      Date entradaCarro = new Date(System.currentTimeMillis() - 30 * 60 * 1000);
      if (entrada.equals("pix")) {
        framework.iniciarNeposParaExibirTransacao(garagem, "host-user", meios,
            extra("identificacaoIntegracao"), extra("identificacaoMidia"), extra("urlValidacao"), valor,
            entradaCarro, this);
      } else {
        framework.iniciarFragmentNeposParaExibirTransacao(garagem, "host-user", meios,
            extra("identificacaoIntegracao"), extra("identificacaoMidia"), extra("urlValidacao"), valor,
            entradaCarro, this, getSupportFragmentManager(), CONTAINER);
      }
    }
  }

  private String extra(String name) {
    return String.valueOf(getIntent().getStringExtra(name));
  }

  @Override
  public void onSuccess() {
  }

  @Override
  public void onError(Exception e) {
    erro = e.getMessage();
  }
}
