package com.zenlefen.parking.zenlefen_module_parking;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Starts stubs/servers/run.py once for the test run when nothing listens on 127.0.0.1:8701 yet. */
public final class StandInServers {
  private static Process process;

  private StandInServers() {
  }

  public static synchronized void ensure() throws Exception {
    if (listening(8701)) {
      return;
    }
    process = new ProcessBuilder("python3", "stubs/servers/run.py")
        .redirectOutput(new File("target/stand-in-servers.log")).redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    for (int i = 0; i < 100 && !listening(8701); i++) {
      Thread.sleep(100);
    }
  }

  private static boolean listening(int port) {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
