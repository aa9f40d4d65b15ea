// Stand-in for React Native's ReactContextBaseJavaModule: a Java module whose @ReactMethod methods
// the script calls by name; numbers arrive as doubles and a promise comes last.
package com.facebook.react.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Unlike React Native, where the bridge dispatches calls and converts arguments, this module picks
 * methods itself by reflection and converts only double parameters.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  @Override
  public Object invoke(String function, Object[] args, Promise promise) {
    for (Method method : getClass().getMethods()) {
      if (!method.getName().equals(function) || !method.isAnnotationPresent(ReactMethod.class)) continue;
      Object[] values = new Object[method.getParameterCount()];
      Class<?>[] types = method.getParameterTypes();
      for (int i = 0; i < values.length; i++) {
        if (types[i] == Promise.class) values[i] = promise;
        else if (types[i] == double.class) values[i] = ((Number) args[i]).doubleValue();
        else values[i] = args[i];
      }
      try {
        return method.invoke(this, values);
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e.getCause());
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalArgumentException("No method " + function + " on " + getName());
  }
}
