// Stand-in for Google's User Messaging Platform ConsentRequestParameters (a consent service; nothing is fetched).
package com.google.android.ump;

public class ConsentRequestParameters {
  public static class Builder {
    public ConsentRequestParameters build() {
      return new ConsentRequestParameters();
    }
  }
}
