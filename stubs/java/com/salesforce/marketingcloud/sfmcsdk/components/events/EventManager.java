// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud.sfmcsdk.components.events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EventManager {
  public static Event customEvent(String name) {
    return customEvent(name, Collections.emptyMap());
  }

  public static Event customEvent(String name, Map<String, ?> attributes) {
    return new Event(name, Collections.unmodifiableMap(new LinkedHashMap<>(attributes)));
  }
}
