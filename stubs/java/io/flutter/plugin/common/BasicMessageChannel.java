// Stand-in (Flutter engine host): send() hands the message to the Dart side of the channel.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;

  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
  }

  public void send(T message) {
    messenger.send(name, message);
  }
}
