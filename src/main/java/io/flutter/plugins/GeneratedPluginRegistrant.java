package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The program's plug-in registration, which the Flutter tool generates in an app: FlutterActivity's
 * default configureFlutterEngine finds it by reflection.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.zenlefen.parking.zenlefen_module_parking.ZenlefenModuleParkingPlugin());
    flutterEngine.getPlugins().add(new tech.galvero.zapt_sdk_flutter.ZaptSdkFlutterPlugin());
  }
}
