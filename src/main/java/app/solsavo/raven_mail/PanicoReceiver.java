/*
 * Handles two panic broadcasts, using the sending package that Panico.remitente reports; when it
 * reports none, nothing happens. CONFIG is stored only when the sender is the gallery package.
 * BORRAR removes the setup and wipes data only when the sender is listed by getAPPS and is not
 * this app itself.
 */
package app.solsavo.raven_mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PanicoReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context ctx, Intent intent) {
      Panico panico = Panico.INSTANCE;
      String paquete = panico.remitente(this);
      if (paquete == null) {
         return;
      }

      String action = intent.getAction();
      if (action != null) {
         if (action.equals("sl.cyanu.panico.CONFIG")) {
            // Sólo la galería puede configurar el pánico.
            if (paquete.equals("sl.cyanu.galeria")) {
               panico.guardarDesde(ctx, intent);
            }
         } else if (action.equals("sl.cyanu.panico.BORRAR")) {
            if (!panico.getAPPS().contains(paquete) || paquete.equals(ctx.getPackageName())) {
               return;
            }

            panico.quitar(ctx);
            panico.borrarDatos(ctx);
         }
      }
   }
}
