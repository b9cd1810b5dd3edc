/*
 * Checks and requests the runtime permissions needed for beacon scanning, and reports whether
 * Bluetooth can be used. requestPermissions covers foreground access: fine location plus Bluetooth
 * scan from Android 12 (S) on, and fine location alone before that. requestPermissionsBackground
 * covers background location; it asks for fine location first and only then, from Android 10 (Q),
 * shows a caller-built dialog whose dismissal sends the background request. Grants come back to
 * the activity's permission result callback under request code 1 or 2, not to this class.
 */
package tech.galvero.sdk.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import org.altbeacon.beacon.BeaconManager;

public class PermissionManager {

    /**
     * Used only by verifyBluetooth, both to look up the beacon manager and as the context the
     * dialogs are built on.
     */
    private Context context;

    /**
     * Request codes passed to Activity.requestPermissions. The activity's result callback sees 1
     * for foreground requests, including the combined fine plus background request below Android
     * 11, and 2 for the separate background request.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 2;

    public PermissionManager(Context context) {
        this.context = context;
    }

    /**
     * Returns false only when the system says a rationale should be shown first, leaving the
     * explanation to the caller. True means either everything was already granted or a request was
     * sent, and that request's result arrives asynchronously.
     */
    protected boolean requestPermissions(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A request is sent when either permission is missing; nothing is asked only when both
            // are granted.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                // The rationale is checked for Bluetooth scan only, even when fine location is the
                // missing permission; both permissions are then asked for in one request.
                if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN }, PERMISSION_REQUEST_FINE_LOCATION);
                } else {
                    return false;
                }
            }
        } else if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Example: on Android 11 with fine location denied once, the rationale flag is true,
            // so no request is made and false is returned.
            if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            } else {
                return false;
            }
        }
        return true;

    }

    /**
     * Both dialog builders are supplied unshown; this method sets their OK button and dismiss
     * listener, overwriting any the caller set. locationServiceDialog may be null, in which case
     * its branches show nothing.
     */
    protected void requestPermissionsBackground(final Activity activity,
                                                AlertDialog.Builder accessFineDialog, AlertDialog.Builder locationServiceDialog) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // On the first request, or after a permanent denial, no rationale is due and the
            // request goes straight to the system.
            if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // From Android 11, background location is left out of this request; it is asked
                // later, by the dialog path below, once fine location is held.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                }
            } else if (locationServiceDialog != null) {
                locationServiceDialog.setPositiveButton(android.R.string.ok, null);
                locationServiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }

                });
                locationServiceDialog.show();
            }
            // Stops here whenever fine location is missing, so the background steps below always
            // run with fine location granted.
            return;
        }

        // Below Android 10 there is no separate background permission to ask for, so holding fine
        // location is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // accessFineDialog is dereferenced without a check, so it must be non-null whenever a
        // rationale is due. From Android 11 (R) background location was not asked together with
        // fine location, so it is explained and asked here before any refusal too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                || activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

            accessFineDialog.setPositiveButton(android.R.string.ok, null);
            // The background request is sent only when the dialog is dismissed, so the user sees
            // the explanation first.
            accessFineDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            PERMISSION_REQUEST_BACKGROUND_LOCATION);
                }

            });
            accessFineDialog.show();
        } else if (locationServiceDialog != null) {
            locationServiceDialog.setPositiveButton(android.R.string.ok, null);
            locationServiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }

            });
            locationServiceDialog.show();
        }
    }

    /**
     * A null title or message falls back to a built-in default text. If Bluetooth is available,
     * nothing is shown.
     */
    protected void verifyBluetooth(String title, String message) {
        try {
            if (!BeaconManager.getInstanceForApplication(context).checkAvailability()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title != null ? title : "Bluetooth não está ativado");
                builder.setMessage(message != null ? message : "Habilite o bluetooth para ter a melhor experiência");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        } catch (
                RuntimeException e) {
            // A RuntimeException from the manager lookup or the availability check shows a fixed
            // dialog whose text cannot be overridden by the caller.
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Bluetooth não está disponível");
            builder.setMessage("Sem bluetooth não é possível habilitar a localização indoor.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

}
