/*
 * Template for parking screens. The fragment inflates a fixed layout and options menu, and once
 * the view exists it calls the subclass hooks in a fixed order. It also runs a barcode scan round
 * trip: it starts BarcodeActivity with request code 1001 and hands the returned BarcodeResult to
 * onBarcodeLido. The menu has a receipts entry that calls abrirComprovantes and a delete-card
 * entry that asks for confirmation before apagarCartao runs.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;

public abstract class BaseEstacionamentoFragment extends Fragment {
    public abstract void apagarCartao();

    public abstract void atualizarTotais();

    public abstract void carregarLista();

    public abstract void configurarListeners();

    public abstract String getNumeroCartao();

    public abstract void inicializarViews();

    public abstract void onBarcodeLido(BarcodeResult barcodeResult);

    public abstract void abrirComprovantes();

    /**
     * The launcher is registered in onCreate because registerForActivityResult must be called
     * before the fragment reaches STARTED. Its results go to FragmentFinishResultCallback, not to
     * onActivityResult.
     */
    public ActivityResultLauncher<Intent> launcher;

    /**
     * The argument becomes the BarcodeFormat extra. The scan result comes back through
     * onActivityResult, not through launcher.
     */
    public final void abrirScanner(int i) {
        Intent intent = new Intent(requireContext(), BarcodeActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        intent.putExtra("BarcodeFormat", i);
        intent.putExtra("BarcodeMessage", getString(R.string.mb_aponte_camera_barcode));
        intent.putExtra("GAScreenView", getString(R.string.mb_ga_scanner_de_ticket));
        intent.putExtra("FBScreenView", getString(R.string.mb_fb_sw_scanner_ticket));
        // 1001 must match the request code that onActivityResult checks.
        startActivityForResult(intent, 1001);
    }

    public final void mostrarAviso(String str) {
        new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.mb_atencao).setCancelable(false).setMessage(str).setPositiveButton(R.string.mb_ok, null).show();
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // -1 is RESULT_OK. A cancelled scan, another request code or a null intent is ignored.
        if (i == 1001 && i2 == -1 && intent != null) {
            onBarcodeLido((BarcodeResult) intent.getParcelableExtra("Barcode"));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        this.launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new FragmentFinishResultCallback(this));
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.mb_menu_bt_opcoes, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.mb_estacionamento_frag, viewGroup, false);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_bt_comprovantes) {
            ((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(requireView().getWindowToken(), 0);
            abrirComprovantes();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_bt_apagar_cartao) {
            ((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(requireView().getWindowToken(), 0);
            // "%s %s?" joins the message and the card's last four digits with a space and ends
            // with a question mark. Only the Sim button deletes; Nao just closes the dialog.
            new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.mb_apagar_cartao).setCancelable(false).setMessage(String.format("%s %s?", new Object[]{getString(R.string.mb_apagar_cartao_mensagem), CardUtils.lastFourDigits(getNumeroCartao())})).setPositiveButton(R.string.mb_sim, new ApagarCartaoClickListener(this)).setNegativeButton(getString(R.string.mb_nao), null).show();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem findItem = menu.findItem(R.id.menu_bt_apagar_cartao);
        // A null card number leaves the item as inflated. Otherwise the item is visible only when
        // the number is non-empty, so an empty string hides it.
        if (getNumeroCartao() != null) {
            findItem.setVisible(!getNumeroCartao().isEmpty());
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Subclasses can rely on this order: views exist before listeners are attached, and totals
        // are refreshed only after the list has loaded.
        inicializarViews();
        configurarListeners();
        carregarLista();
        atualizarTotais();
    }
}
