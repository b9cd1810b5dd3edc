// Stand-in for the Flutter engine's Dart executor (host: no Dart VM here). It is the messenger of
// its engine: the platform side registers channel handlers; the Dart side, which is the start
// script or a test, calls methods, listens to event channels and receives sent messages.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, Object> handlers = new ConcurrentHashMap<>();
  private volatile BiConsumer<String, Object> dartSide = (channel, message) -> {};

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMessageHandler(String channel, Object handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, Object message) {
    dartSide.accept(channel, message);
  }

  /** Where messages sent to the Dart side go. */
  public void setDartSide(BiConsumer<String, Object> receiver) {
    dartSide = receiver;
  }

  /** Dart's invokeMethod: a handler that throws answers an error (or an empty reply), as the engine does. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    Object handler = handlers.get(channel);
    if (!(handler instanceof MethodChannel.MethodCallHandler)) {
      result.error("MissingPluginException",
          "No implementation found for method " + method + " on channel " + channel, null);
      return;
    }
    try {
      ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
    } catch (RuntimeException e) {
      result.error("error", e.getMessage(), e.toString());
    } catch (Exception e) {
      // Only RuntimeExceptions become error replies; any other exception (a Kotlin handler may
      // throw one) is logged by the engine, which answers with an empty reply, as notImplemented.
      android.util.Log.e("DartMessenger", "Uncaught exception in binary message listener", e);
      result.notImplemented();
    }
  }

  /** Dart's receiveBroadcastStream().listen: returns false when no handler is set. */
  public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
    Object handler = handlers.get(channel);
    if (!(handler instanceof EventChannel.StreamHandler)) {
      return false;
    }
    ((EventChannel.StreamHandler) handler).onListen(arguments, sink);
    return true;
  }
}
