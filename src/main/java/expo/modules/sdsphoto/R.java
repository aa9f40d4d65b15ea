package expo.modules.sdsphoto;

public final class R {
  private R() {}
}
