package start;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric (MainApplication, then MainActivity through the Flutter
 * stand-in) and plays the script that -Dstart.script names as the Dart side and the person. Each
 * line is one step; after each, the top screen and its texts are printed. Lines:
 * <pre>
 *   call CHANNEL METHOD [ARGS]   ARGS: JSON, or a bare word taken as a string
 *   listen CHANNEL               events print as they arrive
 *   tap ID|TEXT|LIST N | type ID TEXT | dialog BUTTON TEXT | press BUTTON TEXT | menu ID | back
 *   form NAME=VALUE&...          sends the form of the page the screen's web view shows
 *   grant | deny                 answers the last permission request
 *   wait MS                      lets MS ms pass (network, timers)
 *   camera FILE                  the image the camera sees from now on (-Dcamera.image)
 *   beacons JSON                 the beacons the device hears from now on: [{"major","minor","rssi"}]
 *   view TYPE ID [JSON]          Dart shows platform view TYPE with id ID and creation params JSON
 *   page ID loaded | page ID reply VALUE | page ID OBJECT.METHOD [ARG]
 *                                the web page in view ID: finishes loading, gives a script's value,
 *                                or calls an object the app added to it (window.OBJECT.METHOD(ARG))
 *   push TITLE|TEXT[|URL]        the push service delivers a message; prints the notification, then taps it
 *   marketing                    prints the marketing SDK's state and the events tracked
 *   recorded PORT                prints what the stand-in server on PORT got since the last look
 *   shot FILE.png                saves the screen
 *   # a comment
 * </pre>
 * Run: mvn -q test -Dtest=Start -Dstart.script=examples/app.script
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Device.Page.class, Device.Speech.class})
public class Start {

  @Test
  public void start() throws Exception {
    String script = System.getProperty("start.script", "examples/app.script");
    Host host = Host.launch().print(line -> System.out.println("  " + line));
    System.out.println("screen: " + host.screen());
    for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      try {
        step(host, line);
      } catch (RuntimeException e) {
        System.out.println("  failed: " + e);
      }
      System.out.println("screen: " + host.screen());
    }
  }

  private static final java.util.Map<Integer, Integer> seen = new java.util.HashMap<>();

  private static void recorded(int port) throws IOException {
    java.net.URL url = new java.net.URL("http://127.0.0.1:" + port + "/_recorded");
    try (java.io.InputStream in = url.openStream()) {
      org.json.JSONArray all = new org.json.JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      for (int i = seen.getOrDefault(port, 0); i < all.length(); i++) {
        System.out.println("  server " + port + " got: " + all.get(i));
      }
      seen.put(port, all.length());
    } catch (org.json.JSONException e) {
      throw new IOException(e);
    }
  }

  private static void step(Host host, String line) throws IOException {
    String[] words = line.split("\\s+", 4);
    String rest = line.substring(words[0].length()).trim();
    switch (words[0]) {
      case "call":
        Host.Reply reply = host.call(words[1], words[2], words.length > 3 ? Host.json(words[3]) : null);
        if (reply.kind == null) {
          System.out.println("  reply " + words[1] + " " + words[2] + ": no reply (yet)");
        }
        break;
      case "listen":
        host.listen(rest);
        break;
      case "tap":
        host.tap(rest);
        break;
      case "type":
        host.type(words[1], line.substring(line.indexOf(words[1]) + words[1].length()).trim());
        break;
      case "dialog":
        host.dialog(rest);
        break;
      case "press":
        host.press(rest);
        break;
      case "menu":
        host.menu(rest);
        break;
      case "form":
        host.form(rest);
        break;
      case "back":
        host.back();
        break;
      case "grant":
      case "deny":
        host.permission(words[0].equals("grant"));
        break;
      case "camera":
        System.setProperty("camera.image", rest);
        break;
      case "wait":
        host.waitMs(Long.parseLong(rest));
        break;
      case "beacons":
        host.beacons(Host.json(rest));
        break;
      case "view":
        host.view(words[1], Integer.parseInt(words[2]), words.length > 3 ? Host.json(words[3]) : null);
        break;
      case "page":
        String[] page = line.split("\\s+", 4);
        host.page(Integer.parseInt(page[1]), page[2], page.length > 3 ? page[3] : null);
        break;
      case "push":
        String[] push = rest.split("\\|", 3);
        host.push(push[0], push[1], push.length > 2 ? push[2] : null);
        break;
      case "marketing":
        host.marketing();
        break;
      case "recorded":
        recorded(Integer.parseInt(rest));
        break;
      case "shot":
        host.shot(rest);
        System.out.println("  saved " + rest);
        break;
      default:
        throw new IllegalArgumentException("unknown step: " + words[0]);
    }
  }
}
