// Stand-in for React Native's ReactApplicationContext: the application with the current activity,
// the modules' lifecycle and activity-result listeners, and the script's event listeners.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * A context that passes lifecycle, activity results and emitted events straight to the listeners
 * added to it.
 */
public class ReactApplicationContext extends ContextWrapper {
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private final List<LifecycleEventListener> lifecycle = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> results = new CopyOnWriteArrayList<>();
  private final List<BiConsumer<String, Object>> events = new CopyOnWriteArrayList<>();

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  /**
   * The listener is only stored here. React Native's context calls onHostResume at once if the
   * host is already resumed.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycle.add(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    results.add(listener);
  }

  /** What the script would listen to: each event's name and body. */
  public void addEventListener(BiConsumer<String, Object> listener) {
    events.add(listener);
  }

  public void emit(String name, Object body) {
    for (BiConsumer<String, Object> listener : events) listener.accept(name, body);
  }

  public void onHostResume(Activity activity) {
    setCurrentActivity(activity);
    for (LifecycleEventListener listener : lifecycle) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycle) listener.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycle) listener.onHostDestroy();
    setCurrentActivity(null);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : results) listener.onActivityResult(activity, requestCode, resultCode, data);
  }
}
