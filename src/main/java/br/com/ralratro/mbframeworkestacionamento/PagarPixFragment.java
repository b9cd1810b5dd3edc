/*
 * Base for screens that show a Pix payment code. Subclasses supply the code through getCodigoPix.
 * The fragment copies the code field to the clipboard, checks whether the host
 * PagarTicketPixActivity has its confirm dialog open, and reports a screen view to both analytics
 * helpers on every resume. The timer is cancelled on pause but never created here.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

public abstract class PagarPixFragment extends Fragment {

    public ImageView copyButtonView;
    public TextView tituloView;

    public TextView valorView;
    public ProgressBar progressBar;
    public ImageView qrCodeView;
    /**
     * copiarCodigoPix reads this field and anchors its Snackbar to it, so a subclass must bind it
     * before the copy action is used.
     */
    public EditText codigoPixView;

    public CountDownTimer timer;

    public abstract String getCodigoPix();

    public final void copiarCodigoPix() {
        ClipboardManager clipboardManager = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is what the EditText currently shows, not a fresh getCodigoPix value.
        ClipData clip = ClipData.newPlainText("Pix", codigoPixView.getText());
        clipboardManager.setPrimaryClip(clip);

        // From Android 13 the system shows its own clipboard confirmation, so the Snackbar appears
        // only on S_V2 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            Snackbar.make(codigoPixView, R.string.mb_aviso_codigo_copiado, Snackbar.LENGTH_SHORT).show();
        }
    }

    public boolean isDialogoAberto() {
        // Any other host activity counts as having no dialog open.
        if (requireActivity() instanceof PagarTicketPixActivity) {
            Dialog dialog = ((PagarTicketPixActivity) requireActivity()).confirmDialog;
            return dialog != null && dialog.isShowing();
        }
        return false;
    }

    @Override
    public void onPause() {
        // Cancelling on pause stops the countdown while the screen is hidden. A null timer means
        // none was started.
        if (timer != null) timer.cancel();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Tracking runs in onResume, so it fires every time the user returns to the screen, not
        // only the first time.
        super.onResume();

        // Rastrear a tela
        EstacionamentoAnalytics.trackScreenView(
            requireContext(),
            getString(R.string.mb_ga_pagar_estacionamento_pix),
                getCodigoPix(),
            MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca()
        );
        EventTracker.trackScreen(requireContext(), getString(R.string.mb_fb_sw_pagar_estacionamento_pix));
    }
}
