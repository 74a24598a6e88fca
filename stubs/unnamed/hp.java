/* Stand-in for the reply that the Flutter embedding hands to a channel handler (minified name hp). */
package unnamed;

public class hp implements jp {
  /** What Dart was answered, as text; null until then. */
  public volatile String answer;
  public Object result;

  public void a() {
    answer = "not implemented";
  }

  public void b(String code, String message, Object details) {
    answer = "error " + code + ": " + message;
  }

  public void c(Object result) {
    this.result = result;
    answer = result instanceof byte[] ? ((byte[]) result).length + " bytes" : String.valueOf(result);
  }
}
