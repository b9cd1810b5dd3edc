/*
 * Wraps an AlertDialog that shows a loading layout with a custom style. The dialog is built fresh
 * on every show(), so a cancelable flag set beforehand only takes effect on the next show.
 */
package br.com.ralratro.mbleitornf.componentes;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import br.com.ralratro.mbleitornf.R;

public class MBLCustomLoadingDialog
{

    /**
     * Stays null until show() runs, so dismiss() and isShowing() must be called only after show().
     */
    private       AlertDialog alertDialog;
    private final Activity    activity;
    /**
     * Starts true, so the user can cancel the dialog unless setCancelable(false) is called before
     * show().
     */
    private       boolean     calcelavel = true;

    public MBLCustomLoadingDialog(Activity activity)
    {
        this.activity = activity;
    }

    public void dismiss()
    {
        this.alertDialog.dismiss();
    }

    public boolean isShowing()
    {
        return this.alertDialog.isShowing();
    }

    public void setCancelable(boolean cancelavel)
    {
        this.calcelavel = cancelavel;
    }

    public void show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.MBLCustomLoadingDialogStyle);
        View                view    = this.activity.getLayoutInflater().inflate(R.layout.mbl_custom_loading_dialog, null);

        builder.setView(view);
        builder.setCancelable(this.calcelavel);

        this.alertDialog = builder.create();
        this.alertDialog.show();
    }

}
