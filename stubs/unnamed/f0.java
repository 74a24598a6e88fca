/* Stand-in for the minified androidx helper f0 through which FileProvider throws. */
package unnamed;

public final class f0 {
  public static void i(Object value, String text) {
    throw new IllegalArgumentException(text + value);
  }

  public static void l(String text) {
    throw new IllegalArgumentException(text);
  }
}
