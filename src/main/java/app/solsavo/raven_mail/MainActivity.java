/*
 * Bridges Flutter to Android through the "raven/galeria" and "raven/notify" channels, and
 * registers the panic channel on the same messenger. For "pick", a content picker pinned to the
 * gallery package is launched, and the call's Result is kept until onActivityResult answers it
 * with the read bytes or null. For "save", the bytes are written to a cache file, and a content
 * URI for that file is sent to the gallery. Images that arrive through GaleriaInbox are stored in
 * pendingShared, announced on onResume and handed over once by "takeShared". The "raven/notify"
 * calls are forwarded to MailCheck, cancel one notification or request notification permission.
 */
package app.solsavo.raven_mail;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends FlutterActivity {

  /**
   * Both outgoing intents are pinned to this package with setPackage, and "installed" probes for
   * it.
   */
  private final String galeriaPkg = "sl.cyanu.galeria";
  /**
   * onActivityResult checks this request code to tell the pick result from other results, which go
   * on to super.
   */
  private final int reqPick = 7101;
  /**
   * 25 * 1024 * 1024 = 26,214,400 bytes; readLimited returns null for anything longer.
   */
  private final int maxBytes = 25 * 1024 * 1024;

  /* ─ selección abierta en la galería: un solo slot; si ya hay una
     abierta, la nueva se rechaza con "busy". */
  private Result pickResult;

  /* ─ imagen compartida por la galería: se guarda hasta que Flutter la
     pide con "takeShared"; en cada onResume se avisa por "shared". */
  private byte[] pendingShared;
  /**
   * Stays null until configureFlutterEngine runs, which is why onResume checks it before
   * signalling.
   */
  private MethodChannel galeriaChannel;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);

    PanicoCanal.INSTANCE.registrar(getApplicationContext(),
        flutterEngine.getDartExecutor().getBinaryMessenger());

    MethodChannel galeria =
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "raven/galeria");
    galeria.setMethodCallHandler(
        (MethodCall call, Result result) ->
            onGaleriaCall(call, result));
    this.galeriaChannel = galeria;

    MethodChannel notify =
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "raven/notify");
    // Each case replies once; any exception becomes an error with code "raven" and the exception
    // message, including the IllegalArgumentException thrown when "url" is missing.
    notify.setMethodCallHandler(
        (MethodCall call, Result result) -> {
          try {
            switch (call.method) {
              case "start":
                String url = call.argument("url");
                if (url == null) {
                  throw new IllegalArgumentException();
                }

                MailCheck.INSTANCE.start(this, url);
                result.success(null);
                break;

              case "stop":
                MailCheck.INSTANCE.stop(this);
                result.success(null);
                break;

              case "show":
                // The "latest" argument is passed on as given, even when it is absent.
                MailCheck.INSTANCE.remember(this, call.argument("latest"));
                String t = call.argument("title");
                String b = call.argument("body");
                MailCheck.INSTANCE.notify(
                    this, t == null ? "Raven Mail" : t, b == null ? "" : b);
                result.success(null);
                break;

              case "clear":
                ((NotificationManager) this.getSystemService("notification")).cancel(4040);
                result.success(null);
                break;

              case "requestPermission":
                // Android 13+ exige permiso para mostrar notificaciones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
                  // The reply below is sent at once, before the user answers the dialog, and also
                  // on older versions or when permission is already granted.
                  requestPermissions(
                      new String[] {"android.permission.POST_NOTIFICATIONS"}, 4041);
                }
                result.success(null);
                break;

              default:
                result.notImplemented();
                break;
            }
          } catch (Exception e) {
            result.error("raven", e.getMessage(), null);
          }
        });
  }

  /**
   * Any exception not caught inside a case becomes an error with code "galeria" and the exception
   * message.
   */
  private void onGaleriaCall(MethodCall call, Result result) {
    try {
      switch (call.method) {
        case "takeShared":
          // The bytes are handed over once: the slot is cleared after the reply, so a second call
          // returns null until onResume stores a new image.
          result.success(this.pendingShared);
          this.pendingShared = null;
          return;

        case "pick": {
          // onActivityResult answers a single stored Result, so a second pick is rejected here
          // rather than overwriting the first caller's Result.
          if (this.pickResult != null) {
            result.error("busy", "Ya hay una selecci\u00f3n abierta", null);
            return;
          }
          Intent intent = new Intent("android.intent.action.GET_CONTENT");
          intent.setPackage(this.galeriaPkg);
          intent.setType("image/*");
          intent.addCategory("android.intent.category.OPENABLE");
          try {
            // The Result is stored before launching so the result callback can find it; if no
            // activity handles the intent, the slot is cleared again so later picks are not stuck
            // on "busy".
            this.pickResult = result;
            startActivityForResult(intent, this.reqPick);
          } catch (ActivityNotFoundException e) {
            this.pickResult = null;
            result.error("no_galeria", "La Galer\u00eda segura no est\u00e1 instalada", null);
          }
          return;
        }

        case "save": {
          byte[] bytes = call.argument("bytes");
          if (bytes == null) {
            throw new IllegalArgumentException();
          }
          // An IOException while writing the temporary file propagates to the outer catch and
          // becomes a "galeria" error.
          result.success(sendToGaleria(bytes));
          return;
        }

        case "installed": {
          boolean installed;
          try {
            // getPackageInfo throws when the package is absent, and any throwable counts as not
            // installed.
            getPackageManager().getPackageInfo(this.galeriaPkg, 0);
            installed = true;
          } catch (Throwable e) {
            installed = false;
          }
          result.success(installed);
          return;
        }

        default:
          result.notImplemented();
          return;
      }
    } catch (Exception e) {
      result.error("galeria", e.getMessage(), null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A new image replaces one that Flutter has not taken yet; the "shared" call carries no data,
    // so Flutter must call "takeShared" to get the bytes.
    byte[] shared = GaleriaInbox.INSTANCE.take();
    if (shared != null) {
      this.pendingShared = shared;
      // No reply callback is given; if the channel is not set yet, the image still waits in
      // pendingShared.
      if (galeriaChannel != null) galeriaChannel.invokeMethod("shared", null, null);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == this.reqPick) {
      Result r = this.pickResult;
      // The slot is cleared before replying, so a new pick is accepted as soon as this result is
      // handled.
      this.pickResult = null;
      if (r != null) {
        // A cancel, missing data or a failed read all give null.
        byte[] bytes = resultCode == RESULT_OK && data != null && data.getData() != null
                ? readLimited(data.getData())
                : null;
        r.success(bytes);
      }

      return;
    }

    // Other request codes go to FlutterActivity so that other registered handlers still get their
    // results.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /* ─ lee el contenido del Uri; null si falla o si supera maxBytes. */
  private byte[] readLimited(Uri uri) {
    try (InputStream in = this.getContentResolver().openInputStream(uri)) {
      if (in == null) {
        return null;
      }
      // available() only sizes the first buffer, with a floor of 8192 bytes; it is not used as the
      // total length.
      ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.max(8192, in.available()));
      byte[] tmp = new byte[8192];

      // The whole stream is buffered before the size check. For example, a 30 MiB file is read in
      // full, and then 31,457,280 > 26,214,400 gives null.
      for (int n = in.read(tmp); n >= 0; n = in.read(tmp)) {
        buf.write(tmp, 0, n);
      }

      byte[] bytes = buf.toByteArray();
      return bytes.length > this.maxBytes ? null : bytes;
    } catch (Throwable e) {
      return null;
    }
  }

  /* ─ escribe la imagen en la caché y la envía a la galería mediante
     el FileProvider de la app. */
  private boolean sendToGaleria(byte[] bytes) throws IOException {
    File dir = new File(getCacheDir(), "galeria");
    // The result of mkdirs is ignored; if the directory cannot be made, the FileOutputStream below
    // throws an IOException.
    dir.mkdirs();

    // Nombre aleatorio: 6 bytes en hexadecimal.
    byte[] tok = new byte[6];
    // Six random bytes give twelve hex characters, because %02x always prints two digits per byte,
    // even for negative bytes. An example name is foto_0a1b2c3d4e5f.jpg.
    new SecureRandom().nextBytes(tok);
    StringBuilder hex = new StringBuilder();
    for (byte b : tok) {
      hex.append(String.format("%02x", b));
    }
    String name = "foto_" + hex + ".jpg";
    File file = new File(dir, name);

    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }

    // El archivo temporal se borra a los dos minutos.
    new Handler(Looper.getMainLooper()).postDelayed(() -> file.delete(), 120000L);
    // The authority is the package name plus ".galeria"; the strategy's roots map each configured
    // name to a directory.
    FileProvider.SimplePathStrategy strategy =
        FileProvider.getPathStrategy(this, this.getPackageName() + ".galeria", 0);
    String canonicalPath;
    try {
      canonicalPath = file.getCanonicalPath();
    } catch (IOException e) {
      FileProvider.fail(file, "Failed to resolve canonical path for ");
      return false;
    }

    // Raíz configurada más larga que contiene el archivo.
    Map.Entry best = null;
    // This keeps the longest root that is a directory prefix of the canonical path. The "/"
    // appended to the root stops a root such as /x/gal from matching /x/galeria/f.jpg.
    for (Map.Entry entry : (Set<Map.Entry>) strategy.roots.entrySet()) {
      String path = ((File) entry.getValue()).getPath();
      if (FileProvider.removeTrailingSlash(canonicalPath)
              .startsWith(FileProvider.removeTrailingSlash(path).concat("/"))
          && (best == null || path.length() > ((File) best.getValue()).getPath().length())) {
        best = entry;
      }
    }

    if (best == null) {
      FileProvider.fail("Failed to find configured root that contains " + canonicalPath);
      return false;
    } else {
      String rootPath = ((File) best.getValue()).getPath();
      String path;
      // The root and one separator are stripped. For example, root /c and file
      // /c/galeria/foto_a.jpg give galeria/foto_a.jpg.
      if (rootPath.endsWith("/")) {
        path = canonicalPath.substring(rootPath.length());
      } else {
        path = canonicalPath.substring(rootPath.length() + 1);
      }

      String encodedPath = Uri.encode((String) best.getKey()) + '/' + Uri.encode(path, "/");
      Uri uri = (new Uri.Builder()).scheme("content").authority(strategy.authority).encodedPath(encodedPath).build();
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setPackage(this.galeriaPkg);
      intent.setType("image/jpeg");
      intent.putExtra("android.intent.extra.STREAM", uri);
      // The ClipData carries the URI so the read grant applies to it.
      intent.setClipData(ClipData.newRawUri("", uri));
      // Read access is granted only for the URIs carried by this intent, to the activity that
      // receives it.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      try {
        this.startActivity(intent);
        return true;
      } catch (ActivityNotFoundException e) {
        // When no activity can receive the intent, the file is deleted at once, and the delayed
        // delete later finds nothing.
        file.delete();
        return false;
      }
    }
  }
}
