// Stand-in (Flutter engine host): see MessageCodec.
package io.flutter.plugin.common;

public final class StringCodec implements MessageCodec<String> {
  public static final StringCodec INSTANCE = new StringCodec();
}
