// Stand-in (Flutter engine host): messages stay in-process objects, so a codec only names its type.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
