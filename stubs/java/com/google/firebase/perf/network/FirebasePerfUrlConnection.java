// Stand-in for Firebase Performance's URL instrumentation (its package's graph can't be resolved
// from the registry here): it hands the connection back unwrapped, so no traces are recorded.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
  public static Object instrument(Object connection) {
    return connection;
  }
}
