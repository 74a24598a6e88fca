/* Stand-in for the Flutter engine (minified name re): field c is its Dart executor, whose field k
   is the binary messenger. */
package unnamed;

public final class re {
  public final a c = new a();

  public static final class a {
    public final y2 k = new y2();
  }
}
