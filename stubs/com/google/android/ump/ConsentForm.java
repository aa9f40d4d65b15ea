// Stand-in for Google's User Messaging Platform ConsentForm listener (a consent service; nothing is fetched).
package com.google.android.ump;

public interface ConsentForm {
  interface OnConsentFormDismissedListener {
    void onConsentFormDismissed(FormError error);
  }
}
