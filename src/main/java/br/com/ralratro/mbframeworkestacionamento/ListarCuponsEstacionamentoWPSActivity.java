/*
 * Shows parking coupons received in the intent extra "cuponsEstacionamento" inside a
 * CuponsListFragment, or an empty-state message when the extra is missing or empty. When a screen
 * opened with request code 1001 returns RESULT_OK and an intent, the chosen coupon is recorded to
 * both trackers and passed back to this activity's caller as RESULT_OK with the same "cupom"
 * extra, and this screen finishes.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import java.util.ArrayList;

public class ListarCuponsEstacionamentoWPSActivity extends BaseActivity implements CupomSelectionListener {

    /**
     * May end up null, since getParcelableArrayListExtra returns null when the extra is absent;
     * the check in onCreate covers that case.
     */
    public ArrayList cupons;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_lista_cupons_estacionamento);
        setupToolbar(R.string.mb_actionbar_cupons);

        cupons = new ArrayList();

        Intent p = getIntent();
        if (p != null) {
            cupons = p.getParcelableArrayListExtra("cuponsEstacionamento");
        }
        int msg = R.string.mb_nao_ha_cupons;
        TextView emptyStateText = (TextView) findViewById(R.id.lista_vazia_texto);
        if (emptyStateText != null) emptyStateText.setText(msg);

        // Both a null list and a list of size 0 fall through to the empty state.
        if(cupons != null && cupons.size() != 0) {
            // Returning here skips the empty state.
            ListarCuponsEstacionamentoWPSActivity.this.addListFragment(cupons);
            return;
        }

        showContent(null);
        showEmptyState(R.id.cupons_estacionamento_wrapper_layout);
    }

    @Override
    public final void onResume() {
        // Both trackers are called before super.onResume.
        EstacionamentoAnalytics.trackScreenView(this,
                getString(R.string.mb_ga_cupons_estacionamento), null, null);
        EventTracker.trackScreen(this,
                getString(R.string.mb_fb_sw_cupons_estacionamento));
        super.onResume();
    }

    private void addListFragment(ArrayList cupons){
        // The fragment gets the same list through its arguments, under the same key the intent
        // used.
        ListFragment list = new CuponsListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("cuponsEstacionamento", cupons);
        list.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace instead of add, so running this again leaves at most one list fragment in the
        // container.
        fragmentTransaction.replace(R.id.cupons_estacionamento_lista_frag, list);
        fragmentTransaction.commit();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1001 with RESULT_OK is handled; any other result, or an OK without
        // data, leaves this screen open.
        if(requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                // The returned intent is expected to carry the coupon under "cupom"; its id is
                // read immediately below.
                MBCupomEstacionamentoWPS cupomSelecionado = data.getParcelableExtra("cupom");

                //Event Tracker - Cupom aplicado
                EventBundleBuilder eventBuilder = new EventBundleBuilder(R.string.mb_fb_cat_cupom_estacionamento, this,"aplicar_desconto");
                // The coupon id is stored as a string in the event parameters.
                eventBuilder.params.putString("cupom_id", String.valueOf(cupomSelecionado.getIdCupom()));
                EventTracker.trackPaymentEvent(this , eventBuilder);

                //Event Analytics - Cupom aplicado
                EstacionamentoAnalytics.trackEventWithCoupon(this,
                        getString(R.string.mb_ga_cupons_estacionamento),
                        getString(R.string.mb_ga_aplicou_cupom_estacionamento),
                        null,
                        null,
                        cupomSelecionado.getIdCupom() + "");

                // The coupon is forwarded under the same "cupom" key, so the caller reads it the
                // same way this activity did.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("cupom", cupomSelecionado);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    }
}
