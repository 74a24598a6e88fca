/* Stand-in for the Flutter embedding's binary messenger: it routes the Dart side's calls to the
   channel handlers and keeps the calls that the app sends to Dart. */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A final class here, where Flutter's BinaryMessenger is an interface that the engine implements.
 */
public final class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  /** "channel method" of each call sent to Dart. */
  public final List<String> sent = new ArrayList<>();

  /** The Dart side calls method on channel. */
  public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), reply);
    }
  }
}
