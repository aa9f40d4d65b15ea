package expo.modules.sdscalls;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int sds_call_phone = 0x7f080169;
  }

  public static final class xml {
    private xml() {}

    public static int sds_app_update_paths = 0x7f150005;
  }
}
