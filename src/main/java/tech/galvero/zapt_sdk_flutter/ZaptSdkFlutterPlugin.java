/*
 * Flutter entry point. On engine attach it builds one ZaptSDKModule from the application context,
 * listens on the "zapt_sdk_flutter" method channel and registers the "zapt_web_view" platform view
 * factory. Each method call is dispatched by name to the module and answered: getMapLink with the
 * link string, unknown names with notImplemented, and the rest with true. The activity callbacks
 * keep the module's activity current, which initialization and permission dialogs need. Engine
 * detach stops incoming calls, drops beacon listeners and stops the SDK.
 */
package tech.galvero.zapt_sdk_flutter;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;
import java.util.Objects;

public class ZaptSdkFlutterPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;

  /**
   * Kept so that addListener can open event channels on the same messenger.
   */
  private BinaryMessenger binaryMessenger;
  private ZaptSDKModule zaptSDKModule;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    final Context context = flutterPluginBinding.getApplicationContext();
    zaptSDKModule = new ZaptSDKModule(context);
    
    binaryMessenger = flutterPluginBinding.getBinaryMessenger();
    channel =
        new MethodChannel(binaryMessenger, "zapt_sdk_flutter");
    channel.setMethodCallHandler(this);

    flutterPluginBinding
      .getPlatformViewRegistry()
      .registerViewFactory("zapt_web_view", new ZaptWebViewFactory(binaryMessenger));
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    switch (call.method) {
      case "initialize":
        // Replies true even when the module skipped initialization because no activity was
        // attached or the SDK was already initialized.
        String visitableId = (String) call.arguments();

        zaptSDKModule.initializeZaptSDK(visitableId);

        result.success(true);
        break;

      case "stop":
        zaptSDKModule.stop();

        result.success(true);
        break;

      case "setVisitable":
        String visitableIdStr = (String) call.arguments();

        zaptSDKModule.setVisitable(visitableIdStr);

        result.success(true);
        break;

      case "addListener":
        // The argument is the event channel name the Dart side will listen on.
        String eventName = (String) call.arguments();

        zaptSDKModule.addListener(eventName, binaryMessenger);

        result.success(true);
        break;

      // Removes all beacon listeners, not only the one for a single event channel.
      case "removeLocationListener":
        zaptSDKModule.removeListeners();

        result.success(true);
        break;

      case "setDebug":
        boolean debug = (Boolean) call.arguments();

        zaptSDKModule.setDebug(debug);

        result.success(true);
        break;

      case "setDisableSyncingForPositioning":
        Boolean disableSyncingAux = (Boolean) call.arguments();

        zaptSDKModule.setDisableSyncingForPositioning(disableSyncingAux);

        result.success(true);
        break;

      case "setDisableSyncingForAnalytics":
        Boolean disableSyncingAnalytics = (Boolean) call.arguments();

        zaptSDKModule.setDisableSyncingForAnalytics(disableSyncingAnalytics);

        result.success(true);
        break;
  
      case "getMapLink":
        // options may be absent and becomes null. placeId is required, and a missing one throws
        // here before any reply is sent.
        Map<String, String> queryParams = call.argument("options");
        String place_id =  Objects.requireNonNull(call.argument("placeId"));

        result.success(zaptSDKModule.getMapLink(place_id, queryParams));
        break;

      case "requestPermissions":
        zaptSDKModule.requestPermissions();

        result.success(true);
        break;

      case "requestPermissionsBackground":
        // The raw map is cast unchecked; the module reads its four dialog text keys.
        Map<String, String> dialogTexts = (Map) call.arguments();

        zaptSDKModule.requestPermissionsBackground(dialogTexts);

        result.success(true);
        break;

      default:
        result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // The handler is cleared first, so no new calls arrive while the listeners are removed and the
    // SDK is stopped.
    channel.setMethodCallHandler(null);
    zaptSDKModule.removeListeners();
    zaptSDKModule.stop();
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
    zaptSDKModule.setActivity(activityPluginBinding.getActivity());
  }

  /**
   * The old activity reference is kept until onReattachedToActivityForConfigChanges replaces it.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() { }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
    zaptSDKModule.setActivity(activityPluginBinding.getActivity());
  }

  @Override
  public void onDetachedFromActivity() {
    // Cleared so that later initialize and background-permission calls do nothing instead of using
    // a finished activity.
    zaptSDKModule.setActivity(null);
  }
}
