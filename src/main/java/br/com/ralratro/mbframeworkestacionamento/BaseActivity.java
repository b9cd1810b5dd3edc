package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Base of the framework's screens: the toolbar, the error and warning dialogs, and the switch
 * between a list's content and its empty state (lista_vazia_layout).
 */
public abstract class BaseActivity extends AppCompatActivity {

    public AlertDialog alertDialog;
    public AlertDialog dialog;
    public AlertDialog dialogAviso;

    public void setupToolbar(int titulo) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(titulo);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Log.e("BaseActivity", "N\u00e3o foi possivel configurar a toolbar, pois ela est\u00e1 null");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void showError(Activity activity, String mensagem) {
        showDialog(activity, R.string.mb_erro, mensagem);
    }

    public void showAlert(Activity activity, String mensagem) {
        showDialog(activity, R.string.mb_atencao, mensagem);
    }

    private void showDialog(Activity activity, int titulo, String mensagem) {
        if (activity.isFinishing()) return;
        alertDialog = new MaterialAlertDialogBuilder(activity).setTitle(titulo).setMessage(mensagem)
                .setPositiveButton(R.string.mb_ok, null).show();
    }

    /** Shows the content view with that id (null: none) and hides the empty state. */
    public void showContent(Integer layoutId) {
        setVisibility(R.id.lista_vazia_layout, View.GONE);
        if (layoutId != null) setVisibility(layoutId, View.VISIBLE);
    }

    /** Hides the content view with that id (null: none) and shows the empty state. */
    public void showEmptyState(Integer layoutId) {
        if (layoutId != null) setVisibility(layoutId, View.GONE);
        setVisibility(R.id.lista_vazia_layout, View.VISIBLE);
    }

    private void setVisibility(int id, int visibility) {
        View view = findViewById(id);
        if (view != null) view.setVisibility(visibility);
    }
}
