// Stand-in for React Native's ReactActivityDelegate: opens the named component in the host that
// the application holds and forwards the activity's foreground, background, results and end.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactNativeHost().startComponent(activity, getMainComponentName());
  }

  public void onResume() {
    getReactNativeHost().onHostResume(activity);
  }

  public void onPause() {
    getReactNativeHost().onHostPause(activity);
  }

  public void onDestroy() {
    getReactNativeHost().onHostDestroy(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactNativeHost().onActivityResult(activity, requestCode, resultCode, data);
  }

  /** The script would take Back here; without one it is never taken. */
  public boolean onBackPressed() {
    return false;
  }
}
