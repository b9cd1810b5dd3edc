package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;
import com.salesforce.marketingcloud.sfmcsdk.components.events.Event;
import com.velnolix.base.zenlefen_mobile.MainActivity;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part under Robolectric: plays Android (activities started by the code are created,
 * finished ones return their results) and Dart (method calls, event-channel subscriptions and
 * messages through the Flutter stand-in's DartExecutor). Used by the start and by the tests.
 */
@SuppressWarnings("unchecked")
public class Host {

  /** A method call's reply as Dart would see it; kind is null while none has come. */
  public static final class Reply {
    public volatile String kind;
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    @Override
    public String toString() {
      if (kind == null) {
        return "no reply";
      } else if (kind.equals("success")) {
        return "success " + text(value);
      } else if (kind.equals("error")) {
        return "error " + code + ": " + message;
      }
      return "not implemented";
    }
  }

  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  private final Map<Activity, Intent> startIntents = new HashMap<>();
  private final Map<String, List<Object>> messages = new HashMap<>();
  private final FlutterActivity main;
  private final Map<Integer, PlatformView> views = new HashMap<>();
  private Consumer<String> out = line -> {};

  private Host(ActivityController<MainActivity> controller) {
    stack.add(controller);
    main = controller.get();
    dart().setDartSide((channel, message) -> {
      messagesOf(channel).add(message);
      out.accept("message " + channel + ": " + text(message));
    });
  }

  /** Android starts MainApplication (Robolectric, from the manifest), then MainActivity. */
  public static Host launch() {
    try {
      DeviceHost.newProcess(RuntimeEnvironment.getApplication());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    Device.reset();
    android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID, "5f2b9c0e7a1d4e63");
    return new Host(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /** Where events, late replies and sent messages are printed as they arrive. */
  public Host print(Consumer<String> out) {
    this.out = out;
    return this;
  }

  public FlutterActivity main() {
    return main;
  }

  public DartExecutor dart() {
    return main.getFlutterEngine().getDartExecutor();
  }

  public Application app() {
    return RuntimeEnvironment.getApplication();
  }

  // ---------------------------------------------------------------- Dart side

  /** Dart's invokeMethod; the reply is printed when it comes, which may be later (see Reply.kind). */
  public Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    dart().invokeMethod(channel, method, arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        answer(reply, "success", result, null, null, channel, method);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer(reply, "error", errorDetails, errorCode, errorMessage, channel, method);
      }

      @Override
      public void notImplemented() {
        answer(reply, "notImplemented", null, null, null, channel, method);
      }
    });
    settle();
    return reply;
  }

  private void answer(Reply reply, String kind, Object value, String code, String message,
      String channel, String method) {
    reply.value = value;
    reply.code = code;
    reply.message = message;
    reply.kind = kind;
    out.accept("reply " + channel + " " + method + ": " + reply);
  }

  /** Dart's receiveBroadcastStream().listen; the returned list fills as events arrive. */
  public List<Object> listen(String channel) {
    List<Object> events = Collections.synchronizedList(new ArrayList<>());
    boolean handled = dart().listen(channel, null, new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        events.add(event);
        out.accept("event " + channel + ": " + text(event));
      }
    });
    if (!handled) {
      out.accept("listen " + channel + ": no stream handler");
    }
    settle();
    return events;
  }

  public List<Object> messagesOf(String channel) {
    synchronized (messages) {
      return messages.computeIfAbsent(channel, c -> Collections.synchronizedList(new ArrayList<>()));
    }
  }

  // ---------------------------------------------------------------- Android side

  /** Runs what is due on the main thread, creates started activities, returns finished ones' results. */
  public void settle() {
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Device.runJobs(app());
      printScripts();
      boolean changed = startNext() | popFinished();
      if (!changed) {
        return;
      }
    }
  }

  /** Lets ms of clock and real time pass (network answers, timers, polling), settling as it goes. */
  public void waitMs(long ms) {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      settle();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
    settle();
  }

  /** Waits up to ms until the condition holds; returns whether it did. */
  public boolean waitFor(long ms, java.util.function.BooleanSupplier condition) {
    long end = System.currentTimeMillis() + ms;
    settle();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      waitMs(100);
    }
    return true;
  }

  private boolean startNext() {
    Intent intent = shadowOf(app()).getNextStartedActivity();
    if (intent == null) {
      return false;
    }
    if (intent.getComponent() == null) {
      out.accept("outside the app: " + intent.getAction() + " " + intent.getDataString());
      return true;
    }
    Activity top = top();
    if (top != null && !top.isFinishing() && top.getComponentName().equals(intent.getComponent())
        && singleTop(intent)) {
      // a singleTop activity on top gets the intent instead of a new instance, as Android does
      controllerOf(top).newIntent(intent);
      out.accept("new intent to " + top.getClass().getSimpleName());
      return true;
    }
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type =
          (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      Activity below = top();
      if (below != null && !below.isFinishing()) {
        controllerOf(below).pause();
      }
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
      stack.add(controller);
      startIntents.put(controller.get(), intent);
      controller.setup();
      if (below != null && !below.isFinishing()) {
        controllerOf(below).stop();
      }
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    return true;
  }

  private boolean singleTop(Intent intent) {
    try {
      return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
          || app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
              == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  private boolean popFinished() {
    boolean changed = false;
    for (int i = stack.size() - 1; i >= 1; i--) {
      ActivityController<? extends Activity> controller = stack.get(i);
      Activity activity = controller.get();
      if (!activity.isFinishing()) {
        continue;
      }
      boolean wasTop = i == stack.size() - 1;
      stack.remove(i);
      controller.pause().stop().destroy();
      changed = true;
      ActivityController<? extends Activity> below = stack.get(i - 1);
      ShadowActivity shadow = shadowOf(activity);
      try {
        shadowOf(below.get()).receiveResult(startIntents.remove(activity), shadow.getResultCode(),
            shadow.getResultIntent());
      } catch (RuntimeException notForResult) {
        // started without a result wanted
      }
      if (wasTop && !below.get().isFinishing()) {
        below.restart().start().resume();
      }
    }
    return changed;
  }

  private ActivityController<? extends Activity> controllerOf(Activity activity) {
    for (ActivityController<? extends Activity> controller : stack) {
      if (controller.get() == activity) {
        return controller;
      }
    }
    throw new IllegalStateException("not on the stack: " + activity);
  }

  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
  }

  private Dialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private View root() {
    Dialog dialog = dialog();
    return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
  }

  /** The view with that id name (in the showing dialog first, then the top screen). */
  public View view(String idName) {
    int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
    if (id == 0) {
      id = app().getResources().getIdentifier(idName, "id", "android");
    }
    if (id == 0) {
      throw new IllegalArgumentException("no id named " + idName);
    }
    Dialog dialog = dialog();
    View view = dialog != null ? dialog.getWindow().getDecorView().findViewById(id) : null;
    if (view == null) {
      view = top().getWindow().getDecorView().findViewById(id);
    }
    if (view == null) {
      throw new IllegalStateException("no view " + idName + " on " + top().getClass().getSimpleName());
    }
    return view;
  }

  /**
   * Clicks the view with that id name or, when no id has that name, the button with that text;
   * "ID N" clicks row N of the list with that id.
   */
  public void tap(String idName) {
    String[] row = idName.split(" ");
    if (row.length == 2 && row[1].matches("\\d+") && isId(row[0]) && view(row[0]) instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) view(row[0]);
      int position = Integer.parseInt(row[1]);
      list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
          list.getItemIdAtPosition(position));
    } else {
      View view = isId(idName) ? null : find(root(), idName);
      (view != null ? view : view(idName)).performClick();
    }
    settle();
  }

  private boolean isId(String name) {
    return app().getResources().getIdentifier(name, "id", app().getPackageName()) != 0
        || app().getResources().getIdentifier(name, "id", "android") != 0;
  }

  public void type(String idName, String text) {
    ((EditText) view(idName)).setText(text);
    settle();
  }

  /** Presses the button with that text on the top screen (one with no id), or the list row showing it. */
  public void press(String text) {
    View button = find(top().getWindow().getDecorView(), text);
    if (button != null) {
      button.performClick();
    } else {
      View row = findText(top().getWindow().getDecorView(), text);
      while (row != null && !(row.getParent() instanceof android.widget.AdapterView)) {
        row = row.getParent() instanceof View ? (View) row.getParent() : null;
      }
      if (row == null) {
        throw new IllegalStateException("no button or row " + text + " on " + top().getClass().getSimpleName());
      }
      android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
      int position = list.getPositionForView(row);
      list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
    settle();
  }

  private static View findText(View view, String text) {
    if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = findText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Presses the button with that text on the dialog that is showing. */
  public void dialog(String buttonText) {
    Dialog dialog = dialog();
    if (dialog == null) {
      throw new IllegalStateException("no dialog is showing");
    }
    View button = find(dialog.getWindow().getDecorView(), buttonText);
    if (button == null) {
      throw new IllegalStateException("no button " + buttonText + " on the dialog");
    }
    button.performClick();
    settle();
  }

  private static View find(View view, String text) {
    if (view instanceof TextView && view.isShown()
        && text.equalsIgnoreCase(((TextView) view).getText().toString()) && view.isClickable()) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Sends the form of the page that the top screen's web view shows (which Robolectric doesn't draw),
   * filled with FIELDS (name=value&...), as a person would: a redirect in the answer goes to the web
   * view's client as the navigation it is, any other answer's text is printed.
   */
  public void form(String fields) throws IOException {
    WebView web = webView(top().getWindow().getDecorView());
    if (web == null) {
      throw new IllegalStateException("no web view on " + top().getClass().getSimpleName());
    }
    URL page = new URL(shadowOf(web).getLastLoadedUrl());
    Matcher action = Pattern.compile("(?is)<form[^>]*action=['\"]([^'\"]*)").matcher(fetch(page, null));
    HttpURLConnection post = (HttpURLConnection) new URL(page, action.find() ? action.group(1) : "").openConnection();
    post.setInstanceFollowRedirects(false);
    post.setDoOutput(true);
    post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    post.getOutputStream().write(fields.getBytes(StandardCharsets.UTF_8));
    String location = post.getHeaderField("Location");
    if (post.getResponseCode() / 100 == 3 && location != null) {
      Uri next = Uri.parse(new URL(page, location).toString());
      WebViewClient client = shadowOf(web).getWebViewClient();
      if (client == null || !client.shouldOverrideUrlLoading(web, new Navigation(next))) {
        web.loadUrl(next.toString());
      }
    } else {
      out.accept("page: " + fetch(null, post).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
    }
    settle();
  }

  private static String fetch(URL url, HttpURLConnection opened) throws IOException {
    HttpURLConnection connection = opened != null ? opened : (HttpURLConnection) url.openConnection();
    try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static WebView webView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = webView(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** A main-frame navigation, as the web view hands it to its client. */
  private static final class Navigation implements WebResourceRequest {
    private final Uri url;

    Navigation(Uri url) {
      this.url = url;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return true; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
  }

  public void menu(String idName) {
    int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
    MenuItem item = shadowOf(top()).getOptionsMenu() != null
        ? shadowOf(top()).getOptionsMenu().findItem(id) : null;
    if (item == null) {
      throw new IllegalStateException("no menu item " + idName);
    }
    top().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
    settle();
  }

  public void back() {
    Dialog dialog = dialog();
    if (dialog != null) {
      dialog.onBackPressed();
    } else {
      top().onBackPressed();
    }
    settle();
  }

  /** Answers the top screen's last permission request, granting or refusing all it asked for. */
  public void permission(boolean grant) {
    ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
    if (request == null) {
      throw new IllegalStateException("no permission was requested");
    }
    int[] results = new int[request.requestedPermissions.length];
    java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) {
      shadowOf(app()).grantPermissions(request.requestedPermissions);
    } else {
      shadowOf(app()).denyPermissions(request.requestedPermissions);
      // after a refusal Android asks the app to explain before asking again
      for (String permission : request.requestedPermissions) {
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
      }
    }
    out.accept((grant ? "granted " : "refused ") + String.join(", ", request.requestedPermissions));
    top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    settle();
  }

  private android.widget.Toast lastToast;

  /** The top screen's name with the texts a person sees on it (and on a dialog over it, and a new toast). */
  public String screen() {
    List<String> texts = new ArrayList<>();
    collect(top().getWindow().getDecorView(), texts);
    Dialog dialog = dialog();
    if (dialog != null) {
      texts.add("[dialog]");
      collect(dialog.getWindow().getDecorView(), texts);
    }
    android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
    if (toast != null && toast != lastToast) {
      lastToast = toast;
      texts.add("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
    return top().getClass().getSimpleName() + (texts.isEmpty() ? "" : " | " + String.join(" | ", texts));
  }

  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof WebView) {
      texts.add("[web " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
    }
    if (view instanceof TextView) {
      CharSequence text = view instanceof EditText && ((EditText) view).getText().length() == 0
          ? ((EditText) view).getHint() : ((TextView) view).getText();
      if (text != null && text.length() > 0) {
        texts.add(text.toString());
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /** Saves a PNG of the top screen (with a dialog over it, that dialog's window). */
  public void shot(String file) throws IOException {
    View view = root();
    android.util.DisplayMetrics screen = app().getResources().getDisplayMetrics();
    int width = view.getWidth() > 0 ? view.getWidth() : screen.widthPixels;
    int height = view.getHeight() > 0 ? view.getHeight() : screen.heightPixels;
    if (view.getWidth() == 0) {
      view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
      view.layout(0, 0, width, height);
    }
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    view.draw(new android.graphics.Canvas(bitmap));
    try (FileOutputStream png = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    }
  }

  // ---------------------------------------------------------------- marketing SDK

  /**
   * The push service delivers a message through the SDK stand-in: the notification it shows is
   * printed, then tapped (its content intent is sent), so the screen shows what the tap opened.
   */
  public void push(String title, String text, String url) {
    int id = NotificationManager.handleMessage(app(), new NotificationMessage(title, text, url));
    Notification shown = shadowOf(app().getSystemService(android.app.NotificationManager.class)).getNotification(id);
    out.accept("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
        + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    try {
      shown.contentIntent.send();
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
    settle();
  }

  /** Prints the marketing SDK's state as the app left it, then the events tracked, oldest first. */
  public void marketing() {
    SFMCSdk.requestSdk(sdk -> out.accept("marketing state: " + sdk.getSdkState()));
    settle();
    for (Event event : SFMCSdk.getTrackedEvents()) {
      out.accept("marketing event: " + event.name + " " + text(event.attributes));
    }
  }

  // ---------------------------------------------------------------- device and platform views

  /** The beacons the device's radio hears from now on (JSON list of {major, minor, rssi, ...}). */
  public void beacons(Object list) {
    Device.beacons(app(), (List<Object>) list);
    settle();
  }

  /** Dart shows a platform view: made by the registry's factory, added to the Flutter view. */
  public PlatformView view(String type, int id, Object arguments) {
    PlatformViewFactory factory = main.getFlutterEngine().getPlatformViewRegistry().getFactory(type);
    if (factory == null) {
      throw new IllegalStateException("no factory for view type " + type);
    }
    PlatformView view = factory.create(main, id, arguments);
    views.put(id, view);
    main.getFlutterView().addView(view.getView());
    settle();
    return view;
  }

  /**
   * The page in web view ID: "loaded" (the page has finished loading), "reply VALUE" (the value of
   * the oldest script still waiting for one), or "OBJECT.METHOD [ARG]" (the page's JavaScript calls
   * an object the app added to it). Returns what the call returned.
   */
  public Object page(int id, String action, String argument) {
    WebView web = (WebView) views.get(id).getView();
    Object result = null;
    if (action.equals("loaded")) {
      web.getWebViewClient().onPageStarted(web, web.getUrl(), null);
      web.getWebViewClient().onPageFinished(web, web.getUrl());
    } else if (action.equals("reply")) {
      Object[] waiting = null;
      synchronized (Device.Page.waiting) {
        for (Object[] script : Device.Page.waiting) {
          if (script[0] == web) {
            waiting = script;
            break;
          }
        }
        Device.Page.waiting.remove(waiting);
      }
      if (waiting == null) {
        throw new IllegalStateException("no script is waiting for a value");
      }
      ((ValueCallback<String>) waiting[2]).onReceiveValue(argument);
    } else {
      String[] call = action.split("\\.", 2);
      Object target = shadowOf(web).getJavascriptInterface(call[0]);
      if (target == null) {
        throw new IllegalStateException("the page has no window." + call[0]);
      }
      try {
        result = argument == null
            ? target.getClass().getMethod(call[1]).invoke(target)
            : target.getClass().getMethod(call[1], String.class).invoke(target, argument);
      } catch (ReflectiveOperationException e) {
        result = "threw " + (e.getCause() != null ? e.getCause() : e);
      }
      out.accept("page " + id + " " + action + ": " + text(result));
    }
    settle();
    return result;
  }

  private void printScripts() {
    while (!Device.Page.evaluated.isEmpty()) {
      Object[] script = Device.Page.evaluated.remove(0);
      Integer id = null;
      for (Map.Entry<Integer, PlatformView> view : views.entrySet()) {
        if (view.getValue().getView() == script[0]) {
          id = view.getKey();
        }
      }
      out.accept("page " + id + " runs: " + script[1]);
    }
  }

  // ---------------------------------------------------------------- values

  /** JSON text as Dart's codec hands it over: objects as maps, arrays as lists; other text as a string. */
  public static Object json(String text) {
    String trimmed = text.trim();
    if (trimmed.isEmpty()) {
      return null;
    }
    try {
      JSONTokener tokener = new JSONTokener(trimmed);
      Object value = tokener.nextValue();
      return tokener.more() ? trimmed : plain(value);
    } catch (JSONException e) {
      return trimmed;
    }
  }

  private static Object plain(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(((JSONObject) value).get(key)));
      }
      return map;
    } else if (value instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) value).length(); i++) {
        list.add(plain(((JSONArray) value).get(i)));
      }
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }

  public static String text(Object value) {
    Object wrapped = JSONObject.wrap(value);
    return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
  }
}
