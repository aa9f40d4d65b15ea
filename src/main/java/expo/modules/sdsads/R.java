package expo.modules.sdsads;

public final class R {
  private R() {}
}
