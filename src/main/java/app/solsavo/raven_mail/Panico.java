/*
 * Keeps a panic PIN in the "panico" preferences as a random 16-byte salt and its PBKDF2-SHA256
 * hash, and checks PINs against it. It also wipes this app's data or tells the other apps in
 * getAPPS to wipe theirs. guardarDesde stores the PIN, or clears it for a null or empty pin.
 * activo and coincide read what guardarDesde stored, and quitar removes both keys. avisarBorrado
 * sends BORRAR to each listed package except this one.
 */
package app.solsavo.raven_mail;

import android.app.ActivityManager;
import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** PIN de pánico (guardado como sal y hash) y borrado de los datos de las apps de la familia. */
public final class Panico {
  public static final Panico INSTANCE = new Panico();

  private Panico() {
  }

  public List<String> getAPPS() {
    return Arrays.asList("sl.cyanu.galeria", "app.solsavo.raven_mail");
  }

  /** Remitente del broadcast en curso; null antes de Android 14 o si no se identificó. */
  public String remitente(BroadcastReceiver receiver) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ? receiver.getSentFromPackage() : null;
  }

  public void guardarDesde(Context ctx, Intent intent) {
    String pin = intent.getStringExtra("pin");
    if (pin == null || pin.isEmpty()) {
      quitar(ctx);
      return;
    }
    byte[] sal = new byte[16];
    // A fresh salt on every save means the same PIN stored twice gives different hashes.
    new SecureRandom().nextBytes(sal);
    prefs(ctx).edit().putString("sal", Base64.getEncoder().encodeToString(sal))
        .putString("hash", Base64.getEncoder().encodeToString(hash(pin, sal))).apply();
  }

  public boolean activo(Context ctx) {
    return prefs(ctx).contains("hash");
  }

  public boolean coincide(Context ctx, String pin) {
    SharedPreferences p = prefs(ctx);
    byte[] sal = Base64.getDecoder().decode(p.getString("sal", ""));
    // MessageDigest.isEqual takes the same time wherever the bytes differ. The stored hash is
    // compared with the hash of pin computed under the stored salt.
    return MessageDigest.isEqual(Base64.getDecoder().decode(p.getString("hash", "")), hash(pin, sal));
  }

  public void quitar(Context ctx) {
    // clear drops both sal and hash, so activo turns false.
    prefs(ctx).edit().clear().apply();
  }

  public void borrarDatos(Context ctx) {
    // This wipes this app's own data, the panic preferences included. On a device the system also
    // kills the app's process.
    ctx.getSystemService(ActivityManager.class).clearApplicationUserData();
  }

  /** BORRAR a las demás apps, con la identidad de esta. */
  public void avisarBorrado(Context ctx) {
    for (String app : getAPPS()) {
      // This app skips itself, so only the other listed packages get BORRAR.
      if (app.equals(ctx.getPackageName())) {
        continue;
      }
      Intent borrar = new Intent("sl.cyanu.panico.BORRAR").setPackage(app);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // Sharing identity lets a receiver on Android 14 or later read this package name through
        // getSentFromPackage, which is what remitente returns.
        ctx.sendBroadcast(borrar, null,
            BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
      } else {
        ctx.sendBroadcast(borrar);
      }
    }
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("panico", Context.MODE_PRIVATE);
  }

  private static byte[] hash(String pin, byte[] sal) {
    try {
      // 100000 iterations with a 256-bit key length give a 32-byte hash.
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
          .generateSecret(new PBEKeySpec(pin.toCharArray(), sal, 100000, 256)).getEncoded();
    } catch (Exception e) {
      // Checked failures, such as the algorithm being unavailable, become an unchecked exception
      // for the callers.
      throw new IllegalStateException(e);
    }
  }
}
