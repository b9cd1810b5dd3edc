/*
 * Builds a dialog that offers to retry loading through alternative URLs, keeping a single inflated
 * layout and builder for the object's whole life. The caller sets the current and total attempt
 * counts and the button listeners, then calls show(). show() refreshes the texts from the counts,
 * detaches the shared view from any earlier dialog, and creates a new AlertDialog. Once the
 * current attempt passes the total, the retry button is hidden and the title and message change to
 * the no-alternatives text.
 */
package br.com.ralratro.mbleitornf.componentes;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.ralratro.mbleitornf.R;

import com.google.android.material.button.MaterialButton;

public class MBLUrlAlternativaDialog
{

    private       AlertDialog  alertDialog;
    /**
     * One-based number of the alternative about to be tried; it is compared against
     * alternativasTotais when the texts are refreshed.
     */
    private       int          alternativaAtual;
    /**
     * Number of alternatives available; with the default 0, any positive current attempt counts as
     * out of alternatives.
     */
    private       int          alternativasTotais;
    private       MaterialButton botaoAlternativas;
    private       boolean      cancelavel = true;
    private       TextView     descricao;
    private       AlertDialog.Builder builder;
    private final Activity            activity;
    /**
     * Inflated once in the constructor and reused by every dialog that show() creates, so
     * listeners set on its buttons persist across shows.
     */
    private       View                view;
    private TextView titulo;

    public MBLUrlAlternativaDialog(Activity activity)
    {
        this.activity = activity;
        this.view = this.activity.getLayoutInflater().inflate(R.layout.mbl_url_alternativa_dialog, null);

        this.builder = new AlertDialog.Builder(
                this.activity,
                R.style.MBLCustomLoadingDialogStyle
        );
        this.builder.setView(this.view);
    }

    /**
     * Must run before the dialog is created so that the texts and the button visibility match the
     * current counts.
     */
    private void configurarBotaoTentativas()
    {
        this.botaoAlternativas = this.view.findViewById(R.id.botao_dialog_tentativa_alternativa);
        this.titulo = this.view.findViewById(R.id.titulo_dialog);
        this.descricao = this.view.findViewById(R.id.descricao_dialog);

        // With current 3 and total 2, the alternatives are used up, so the retry button is hidden
        // and the exhausted-state texts are shown.
        if (this.alternativaAtual > this.alternativasTotais)
        {
            this.botaoAlternativas.setVisibility(View.GONE);

            this.titulo.setText(R.string.mbl_titulo_alerta_sem_alternativa);
            this.descricao.setText(R.string.mbl_mensagem_alerta_sem_alternativas);
        }
        else
        {
            // With more than one alternative the label carries both counts, for example current 1
            // and total 3 fill the placeholders with "1" and "3"; a single alternative uses the
            // plain label.
            if (this.alternativasTotais > 1)
            {
                this.botaoAlternativas.setText(
                        this.activity.getString(
                                R.string.mbl_botao_alerta_tentar_varias_alternativas,
                                String.valueOf(this.alternativaAtual),
                                String.valueOf(this.alternativasTotais)
                        )
                );
            }
            else
            {
                this.botaoAlternativas.setText(
                        this.activity.getString(R.string.mbl_botao_alerta_tentar_alternativa)
                );
            }
        }

    }

    /**
     * Relies on show() having created alertDialog; calling it before then dereferences null.
     */
    public void dismiss()
    {
        this.alertDialog.dismiss();
    }

    public boolean isShowing()
    {
        return this.alertDialog.isShowing();
    }

    public void setAlternativaAtual(int alternativaAtual)
    {
        this.alternativaAtual = alternativaAtual;
    }

    public void setAlternativasTotais(int alternativasTotais)
    {
        this.alternativasTotais = alternativasTotais;
    }

    public void setBotaoAlternativaOnClickListener(View.OnClickListener listener)
    {
        this.view.findViewById(R.id.botao_dialog_tentativa_alternativa)
                .setOnClickListener(listener);
    }

    public void setBotaoDesistirOnClickListener(View.OnClickListener listener)
    {
        this.view.findViewById(R.id.botao_dialog_desistir).setOnClickListener(
                listener);
    }

    public void setBotaoVoltarOnClickListener(View.OnClickListener listener)
    {
        this.view.findViewById(R.id.botao_dialog_voltar).setOnClickListener(
                listener);
    }

    public void setCancelable(boolean cancelavel)
    {
        this.cancelavel = cancelavel;
    }

    /**
     * Each call creates a new AlertDialog from the same builder and view, so a changed cancelable
     * flag or changed counts apply only from the next call on.
     */
    public void show()
    {
        this.builder.setCancelable(this.cancelavel);
        configurarBotaoTentativas();

        // A view can have only one parent. After an earlier show the view is still attached to the
        // previous dialog's container, and adding it again without removing it would throw.
        if (this.view.getParent() != null)
        {
            ((ViewGroup) this.view.getParent()).removeView(this.view);
        }

        this.alertDialog = this.builder.create();
        this.alertDialog.show();
    }

}
