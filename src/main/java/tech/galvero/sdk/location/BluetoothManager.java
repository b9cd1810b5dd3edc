/*
 * Static helpers that check whether the Bluetooth adapter is on and power-cycle it. restart asks
 * the adapter to disable, then polls every 2 seconds on a Handler until the adapter reports it is
 * off, and then enables it. The static restarted flag ties the two steps together: restart sets it
 * before disabling, the poll clears it once enable is issued, and no polling is scheduled while it
 * is false.
 */
package tech.galvero.sdk.location;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

public class BluetoothManager {
    private static final String TAG = "tech.galvero.sdk.BluetoothManager";
    private static boolean restarted = false;

    public static boolean isEnabled(Context context) {
        android.bluetooth.BluetoothManager bluetoothManager =
                (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing system service or adapter makes the result false, not an exception.
        BluetoothAdapter adapter = null == bluetoothManager ? null : bluetoothManager.getAdapter();
        return null != adapter && adapter.isEnabled();
    }

    public static void restart(Context context) {
        android.bluetooth.BluetoothManager bluetoothManager = (android.bluetooth.BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        LogManager logManager = ZaptSDKContext.getInstance(context).getLogManager();
        if (null == bluetoothManager) {
            // Unlike isEnabled, restart throws when the system service is unavailable.
            throw new NullPointerException("Cannot get BluetoothManager");
        }
        BluetoothAdapter mAdapter = bluetoothManager.getAdapter();
        // The no-argument Handler uses the calling thread's Looper, so the delayed checks run on
        // that thread, and a thread without a Looper cannot call this.
        Handler mHandler = new Handler();
        logManager.d(TAG, "Restarting bluetooth");
        logManager.d(TAG, "Turning Bluetooth off.");
        if (null != mAdapter) {
            restarted = true;
            mAdapter.disable();
            // disable only starts the shutdown, so enabling waits for the polled state instead of
            // following straight away.
            tryToTurnBluetoothOn(mHandler, mAdapter);
        } else {
            logManager.w(TAG, "Cannot restart bluetooth.  Manager is null.");
        }
    }

    public static void tryToTurnBluetoothOn(Handler mHandler, BluetoothAdapter mAdapter) {
        // While restarted is false nothing is posted, so calling this outside a restart does
        // nothing.
        if (restarted) {
            // retries every 2 seconds until the adapter is disabled, then turns it back on
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && !mAdapter.isEnabled()) {
                        mAdapter.enable();
                        // Cleared once enable is requested, which ends the polling.
                        restarted = false;
                    } else {
                        if (mAdapter != null) {
                            BluetoothManager.tryToTurnBluetoothOn(mHandler, mAdapter);
                        }
                    }
                }
            }, 2000L);
        }
    }
}
