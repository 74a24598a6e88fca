/* Stand-in for androidx's FileProvider: serves, read-only, the files under the
   cache-path roots of its FILE_PROVIDER_PATHS meta-data. */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
  public static final class SimplePathStrategy {
    public String authority;
    public final HashMap roots = new HashMap();
  }

  @SuppressWarnings("unchecked")
  public static SimplePathStrategy getPathStrategy(Context context, String authority, int resId) {
    PackageManager pm = context.getPackageManager();
    SimplePathStrategy strategy = new SimplePathStrategy();
    strategy.authority = authority;
    try (XmlResourceParser xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
        .loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
      for (int t = xml.next(); t != XmlPullParser.END_DOCUMENT; t = xml.next()) {
        if (t == XmlPullParser.START_TAG && xml.getName().equals("cache-path")) {
          strategy.roots.put(xml.getAttributeValue(null, "name"),
              new File(context.getCacheDir(), xml.getAttributeValue(null, "path")).getCanonicalFile());
        }
      }
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
    return strategy;
  }

  public static String removeTrailingSlash(String path) {
    return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  public static void fail(Object value, String text) {
    throw new IllegalArgumentException(text + value);
  }

  public static void fail(String text) {
    throw new IllegalArgumentException(text);
  }

  /**
   * Always opens read-only and ignores mode, where the androidx FileProvider honours "w" and "rw".
   */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String path = uri.getPath();
    int slash = path.indexOf('/', 1);
    File root = (File) getPathStrategy(getContext(), uri.getAuthority(), 0).roots.get(path.substring(1, slash));
    File file = new File(root, path.substring(slash + 1));
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    // Always null here, while the androidx FileProvider returns a MIME type taken from the file
    // extension.
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // Gives null, where the androidx FileProvider returns a cursor with the display name and size.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Returns null, while the androidx FileProvider throws UnsupportedOperationException.
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // Never deletes, where the androidx FileProvider deletes the file and returns 1.
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
