package tech.galvero.sdk.location;

import android.util.Log;

/**
 * The SDK's logger. Debug and warning lines are written only while the options' debug flag is on;
 * errors are always written.
 */
public class LogManager {
    private final ZaptSDKOptions options;

    public LogManager(ZaptSDKOptions options) {
        this.options = options;
    }

    public void d(String tag, String msg) {
        if (options.getDebug()) {
            Log.d(tag, msg);
        }
    }

    public void w(String tag, String msg) {
        if (options.getDebug()) {
            Log.w(tag, msg);
        }
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
