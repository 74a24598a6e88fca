/*
 * Receives an image that another app shares, copies its whole stream into GaleriaInbox, then
 * brings MainActivity forward and closes itself without showing anything.
 */
package app.solsavo.raven_mail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Recibe la imagen que envía la galería, la deja en GaleriaInbox y trae MainActivity al frente. */
public final class GaleriaShareActivity extends Activity {
  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
    // Any failure to open or read skips the put and leaves the inbox as it was, yet MainActivity
    // is still started below.
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] tmp = new byte[8192];
      for (int n = in.read(tmp); n >= 0; n = in.read(tmp)) {
        buf.write(tmp, 0, n);
      }
      GaleriaInbox.INSTANCE.put(buf.toByteArray());
    } catch (Exception e) {
      // Nothing readable comes in.
    }
    // REORDER_TO_FRONT brings a running MainActivity to the front rather than starting another
    // instance; the tests see the image announced when it resumes.
    startActivity(new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    finish();
  }
}
