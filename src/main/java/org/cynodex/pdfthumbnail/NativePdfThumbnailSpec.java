/*
 * Defines the React Native module contract for PDF thumbnails: JavaScript sees it under the name
 * "PdfThumbnail", and a subclass must implement both promise-based methods, one rendering a single
 * page and one rendering every page.
 */
package org.cynodex.pdfthumbnail;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativePdfThumbnailSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "PdfThumbnail";

  public NativePdfThumbnailSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Numeric arguments arrive as double because JavaScript numbers cross the bridge that way;
   * results or errors return through the promise, not a return value.
   */
  @ReactMethod
  public abstract void generate(String filePath, double page, double width, double height, double maxWidth, Promise promise);

  @ReactMethod
  public abstract void generateAllPages(String filePath, double width, double height, double maxWidth, Promise promise);
}
