// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud.sfmcsdk.components.events;

import java.util.Map;

public final class Event {
  public final String name;
  public final Map<String, Object> attributes;

  Event(String name, Map<String, Object> attributes) {
    this.name = name;
    this.attributes = attributes;
  }
}
