package org.cynodex.pdfthumbnail;

public final class R {
  private R() {}
}
