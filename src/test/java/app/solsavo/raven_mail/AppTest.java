/*
 * Robolectric tests that drive MainActivity as the Dart side would, by calling its three method
 * channels through Launch.call. They then check the outcome in the shadows: started activities,
 * notifications, scheduled jobs, broadcasts and cleared user data. G, N and P name the gallery,
 * notification and panic channels. Each test gets its own MainActivity, set up through
 * Launch.start.
 */
package app.solsavo.raven_mail;

import static app.solsavo.raven_mail.Launch.call;
import static app.solsavo.raven_mail.Launch.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.BroadcastOptions;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private static final String G = "raven/galeria";
  private static final String N = "raven/notify";
  private static final String P = "sl.cyanu/panico";
  private final ActivityController<MainActivity> main = start();
  private final MainActivity a = main.get();

  private Intent image(byte[] bytes) throws Exception {
    // Naming the file by length keeps the two images of one test in separate files.
    File f = new File(a.getFilesDir(), "img" + bytes.length);
    Files.write(f.toPath(), bytes);
    return new Intent().setData(Uri.fromFile(f));
  }

  private Launch.Reply pick(Intent data) {
    // pick starts the gallery for a result and does not answer yet, so call gives up after its
    // second. The result delivered next then settles the returned Reply.
    Launch.Reply pick = call(a, G, "pick", null);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    return pick;
  }

  private String posted() {
    // 4040 is the id that MailCheck posts under. A missing notification gives null; otherwise the
    // result is "title/text".
    Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(4040);
    return n == null ? null : n.extras.getString("android.title") + "/" + n.extras.getString("android.text");
  }

  private void receive(String sender, String action, String pin) {
    PanicoReceiver receiver = new PanicoReceiver();
    // The last argument is the sending package that remitente reads back, so each call chooses who
    // the broadcast seems to come from.
    receiver.setPendingResult(
        new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false, null, 0, 0, 0, sender));
    receiver.onReceive(a, new Intent("sl.cyanu.panico." + action).putExtra("pin", pin));
  }

  private Object coincide(String pin) {
    return call(a, P, "coincide", Map.of("pin", pin)).result;
  }

  private boolean wiped() {
    return shadowOf(a.getSystemService(ActivityManager.class)).isApplicationUserDataCleared();
  }

  @Test
  public void startRegistersTheThreeChannelsThatRefuseUnknownMethods() {
    for (String channel : new String[] {G, N, P}) {
      assertEquals("not implemented", call(a, channel, "nada", null).answer);
    }
  }

  @Test
  public void installed() {
    assertEquals(false, call(a, G, "installed", null).result);
    // Adding the sl.cyanu.galeria package to the shadow package manager flips installed from false
    // to true.
    Launch.installGaleria(a);
    assertEquals(true, call(a, G, "installed", null).result);
  }

  @Test
  public void pickIsBusyWhileOpenAndAnswersThePickedBytesOrNull() throws Exception {
    Launch.Reply open = call(a, G, "pick", null);
    // A second pick while the first one is open answers with a busy error.
    assertTrue(call(a, G, "pick", null).answer.startsWith("error busy"));
    Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals("sl.cyanu.galeria", asked.getPackage());
    // Cancelling answers the open pick with null, which Reply shows as "null".
    shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null);
    assertEquals("null", open.answer);
    // An image one byte over 25 MiB (26,214,401 bytes) gives null, while the two-byte image comes
    // back whole.
    assertNull(pick(image(new byte[25 * 1024 * 1024 + 1])).result);
    assertArrayEquals(new byte[] {1, 2}, (byte[]) pick(image(new byte[] {1, 2})).result);
  }

  @Test
  public void saveSendsAnImageThatTheGalleryReadsBackThroughTheProvider() throws Exception {
    // save answers true and starts the gallery. The started intent carries only the read grant,
    // and reading its stream through the content resolver yields the saved bytes.
    assertEquals(true, call(a, G, "save", Map.of("bytes", new byte[] {4, 5})).result);
    Intent sent = shadowOf(a).getNextStartedActivity();
    assertEquals("sl.cyanu.galeria", sent.getPackage());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags());
    Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
    assertArrayEquals(new byte[] {4, 5}, a.getContentResolver().openInputStream(uri).readAllBytes());
    // With checkActivities on, startActivity throws when nothing resolves. The next save then
    // answers false, and pick answers no_galeria.
    shadowOf(a.getApplication()).checkActivities(true);
    assertEquals(false, call(a, G, "save", Map.of("bytes", new byte[] {1})).result);
    assertTrue(call(a, G, "pick", null).answer.startsWith("error no_galeria"));
  }

  @Test
  public void aSharedImageIsAnnouncedOnResumeAndTakenOnce() throws Exception {
    Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, image(new byte[] {7}).getData());
    // create runs GaleriaShareActivity.onCreate, which fills GaleriaInbox and starts MainActivity.
    Robolectric.buildActivity(GaleriaShareActivity.class, send).create();
    assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    // Pausing and resuming makes MainActivity send "shared" on G. takeShared then gives the bytes
    // once, and null the second time, as GaleriaInbox.take does.
    main.pause().resume();
    assertEquals(List.of(G + " shared"), Launch.dart(a).sent);
    assertArrayEquals(new byte[] {7}, (byte[]) call(a, G, "takeShared", null).result);
    assertNull(call(a, G, "takeShared", null).result);
  }

  @Test
  public void showPostsWithFallbacksAndClearRemoves() {
    // latest 7 is passed along with the notification; theCheckNotifiesOnlyOfANewLatest relies on
    // it being remembered.
    call(a, N, "show", Map.of("title", "Hola", "body", "Mundo", "latest", 7));
    assertEquals("Hola/Mundo", posted());
    // An empty map falls back to the title "Raven Mail" and an empty body.
    call(a, N, "show", Map.of());
    assertEquals("Raven Mail/", posted());
    call(a, N, "clear", null);
    assertNull(posted());
  }

  @Test
  public void startSchedulesTheCheckAndStopCancelsIt() {
    JobScheduler jobs = a.getSystemService(JobScheduler.class);
    // With no url, start answers an error whose code begins with "raven".
    assertTrue(call(a, N, "start", null).answer.startsWith("error raven"));
    // A .invalid host never resolves, but only the scheduling is checked here.
    call(a, N, "start", Map.of("url", "http://mail.invalid/"));
    assertEquals(MailCheck.Job.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    call(a, N, "stop", null);
    assertEquals(List.of(), jobs.getAllPendingJobs());
  }

  @Test
  public void theCheckNotifiesOnlyOfANewLatest() throws Exception {
    // The one-element array lets the test change the served body between checks. org.json accepts
    // the single quotes.
    String[] answer = {"{'latest': 7, 'title': 'Hola', 'body': 'Mundo'}"};
    // Port 0 lets the system pick a free port, which is read back below.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", x -> {
      // A length of 0 sends the body chunked until the exchange is closed.
      x.sendResponseHeaders(200, 0);
      x.getResponseBody().write(answer[0].getBytes());
      x.close();
    });
    server.start();
    // This stores latest "7", so the first check fetches a value that is not new and the
    // notification stays "Raven Mail/".
    call(a, N, "show", Map.of("latest", 7));
    call(a, N, "start", Map.of("url", "http://localhost:" + server.getAddress().getPort()));
    // check runs directly on the test thread, not through Job.
    MailCheck.INSTANCE.check(a);
    assertEquals("Raven Mail/", posted());
    // Changing 7 to 8 makes latest new, so the second check posts Hola/Mundo. After clear, the
    // third check sees 8 again and posts nothing.
    answer[0] = answer[0].replace("7", "8");
    MailCheck.INSTANCE.check(a);
    assertEquals("Hola/Mundo", posted());
    call(a, N, "clear", null);
    MailCheck.INSTANCE.check(a);
    server.stop(0);
    assertNull(posted());
  }

  @Test
  public void requestPermissionAsksForNotificationsWhenNotGranted() {
    // Robolectric grants no runtime permission by default, so the request is made.
    call(a, N, "requestPermission", null);
    assertEquals("android.permission.POST_NOTIFICATIONS",
        shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void coincideOnlyWithThePinThatTheGalleryConfigured() {
    // With no PIN stored, nothing matches.
    assertEquals(false, coincide(""));
    // CONFIG from a package outside getAPPS is ignored.
    receive("otra.app", "CONFIG", "1234");
    assertEquals(false, coincide("1234"));
    receive("sl.cyanu.galeria", "CONFIG", "1234");
    assertEquals(true, coincide("1234"));
    assertEquals(false, coincide("4321"));
    // A null pin clears the stored PIN, so 1234 no longer matches.
    receive("sl.cyanu.galeria", "CONFIG", null);
    assertEquals(false, coincide("1234"));
  }

  @Test
  public void borrarWipesOnlyFromAnotherListedApp() {
    receive("sl.cyanu.galeria", "CONFIG", "1234");
    // A missing sender, an unlisted app and this app itself are all refused.
    for (String sender : new String[] {null, "otra.app", a.getPackageName()}) {
      receive(sender, "BORRAR", null);
    }
    assertFalse(wiped());
    // BORRAR from the gallery wipes the data and drops the PIN.
    receive("sl.cyanu.galeria", "BORRAR", null);
    assertTrue(wiped());
    assertFalse(Panico.INSTANCE.activo(a));
  }

  @Test
  public void avisarSendsBorrarToTheGalleryWithTheIdentityShared() {
    call(a, P, "avisar", null);
    List<Intent> sent = shadowOf(a).getBroadcastIntents();
    // Only the gallery gets the broadcast, because avisarBorrado skips this app's own package.
    assertEquals("[Intent { act=sl.cyanu.panico.BORRAR pkg=sl.cyanu.galeria }]", sent.toString());
    assertTrue(BroadcastOptions.fromBundle(shadowOf(a).getBroadcastOptions(sent.get(0))).isShareIdentityEnabled());
  }

  @Test
  public void borrarEstaAnswersThenWipesAfter300ms() {
    receive("sl.cyanu.galeria", "CONFIG", "1234");
    // borrarEsta answers first. The wipe only runs once the main looper has advanced 300 ms.
    assertEquals("null", call(a, P, "borrarEsta", null).answer);
    assertFalse(wiped());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertTrue(wiped());
    assertFalse(Panico.INSTANCE.activo(a));
  }
}
