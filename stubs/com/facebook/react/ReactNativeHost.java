// Stand-in for React Native's host (no script engine): when the app's component opens it creates
// the modules of the application's packages, tracks the current activity and forwards the
// activity's foreground, background, results and end to them. A script's call is
// getModule(name).invoke(function, args, promise); module events reach the context's listeners.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext context;
  private final List<NativeModule> modules = new ArrayList<>();
  private String component;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public ReactApplicationContext getReactApplicationContext() {
    if (context == null) {
      context = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) modules.addAll(reactPackage.createNativeModules(context));
    }
    return context;
  }

  public List<NativeModule> getModules() {
    getReactApplicationContext();
    return modules;
  }

  public NativeModule getModule(String name) {
    for (NativeModule module : getModules()) if (module.getName().equals(name)) return module;
    throw new IllegalArgumentException("No native module " + name);
  }

  /** The component the script shows; null until an activity opens it. */
  public String getComponent() {
    return component;
  }

  void startComponent(Activity activity, String name) {
    getReactApplicationContext().setCurrentActivity(activity);
    component = name;
  }

  void onHostResume(Activity activity) {
    getReactApplicationContext().onHostResume(activity);
  }

  void onHostPause(Activity activity) {
    getReactApplicationContext().onHostPause();
  }

  void onHostDestroy(Activity activity) {
    if (getReactApplicationContext().getCurrentActivity() == activity) context.onHostDestroy();
  }

  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    getReactApplicationContext().onActivityResult(activity, requestCode, resultCode, data);
  }
}
