/* Stand-in for the Flutter embedding's MethodChannel.Result (minified name jp):
   a() not implemented, b() error, c() success. */
package unnamed;

public interface jp {
  void a();

  void b(String code, String message, Object details);

  void c(Object result);
}
