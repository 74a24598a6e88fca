/*
 * Registers "sl.cyanu/panico" and maps three calls onto Panico. "avisar" replies right after
 * avisarBorrado. "coincide" checks a PIN on a new thread and posts the boolean back through a
 * main-looper Handler. "borrarEsta" replies first and then runs quitar and borrarDatos 300 ms
 * later. One Handler is created per registration and is shared by the PIN replies and the delayed
 * wipe.
 */
package app.solsavo.raven_mail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

/** Canal "sl.cyanu/panico": avisar del borrado, comprobar el PIN de pánico
 *  y borrar los datos de esta app. */
public final class PanicoCanal {
    public static final PanicoCanal INSTANCE = new PanicoCanal();

    private PanicoCanal() {
    }

    public void registrar(Context ctx, BinaryMessenger messenger) {
        Handler main = new Handler(Looper.getMainLooper());
        new MethodChannel(messenger, "sl.cyanu/panico")
                .setMethodCallHandler((MethodCall call, Result result) -> {
            handleCall(ctx, main, call, result);
        });
    }

    private static void handleCall(Context ctx, Handler main, MethodCall call, Result result) {
        String method = call.method;
        // Dispatch uses the name's hash and then confirms with equals, so an unknown or colliding
        // name falls through to notImplemented.
        switch(method.hashCode()) {
        case -1405722480:
           if (method.equals("avisar")) {
              Panico.INSTANCE.avisarBorrado(ctx);
              result.success(null);
              return;
           }
           break;
        case -716073608:
           if (method.equals("coincide")) {
              String pin = call.argument("pin");
              // La comprobación del PIN se hace fuera del hilo principal.
              new Thread(() -> {
                 // A missing pin is checked as an empty string.
                 verifyPinTask(main, ctx, pin == null ? "" : pin, result);
              }).start();
              return;
           }
           break;
        case 1250129145:
           if (method.equals("borrarEsta")) {
              result.success(null);
              // Success has already been sent, so Dart gets its reply before the wipe runs on the
              // main thread.
              main.postDelayed(() -> {
                 wipeAndClear(ctx);
              }, 300L);
              return;
           }
        }

        result.notImplemented();
    }

    private static void verifyPinTask(Handler main, Context ctx, String pin, Result result) {
        boolean matches;
        try {
            Panico panico = Panico.INSTANCE;
            // coincide is only consulted when activo is true; an inactive setup or any throwable
            // gives false.
            matches = panico.activo(ctx) && panico.coincide(ctx, pin);
        } catch (Throwable e) {
            matches = false;
        }

        boolean ok = matches;
        // The reply is posted back to the main looper instead of being sent from the worker
        // thread.
        main.post(() -> {
            sendBoolean(result, ok);
        });
    }

    private static void sendBoolean(Result result, boolean it) {
        result.success(it);
    }

    private static void wipeAndClear(Context ctx) {
        Panico panico = Panico.INSTANCE;
        // quitar runs before borrarDatos, the same order PanicoReceiver uses.
        panico.quitar(ctx);
        panico.borrarDatos(ctx);
    }

}
