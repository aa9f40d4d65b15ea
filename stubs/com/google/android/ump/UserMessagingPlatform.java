// Stand-in for Google's User Messaging Platform UserMessagingPlatform (a consent service; nothing is fetched).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The consent state is kept on the device. An update with nothing stored asks for consent; a
 * consent form, and later the privacy-options form, records the choice it was shown for (given).
 */
public final class UserMessagingPlatform {
  private static final String PREFS = "ump_stand_in";

  private UserMessagingPlatform() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static ConsentInformation getConsentInformation(Context context) {
    SharedPreferences prefs = prefs(context);
    return new ConsentInformation() {
      @Override
      public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
          OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        // Nothing is fetched, unlike the real SDK: an unknown status just becomes REQUIRED, and
        // success always runs, failure never.
        if (getConsentStatus() == ConsentStatus.UNKNOWN) prefs.edit().putInt("status", ConsentStatus.REQUIRED).commit();
        success.onConsentInfoUpdateSuccess();
      }

      @Override
      public int getConsentStatus() {
        return prefs.getInt("status", ConsentStatus.UNKNOWN);
      }

      @Override
      public int getPrivacyOptionsRequirementStatus() {
        return getConsentStatus() == ConsentStatus.OBTAINED
            ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
      }

      @Override
      public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
      }
    };
  }

  public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
    if (getConsentInformation(activity).getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
      // No form is shown, unlike the real SDK: a REQUIRED status is stored as OBTAINED and the
      // listener is called at once with no error.
      prefs(activity).edit().putInt("status", ConsentInformation.ConsentStatus.OBTAINED).commit();
    }
    listener.onConsentFormDismissed(null);
  }

  public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
    if (getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
        != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
      listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required"));
      return;
    }
    prefs(activity).edit().putInt("status", ConsentInformation.ConsentStatus.OBTAINED).commit();
    listener.onConsentFormDismissed(null);
  }
}
