package tech.galvero.zapt_sdk_flutter;

public final class R {
  private R() {}
}
