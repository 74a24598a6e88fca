/*
 * Test helpers that play the Dart side and the gallery, plus a runnable entry. run reads the
 * system property "calls", a ;-separated list of "channel method key=value ..." entries, in which
 * a value starting with @ becomes the bytes of that file. It makes each call against a
 * MainActivity with the gallery installed, then prints each answer, what was sent to Dart, the
 * started activities, the notifications and the scheduled jobs.
 */
package app.solsavo.raven_mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** The start (see README): plays the Dart side and the gallery. The tests call through it. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  /** What Dart is answered: answer as text, null until then. */
  static final class Reply implements MethodChannel.Result {
    /**
     * Stays null until the handler answers; call polls it.
     */
    String answer;
    Object result;

    public void notImplemented() {
      answer = "not implemented";
    }

    public void error(String code, String message, Object details) {
      answer = "error " + code + ": " + message;
    }

    public void success(Object result) {
      this.result = result;
      // A byte[] result is shown by its length, so {1, 2} reads "2 bytes". Anything else goes
      // through String.valueOf, so a null result reads "null".
      answer = result instanceof byte[] ? ((byte[]) result).length + " bytes" : String.valueOf(result);
    }
  }

  static ActivityController<MainActivity> start() {
    // setup runs MainActivity through create, start and resume, so its channels are registered.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static BinaryMessenger dart(MainActivity activity) {
    return activity.engine.getDartExecutor().getBinaryMessenger();
  }

  /** Calls method on channel as Dart does and runs the main looper until the reply, or a second. */
  static Reply call(MainActivity activity, String channel, String method, Object arguments) {
    Reply reply = new Reply();
    dart(activity).callFromDart(channel, method, arguments, reply);
    // The loop idles the main looper in 10 ms steps until an answer arrives or a real second
    // passes. A reply given before the first step advances no looper time, so delayed work such as
    // borrarEsta's wipe is still pending afterwards.
    for (long end = System.currentTimeMillis() + 1000; reply.answer == null && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    return reply;
  }

  static void installGaleria(MainActivity activity) {
    PackageInfo galeria = new PackageInfo();
    galeria.packageName = "sl.cyanu.galeria";
    shadowOf(activity.getPackageManager()).installPackage(galeria);
  }

  @Test
  public void run() throws Exception {
    MainActivity a = start().get();
    installGaleria(a);
    for (String call : System.getProperty("calls").split(";")) {
      // words[0] is the channel and words[1] the method; the rest are key=value pairs.
      String[] words = call.trim().split(" +");
      Map<String, Object> args = new HashMap<>();
      for (int i = 2; i < words.length; i++) {
        // The limit of 2 keeps any further '=' inside the value. A word without '=' has no kv[1],
        // and the run ends with an exception.
        String[] kv = words[i].split("=", 2);
        args.put(kv[0], kv[1].startsWith("@") ? Files.readAllBytes(Paths.get(kv[1].substring(1))) : kv[1]);
      }
      // With no pairs the arguments are null, so every argument lookup gives null.
      Reply reply = call(a, words[0], words[1], args.isEmpty() ? null : args);
      System.out.println(call.trim() + " -> " + (reply.answer == null ? "no reply" : reply.answer));
    }
    System.out.println("sent to Dart: " + dart(a).sent);
    // Drains the started activities in order until none are left.
    for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
      System.out.println("started: " + i + " " + i.getExtras());
    }
    for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications()) {
      System.out.println("notification: " + n.extras.get("android.title") + " / " + n.extras.get("android.text"));
    }
    System.out.println("scheduled: " + a.getSystemService(JobScheduler.class).getAllPendingJobs());
  }
}
