package br.com.ralratro.mbleitornf.utils;

import org.json.JSONException;
import org.json.JSONTokener;

public class MBLStringUtils {

  /**
   * WebView.evaluateJavascript hands back its value JSON-encoded: a quoted string with escapes, or
   * null. Returns the plain string, "" for null or a JSON value that is not a string, and text that
   * is not JSON as it is.
   */
  public static String parseJsonToString(String json) {
    if (json == null) {
      return "";
    }
    try {
      Object valor = new JSONTokener(json).nextValue();
      return (valor instanceof String) ? (String) valor : "";
    } catch (JSONException e) {
      return json;
    }
  }
}
