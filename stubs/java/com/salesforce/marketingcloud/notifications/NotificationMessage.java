// Stand-in for the Marketing Cloud SDK (a marketing/push service, not served): it keeps what the
// app sets and reads it back; no message leaves this process.
package com.salesforce.marketingcloud.notifications;

public final class NotificationMessage {
  private final String title;
  private final String alert;
  private final String url;

  public NotificationMessage(String title, String alert, String url) {
    this.title = title;
    this.alert = alert;
    this.url = url;
  }

  public String title() { return title; }
  public String alert() { return alert; }
  public String url() { return url; }
}
