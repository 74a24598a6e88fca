/* Stand-in for androidx FileProvider's path strategy (minified name yc): the authority and its
   roots, by name. */
package unnamed;

import java.util.HashMap;

public final class yc {
  public final String a;
  @SuppressWarnings("rawtypes")
  public final HashMap b = new HashMap();

  public yc(String authority) {
    this.a = authority;
  }
}
