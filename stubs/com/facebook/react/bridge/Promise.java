// Stand-in for React Native's Promise, settled once by a module's async method.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message, Throwable cause);
}
