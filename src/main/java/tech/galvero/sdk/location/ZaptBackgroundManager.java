package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Follows the app's started activities and tells the SDK whether it runs in background: it sets
 * ZaptSDK.isRunningInBackground, which slows syncing, and AltBeacon's background mode.
 */
public class ZaptBackgroundManager implements Application.ActivityLifecycleCallbacks {
    private final ZaptSDK zaptSDK;
    private int startedActivities = 0;

    public ZaptBackgroundManager(Context context) {
        this.zaptSDK = ZaptSDK.getInstance(context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        setBackground(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Made while an activity was already started, so the count may start one short.
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0) {
            setBackground(true);
        }
    }

    private void setBackground(boolean background) {
        zaptSDK.isRunningInBackground = background;
        zaptSDK.setBackground(background);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
