package net.belteria.tracking;

public final class R {
  private R() {}
}
