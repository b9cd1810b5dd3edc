/*
 * Wraps the ZaptSDK singleton for the Flutter plugin. It configures scanning options at
 * construction, initializes the SDK for a visitable id, builds map links, shows permission dialogs
 * and streams beacon scans to Dart through event channels. The activity field is set and cleared
 * by the plugin's lifecycle callbacks. Initialization, and with it getMapLink's setup, runs only
 * while an activity is attached, and the background permission dialogs need one too. Errors in
 * permission, listener and sync-option calls are logged at debug level rather than thrown.
 */
package tech.galvero.zapt_sdk_flutter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.galvero.sdk.location.ZaptSDK;
import tech.galvero.sdk.location.ZaptSDKContext;
import tech.galvero.sdk.location.ZaptSDKOptions;
import tech.galvero.sdk.location.ZaptUserInfo;
import tech.galvero.sdk.location.beacon.Beacon;
import tech.galvero.sdk.location.beacon.BeaconListener;

public class ZaptSDKModule {
  private ZaptSDK zaptSDK;
  private final Context context;
  private static PowerManager.WakeLock sWakeLock;
  private Activity activity = null;

  public ZaptSDKModule(Context context) {
    this.context = context;

    ZaptSDKOptions options = ZaptSDKOptions.getInstance();
    // No pause between foreground scans, and positioning sync stays off until
    // setDisableSyncingForPositioning changes it.
    options.setForegroundBetweenScanPeriod(0L);
    options.setDisableSyncingForPositioning(true);

    zaptSDK = ZaptSDK.getInstance(context);
    zaptSDK.setBackground(false);
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  /**
   * synchronized so two callers cannot both pass the isInitialized check and initialize twice.
   * Without an activity nothing happens, and the caller gets no signal of it.
   */
  synchronized public void initializeZaptSDK(String visitableId) {
    if(!zaptSDK.isInitialized() && activity != null) {
      zaptSDK.stop();
      zaptSDK.requestPermissions(activity);
      zaptSDK.initialize(visitableId);
      setVisitable(visitableId);
    }
  }

  public void stop() {
    if (zaptSDK != null) {
      zaptSDK.stop();
    }
  }

  public void setVisitable(String visitableId) {
    // A null id leaves both the SDK and the stored user info unchanged.
    if (visitableId != null) {
      zaptSDK.setVisitableId(visitableId);
      
      ZaptUserInfo zaptUserInfo = ZaptUserInfo.getInstance(context);
      zaptUserInfo.setVisitableId(visitableId);
      zaptUserInfo.commit();
    }
  }

  public String getMapLink(String visitableId, Map<String, String> queryParams) {
    // An empty id returns "" without touching the SDK. Otherwise initialization is attempted
    // first, which does nothing if the SDK is already initialized or no activity is attached. The
    // link is then built with or without the query map.
    if (!visitableId.isEmpty()) {
      initializeZaptSDK(visitableId);

      if (queryParams == null || queryParams.isEmpty()) {
        return zaptSDK.getMapLink();
      }
      return zaptSDK.getMapLink(queryParams);
    }
    return "";
  }

  public void requestPermissions() {
    try {
      zaptSDK.requestPermissions(activity);      
    } catch (Exception e) {
      Log.d("Error", e.getMessage());
    }
  }

  public void requestPermissionsBackground(Map<String, String> dialogTexts) {
    try {
      String titleAlert = null, titleNoGranted = null, messageAlert = null, messageNoGranted = null;
      if (dialogTexts != null) {
        titleAlert = dialogTexts.get("titleAlert");
        messageAlert = dialogTexts.get("messageAlert");
        titleNoGranted = dialogTexts.get("titleNoGranted");
        messageNoGranted = dialogTexts.get("messageNoGranted");
      }

      // The defaults replace all four texts only when titleAlert is missing. For example, a map
      // holding only messageAlert still gets all four defaults. When titleAlert is given, the
      // other three are taken from the map as they are, and a missing one is left off its dialog.
      if (titleAlert == null) {
        titleAlert = "Esse app necessita de acesso a localiza\u00e7\u00e3o";
        messageAlert = "Para te apresentarmos notifica\u00e7\u00f5es por proximidades necessitamos da permiss\u00e3o de localiza\u00e7\u00e3o sempre";
        titleNoGranted = "Funcionalidade limitada sem a permiss\u00e3o de localiza\u00e7\u00e3o";
        messageNoGranted = "Como a permiss\u00e3o de localiza\u00e7\u00e3o o tempo todo n\u00e3o foi concedida esse ap n\u00e3o vai te enviar as melhores notifica\u00e7\u00f5es por proximidade. Para alterar a permiss\u00e3o acesse: Configura\u00e7\u00f5es -> Aplicativos -> Permiss\u00f5es e conceda a permiss\u00e3o total";
      }
      // Nothing is shown or requested while no activity is attached.
      if (activity != null) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        if (titleAlert != null) {
          alert.setTitle(titleAlert);
        }

        if (messageAlert != null) {
          alert.setMessage(messageAlert);
        }

        AlertDialog.Builder notGranted = new AlertDialog.Builder(activity);

        if (titleNoGranted != null) {
          notGranted.setTitle(titleNoGranted);
        }

        if (messageNoGranted != null) {
          notGranted.setMessage(messageNoGranted);
        }

        zaptSDK.requestPermissionsBackground(activity, alert, notGranted);
      }
    } catch (Exception e) {
      Log.d("Error", e.getMessage());
    }
  }

  public void addListener(String eventNamed, BinaryMessenger messenger) {
    try {
      // Each call opens an event channel under the given name. Calling again with the same name
      // sets a new handler for that name.
      EventChannel eventChannel = new EventChannel(messenger, eventNamed);
      eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
        private BeaconListener listener;

        @Override
        public void onListen(Object args, EventChannel.EventSink events) {
          // Every onListen adds another listener. onCancel removes the one it added.
          listener = new BeaconListener() {
            @Override
            public void onScan(Collection<Beacon> beacons) {
              // Scans are dropped while the app is not in the foreground, so Dart receives nothing
              // then, not an empty list.
              if (isAppOnForeground(context)) {
                List<Map<String, Object>> beaconArray = new ArrayList<>();
                // A null collection still sends an empty list.
                if (beacons != null) {
                  for (Beacon beacon : beacons) {
                    Map<String, Object> mapBeacon = new HashMap<>();
                    mapBeacon.put("uuid", beacon.getUuid());
                    mapBeacon.put("major", beacon.getMajor());
                    mapBeacon.put("minor", beacon.getMinor());
                    // rssi carries the SDK's averaged value, and accuracy carries its distance
                    // estimate.
                    mapBeacon.put("rssi", beacon.getAvgRssi());
                    mapBeacon.put("accuracy", beacon.getDistance());
                    mapBeacon.put("txPower", beacon.getTxPower());
                    mapBeacon.put("macAddress", beacon.getMacAddress());
                    beaconArray.add(mapBeacon);
                  }
                }

                events.success(beaconArray);
              }
            }
          };
          zaptSDK.addBeaconListener(listener);
        }

        @Override
        public void onCancel(Object args) {
          // Removes this handler's current listener from the SDK's collection; listeners of other
          // channels stay.
          zaptSDK.getBeaconListeners().remove(listener);
        }
      });
    } catch (Exception e) {
      Log.d("Error", e.getMessage());
    }
  }
  
  public void removeListeners() {
    try {
      // Drops every beacon listener, including those of streams still being listened to, so those
      // streams go silent without onCancel.
      zaptSDK.removeBeaconListeners();
    } catch (Exception e) {
      Log.d("Error", e.getMessage());
    }
  }

  public void setDebug(boolean debug) {
    ZaptSDKOptions options = ZaptSDKOptions.getInstance();
    options.setDebug(debug);
  }

  /**
   * Looks for a running process whose name equals the package name at foreground importance; a
   * null process list counts as background. A process with a suffixed name, such as the package
   * plus ":worker", does not match.
   */
  private boolean isAppOnForeground(Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    if (appProcesses == null) {
        return false;
    }
    final String packageName = context.getPackageName();
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
            return true;
        }
    }
    return false;
  }

  public void setDisableSyncingForPositioning(Boolean disableSync) {
    try {
        // Goes through ZaptSDKContext's options rather than the ZaptSDKOptions singleton used in
        // the constructor.
        ZaptSDKContext.getInstance(this.context).getOptions().setDisableSyncingForPositioning(disableSync);
      } catch (Exception e) {
        Log.d("Error", e.getMessage());
      }
  }

  public void setDisableSyncingForAnalytics(Boolean disableSync) {
    try {
      ZaptSDKContext.getInstance(this.context).getOptions().setDisableSyncingForAnalytics(disableSync);
    } catch (Exception e) {
      Log.d("Error", e.getMessage());
    }
  }
}
