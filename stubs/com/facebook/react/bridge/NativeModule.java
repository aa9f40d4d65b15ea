// Stand-in for React Native's NativeModule, with the host's call by name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  /**
   * A script's call: the function's result for a plain function; an async one settles the promise.
   */
  Object invoke(String function, Object[] args, Promise promise);
}
