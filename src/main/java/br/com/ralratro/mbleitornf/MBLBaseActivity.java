/*
 * Base activity that applies the library theme and offers shared helpers: toolbar setup with an up
 * arrow that finishes the screen, and a set of non-cancelable single-button dialogs. The dialog
 * overloads with no title argument use the generic error title. Only the overloads that take a
 * listener run code when the button is pressed, which MBLBarcodeActivity uses to close itself.
 */
package br.com.ralratro.mbleitornf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class MBLBaseActivity extends AppCompatActivity {
    private static String TAG = "BaseActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied after super.onCreate but before a subclass calls setContentView, so the
        // subclass's views are inflated with this theme.
        setTheme(R.style.MBLAppTheme);
    }

    /**
     * Call after setContentView, since the toolbar is looked up by id in the current layout. A
     * layout without it only logs an error.
     */
    public void configurarToolbar(String titulo) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(titulo);
            setSupportActionBar(toolbar);
            // Non-null here because setSupportActionBar was just called. The up arrow it enables
            // ends in onSupportNavigateUp.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Log.e(TAG, "Não foi possivel configurar a toolbar, pois ela está null");
        }
    }

    public void configurarToolbar(int titulo) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(titulo);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Log.e(TAG, "Não foi possivel configurar a toolbar, pois ela está null");
        }
    }

    /**
     * A null button listener only dismisses the dialog. setCancelable(false) means back and
     * outside taps cannot close it.
     */
    public void exibirMensagem(Context context, int titulo, int mensagem) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mbl_entendi, null)
                .show();
    }

    public void exibirMensagem(Context context, int titulo, String mensagem) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mbl_entendi, null)
                .show();
    }

    public void exibirMensagem(Context context, int mensagem) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.mbl_titulo_ocorreu_um_erro)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mbl_entendi, null)
                .show();
    }

    public void exibirMensagem(Context context, String mensagem) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.mbl_titulo_ocorreu_um_erro)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mbl_entendi, null)
                .show();
    }

    /**
     * The given listener runs when the only button is pressed. With the dialog non-cancelable,
     * that button is the only way to close it.
     */
    public void exibirMensagem(Context context, int mensagem, DialogInterface.OnClickListener onClickListener) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.mbl_titulo_ocorreu_um_erro)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mbl_entendi, onClickListener)
                .setCancelable(false)
                .show();
    }

    public void exibirMensagem(Context context, int titulo, int mensagem, DialogInterface.OnClickListener onClickListener) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mbl_entendi, onClickListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Up navigation finishes this activity instead of going to a parent screen, and returns true
     * to mark it handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
