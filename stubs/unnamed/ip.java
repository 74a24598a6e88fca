/* Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler (minified name ip). */
package unnamed;

public interface ip {
  void a(gp call, hp result);
}
