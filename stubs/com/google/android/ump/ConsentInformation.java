// Stand-in for Google's User Messaging Platform ConsentInformation (a consent service; nothing is fetched).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
  interface ConsentStatus {
    int UNKNOWN = 0;
    int NOT_REQUIRED = 1;
    int REQUIRED = 2;
    int OBTAINED = 3;
  }

  /**
   * Plain int constants here, where the real SDK makes this status an enum.
   */
  interface PrivacyOptionsRequirementStatus {
    int UNKNOWN = 0;
    int NOT_REQUIRED = 1;
    int REQUIRED = 2;
  }

  interface OnConsentInfoUpdateSuccessListener {
    void onConsentInfoUpdateSuccess();
  }

  interface OnConsentInfoUpdateFailureListener {
    void onConsentInfoUpdateFailure(FormError error);
  }

  void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
      OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure);

  int getConsentStatus();

  int getPrivacyOptionsRequirementStatus();

  boolean canRequestAds();
}
