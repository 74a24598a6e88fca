/* Stand-in for the Flutter embedding's binary messenger (minified name y2): it routes the Dart
   side's calls to the channel handlers and keeps the calls that the app sends to Dart. */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class y2 {
  final Map<String, ip> handlers = new HashMap<>();
  /** "channel method" of each call sent to Dart. */
  public final List<String> sent = new ArrayList<>();

  /** The Dart side calls method on channel. */
  public void a(String channel, String method, Object arguments, hp reply) {
    ip handler = handlers.get(channel);
    if (handler == null) {
      reply.a();
    } else {
      handler.a(new gp(method, arguments), reply);
    }
  }
}
