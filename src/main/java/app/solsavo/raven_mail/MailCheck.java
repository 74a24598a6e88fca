/*
 * Posts mail notifications and polls a JSON endpoint in the background. start saves the url in the
 * "correo" preferences and schedules Job every 15 minutes. Job runs check on its own thread, and
 * check notifies only when the fetched latest differs from the value that remember saved. stop
 * cancels the job and forgets the url. Every notification uses id 4040, so a new one replaces the
 * last.
 */
package app.solsavo.raven_mail;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import java.util.Scanner;

import org.json.JSONObject;

/** Notificación de correo nuevo y su comprobación periódica en segundo plano. */
public final class MailCheck {
  public static final MailCheck INSTANCE = new MailCheck();

  private MailCheck() {
  }

  public void notify(Context ctx, String title, String body) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // Calling this every time does no harm, because Android keeps an existing channel that has the
    // same id.
    nm.createNotificationChannel(
        new NotificationChannel("correo", "Correo", NotificationManager.IMPORTANCE_DEFAULT));
    nm.notify(4040, new Notification.Builder(ctx, "correo")
        .setSmallIcon(R.drawable.ic_stat_raven)
        .setColor(ctx.getColor(R.color.raven_night))
        .setContentTitle(title)
        .setContentText(body)
        .build());
  }

  public void remember(Context ctx, Object latest) {
    // Objects.toString keeps null as null, and a null value removes the key. A number such as 7 is
    // stored as "7", which matches the "7" that optString gives for a fetched "latest": 7.
    prefs(ctx).edit().putString("latest", Objects.toString(latest, null)).apply();
  }

  public void start(Context ctx, String url) {
    prefs(ctx).edit().putString("url", url).apply();
    ctx.getSystemService(JobScheduler.class).schedule(
        new JobInfo.Builder(4042, new ComponentName(ctx, Job.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000L)
            .build());
  }

  public void stop(Context ctx) {
    ctx.getSystemService(JobScheduler.class).cancel(4042);
    prefs(ctx).edit().remove("url").apply();
  }

  /** Fetches url's {latest, title, body}; a new latest is notified. */
  void check(Context ctx) {
    SharedPreferences prefs = prefs(ctx);
    try (InputStream in = new URL(prefs.getString("url", null)).openStream()) {
      // The \A delimiter makes next() return the whole body as one token. An empty body throws,
      // and the catch swallows it.
      JSONObject mail = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
      String latest = mail.optString("latest", null);
      // A missing latest, or one equal to the stored one, posts nothing. This is how a repeat
      // answer stays silent.
      if (latest == null || latest.equals(prefs.getString("latest", null))) {
        return;
      }
      remember(ctx, latest);
      notify(ctx, mail.optString("title", "Raven Mail"), mail.optString("body", ""));
    } catch (Exception e) {
      // No url, a failed fetch or a bad answer changes nothing.
    }
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("correo", Context.MODE_PRIVATE);
  }

  /** The check as the system runs it. */
  public static final class Job extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
      new Thread(() -> {
        INSTANCE.check(this);
        // Passing false means the run is not reported as failed; the periodic schedule goes on.
        jobFinished(params, false);
      }).start();
      // Returning true tells the system that work continues on the thread until jobFinished.
      return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
      // Returning true asks the system to reschedule a run that it stopped early.
      return true;
    }
  }
}
