/*
 * Shows a list of parking coupons passed in the fragment arguments and, when one is tapped,
 * records analytics for the choice and opens VerCupomActivity for it. The coupon list goes from
 * the arguments into a CupomAdapter, which also gets a CupomClickListener bound to this fragment.
 * Tapping a row reads the coupon back from the adapter's items at the same position. The host
 * context must implement CupomSelectionListener, or attaching fails.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import br.com.ralratro.mbframeworkestacionamento.adapters.CupomAdapter;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import java.util.ArrayList;

public class CuponsListFragment extends ListFragment {
    public CupomAdapter adapter;
    public CupomSelectionListener listener;

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The cast is done here so a host that does not implement the interface fails as soon
            // as it attaches, not later on first use.
            listener = (CupomSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnCupomSelecionadoListener");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must be set and carry this key. The list itself is handed to the adapter.
        ArrayList<MBCupomEstacionamentoWPS> cupons = args.getParcelableArrayList("cuponsEstacionamento");

        adapter = new CupomAdapter(getActivity(), cupons);

        adapter.clickListener = new CupomClickListener(this);

        setListAdapter(adapter);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mb_lista, container, false);
        ((ListView) view.findViewById(android.R.id.list)).setScrollingCacheEnabled(false);

        return view;
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        MBCupomEstacionamentoWPS cupom = (MBCupomEstacionamentoWPS) adapter.items.get(position);
        Activity activity = requireActivity();
        int categoria = R.string.mb_fb_cat_cupom_estacionamento;
        String idCupom = cupom.getIdCupom();
        EventBundleBuilder evento = EventTracker.buildSelectListItemEvent(activity, categoria);
        // String.valueOf turns a null id into the text "null" rather than failing; the "" +
        // concatenation below does the same.
        evento.params.putString("cupom_id", String.valueOf(idCupom));
        EventTracker.trackPaymentEvent(activity, evento);
        EstacionamentoAnalytics.trackEventWithCoupon(activity, activity.getString(R.string.mb_ga_cupons_estacionamento),
                activity.getString(R.string.mb_ga_selecionou_cupom_estacionamento), null, null, "" + cupom.getIdCupom());
        Intent intent = new Intent(activity, VerCupomActivity.class);
        intent.putExtra("cupom", cupom);
        // Started through the activity with request code 1001, so the result is delivered to the
        // activity's onActivityResult, not to this fragment's.
        activity.startActivityForResult(intent, 1001);
    }
}
