package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device parts the host plays beyond Robolectric's own: beacons in the air (handed to
 * AltBeacon's scan cycles through its BeaconSimulator), the OS job scheduler running the app's
 * one-off jobs, a web page's side of a WebView (each evaluated script is kept, a script's value
 * can be answered) and the speech engine's default voice.
 */
public final class Device {
  /** The UUID a beacon has when the script gives none: the venue's beacons. */
  static final String VENUE_UUID = "0428c59e-25b7-4e9d-b3cd-d126a46e6e9d";
  private static final Map<Integer, JobService> running = new HashMap<>();
  private static int installedFlags;

  private Device() {}

  /** The beacons the radio hears from now on: [{major, minor, rssi[, txPower, uuid, address]}]. */
  static void beacons(Application app, List<Object> list) {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    // AltBeacon takes simulated beacons in debug builds only.
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    installedFlags = app.getApplicationInfo().flags;
    List<Beacon> beacons = new ArrayList<>();
    for (Object item : list) {
      @SuppressWarnings("unchecked")
      Map<String, Object> b = (Map<String, Object>) item;
      beacons.add(new Beacon.Builder()
          .setId1(String.valueOf(b.getOrDefault("uuid", VENUE_UUID)))
          .setId2(String.valueOf(b.get("major")))
          .setId3(String.valueOf(b.get("minor")))
          .setRssi(((Number) b.get("rssi")).intValue())
          .setTxPower(((Number) b.getOrDefault("txPower", -59)).intValue())
          .setBluetoothAddress(String.valueOf(b.getOrDefault("address", "00:00:00:00:00:00")))
          .build());
    }
    BeaconManager.setBeaconSimulator(() -> new ArrayList<>(beacons));
  }

  /** The OS job scheduler: starts each one-off job that is scheduled, stops those cancelled. */
  static void runJobs(Application app) {
    // AltBeacon's debug test (flags &= FLAG_DEBUGGABLE) clears the other flags of the process's
    // ApplicationInfo. On a device the package manager keeps its own copy; here it is the same
    // object, and without FLAG_INSTALLED the package would read as not installed.
    app.getApplicationInfo().flags |= installedFlags;
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    Map<Integer, JobInfo> pending = new HashMap<>();
    for (JobInfo job : scheduler.getAllPendingJobs()) {
      pending.put(job.getId(), job);
    }
    for (Integer id : new ArrayList<>(running.keySet())) {
      if (!pending.containsKey(id)) {
        running.remove(id).onStopJob(parameters(id));
      }
    }
    for (JobInfo job : pending.values()) {
      if (job.isPeriodic() || running.containsKey(job.getId())) {
        continue;
      }
      try {
        @SuppressWarnings("unchecked")
        Class<? extends JobService> type =
            (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        JobService service = Robolectric.setupService(type);
        running.put(job.getId(), service);
        service.onStartJob(parameters(job.getId()));
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** Forgets the jobs of an earlier run (a new process). */
  static void reset() {
    for (Map.Entry<Integer, JobService> job : running.entrySet()) {
      job.getValue().onStopJob(parameters(job.getKey()));
    }
    running.clear();
    BeaconManager.setBeaconSimulator(null);
    Page.evaluated.clear();
    Page.waiting.clear();
  }

  private static JobParameters parameters(int id) {
    JobParameters parameters = Shadow.newInstanceOf(JobParameters.class);
    ReflectionHelpers.setField(parameters, "jobId", id);
    return parameters;
  }

  /** A page in a WebView: the scripts run in it are kept in order, with their value callbacks. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final List<Object[]> evaluated = Collections.synchronizedList(new ArrayList<>());
    static final List<Object[]> waiting = Collections.synchronizedList(new ArrayList<>());

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      evaluated.add(new Object[] {realView, script});
      if (callback != null) {
        waiting.add(new Object[] {realView, script, callback});
      }
    }
  }

  /** The speech engine: it connects a moment after it is made; its default voice is Brazilian Portuguese. */
  @Implements(TextToSpeech.class)
  public static class Speech extends ShadowTextToSpeech {
    @Override
    @Implementation
    protected int initTts() {
      new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
      return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected Voice getDefaultVoice() {
      return new Voice("pt-BR-default", new Locale("pt", "BR"), Voice.QUALITY_NORMAL,
          Voice.LATENCY_NORMAL, false, Collections.emptySet());
    }
  }
}
