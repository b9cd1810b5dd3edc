/*
 * Handles a tap on a coupon row. It reads the coupon stored as the view's tag and logs an
 * apply-discount event with the coupon id to both analytics trackers. It then hands the coupon
 * back to whoever launched the host activity, by finishing that activity with RESULT_OK and the
 * coupon under the "cupom" extra.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventBundleBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public final class CupomClickListener implements View.OnClickListener{
    public final CuponsListFragment fragment;

    @Override
    public final void onClick(View v) {
        // Each row's view carries its coupon as the tag.
        MBCupomEstacionamentoWPS cupom = (MBCupomEstacionamentoWPS)v.getTag();
        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // the click arrives.
        Activity activity = this.fragment.requireActivity();

        EventBundleBuilder bundleBuilder = new EventBundleBuilder(R.string.mb_fb_cat_cupom_estacionamento, activity, "aplicar_desconto");
        // getIdCupom is sent to both trackers through String.valueOf, so both receive the id in
        // the same text form.
        bundleBuilder.params.putString("cupom_id", String.valueOf(cupom.getIdCupom()));
        EventTracker.trackPaymentEvent(activity, bundleBuilder);
        EstacionamentoAnalytics.trackEventWithCoupon(activity, activity.getString(R.string.mb_ga_cupons_estacionamento), activity.getString(R.string.mb_ga_aplicou_cupom_estacionamento), null, null, String.valueOf(cupom.getIdCupom()));

        Intent intent = new Intent();
        intent.putExtra("cupom", cupom);
        // The result must be set before finish, or the launching screen does not receive the
        // coupon.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    public CupomClickListener(CuponsListFragment fragment) {
        this.fragment = fragment;
    }
}
