package start;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of a web view under Robolectric, whose WebView runs no browser: when the view
 * has been told to load a URL, it fetches the page (every page here is on this machine), runs the
 * view's page-load callbacks, and answers a script that reads the page's body (as
 * document.body.innerHTML does) with the body of the fetched page, JSON-encoded as a page would.
 */
public final class PageHost {
  private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");
  private final WebView view;
  private String loadedUrl;
  private String page = "";
  private ValueCallback<String> answered;

  public PageHost(WebView view) {
    this.view = view;
  }

  /** Loads the page the view was last told to load, if it is a new one; true when it did. */
  public boolean load() throws Exception {
    ShadowWebView shadow = shadowOf(view);
    String url = shadow.getLastLoadedUrl();
    if (url == null || url.equals(loadedUrl)) {
      return false;
    }
    loadedUrl = url;
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    int status = connection.getResponseCode();
    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      page = out.toString(StandardCharsets.UTF_8);
    }
    shadow.getWebViewClient().onPageStarted(view, url, null);
    shadow.getWebChromeClient().onProgressChanged(view, 100);
    shadow.getWebViewClient().onPageFinished(view, url);
    return true;
  }

  /** Answers the last script the view evaluated, if it reads the page and waits for an answer. */
  public boolean answer() {
    ShadowWebView shadow = shadowOf(view);
    String script = shadow.getLastEvaluatedJavascript();
    ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
    if (script == null || callback == null || callback == answered) {
      return false;
    }
    answered = callback;
    Matcher body = BODY.matcher(page);
    String value = script.contains("innerHTML") ? (body.find() ? body.group(1) : "") : null;
    callback.onReceiveValue(value == null ? "null" : JSONObject.quote(value));
    return true;
  }

  public String page() {
    return page;
  }
}
