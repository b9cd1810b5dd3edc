/*
 * Makes sure a local HTTP server answers on a given port, starting the python3 script at most once
 * per JVM and polling until the port accepts connections. It also reads back the JSON array a
 * server returns from /_recorded. A later call for another port starts no second process; it only
 * waits for that port.
 */
package start;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;

/** Starts the stand-in servers (stubs/servers/run.py) once, unless something already listens. */
public final class StandInServers {
  private static Process process;

  private StandInServers() {}

  /**
   * Synchronized, so two callers cannot both see a null process and start the script twice.
   */
  public static synchronized void ensure(int port) throws Exception {
    if (listens(port)) {
      return;
    }
    if (process == null) {
      process = new ProcessBuilder("python3", "stubs/servers/run.py")
          .redirectErrorStream(true).redirectOutput(new File("target/stand-in-servers.log")).start();
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }
    // Waits at most about 10 s (100 × 100 ms) and returns without error if the port never opens.
    for (int i = 0; i < 100 && !listens(port); i++) {
      Thread.sleep(100);
    }
  }

  /** What a stand-in server was sent (its GET /_recorded). */
  public static JSONArray recorded(int port) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/_recorded").openConnection();
    try (var in = c.getInputStream()) {
      return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /**
   * Any failure to connect counts as not listening.
   */
  private static boolean listens(int port) {
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
