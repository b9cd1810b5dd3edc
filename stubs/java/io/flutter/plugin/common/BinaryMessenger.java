// Stand-in for the Flutter engine's messenger (host: the engine and its Dart VM can't be had here).
// Messages stay in-process objects: no codec runs. The platform side registers a handler per
// channel; send() hands a message to the Dart side (the start script or a test).
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMessageHandler(String channel, Object handler);

  void send(String channel, Object message);
}
