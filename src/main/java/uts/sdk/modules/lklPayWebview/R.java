package uts.sdk.modules.lklPayWebview;

public final class R {
  private R() {}
}
