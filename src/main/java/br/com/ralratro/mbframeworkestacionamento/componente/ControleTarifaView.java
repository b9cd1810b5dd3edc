/*
 * Inflates a fare layout into this LinearLayout, caches its child views and keeps a long discount
 * title cut to two lines behind a see-more button. Both constructors inflate before any field is
 * read. refreshTruncation has to run after the title text changes, and a click on the button
 * undoes its clamp.
 */
package br.com.ralratro.mbframeworkestacionamento.componente;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;

public class ControleTarifaView extends LinearLayout {

    public LinearLayout wrapperTarifa;
    public TextView valorTarifa;
    public Button verMaisButton;
    public TextView tituloDesconto;

    public ControleTarifaView(Context context) {
        super(context);
        initViews(context);
    }

    public final void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mb_tarifa_view, this);

        wrapperTarifa = findViewById(R.id.wrapper_tarifa_normal);
        valorTarifa = findViewById(R.id.pagamento_tarifa_ticket);
        verMaisButton = findViewById(R.id.bt_ver_mais);
        tituloDesconto = findViewById(R.id.titulo_desconto_aplicado);

        verMaisButton.setOnClickListener(this::onVerMaisClick);
    }

    public ControleTarifaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Lifts the two-line clamp so the whole title shows, then hides the button because nothing is
     * left to expand.
     */
    private void onVerMaisClick(View v) {
        tituloDesconto.setMaxLines(Integer.MAX_VALUE);
        verMaisButton.setVisibility(GONE);
    }

    public final void refreshTruncation() {
        // Posted so the count is read after the new text has been laid out. A 3-line title is cut
        // to 2 lines, the button appears and its tag holds 3.
        tituloDesconto.post(() -> {
            int linesCount = tituloDesconto.getLineCount();
            if (linesCount > 2) {
                tituloDesconto.setMaxLines(2);
                verMaisButton.setTag(linesCount);
                verMaisButton.setVisibility(VISIBLE);
            } else {
                verMaisButton.setVisibility(GONE);
            }
        });
    }

}
