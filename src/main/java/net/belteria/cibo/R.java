package net.belteria.cibo;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_cibo_notification = 2131165376;
  }
}
