/* Stand-in for the Flutter embedding's MethodCall (minified name gp): field a is the method. */
package unnamed;

import java.util.Map;

public final class gp {
  public final String a;
  private final Object arguments;

  public gp(String method, Object arguments) {
    this.a = method;
    this.arguments = arguments;
  }

  /** One entry of a Map argument; null when there are no arguments. */
  @SuppressWarnings("unchecked")
  public <T> T a(String key) {
    return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
  }
}
