/* Stand-in for the Flutter embedding's MethodChannel (minified name kp). */
package unnamed;

public final class kp {
  private final y2 messenger;
  private final String name;

  public kp(y2 messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void b(ip handler) {
    messenger.handlers.put(name, handler);
  }

  /** Sends a call to Dart. */
  public void a(String method, Object arguments, jp reply) {
    messenger.sent.add(name + " " + method);
  }
}
