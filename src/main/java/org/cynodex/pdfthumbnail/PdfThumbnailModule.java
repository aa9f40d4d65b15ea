package org.cynodex.pdfthumbnail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Renders PDF pages into PNG files in the cache. A page takes the asked width and height (the
 * page's own size where one is not given), scaled down to maxWidth when it is wider.
 */
public class PdfThumbnailModule extends NativePdfThumbnailSpec {
  public PdfThumbnailModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @ReactMethod
  public void generate(String filePath, double page, double width, double height, double maxWidth, Promise promise) {
    try (ParcelFileDescriptor input = open(filePath); PdfRenderer renderer = new PdfRenderer(input)) {
      int index = (int) page;
      if (index < 0 || index >= renderer.getPageCount()) {
        promise.reject("INVALID_PAGE", "Page " + index + " is not in the document", null);
        return;
      }
      promise.resolve(render(renderer, index, width, height, maxWidth));
    } catch (IOException | RuntimeException e) {
      promise.reject("FILE_NOT_READABLE", "The PDF could not be read", e);
    }
  }

  @Override
  @ReactMethod
  public void generateAllPages(String filePath, double width, double height, double maxWidth, Promise promise) {
    try (ParcelFileDescriptor input = open(filePath); PdfRenderer renderer = new PdfRenderer(input)) {
      List<Map<String, Object>> pages = new ArrayList<>();
      for (int index = 0; index < renderer.getPageCount(); index++) pages.add(render(renderer, index, width, height, maxWidth));
      promise.resolve(pages);
    } catch (IOException | RuntimeException e) {
      promise.reject("FILE_NOT_READABLE", "The PDF could not be read", e);
    }
  }

  private static ParcelFileDescriptor open(String filePath) throws FileNotFoundException {
    Uri uri = Uri.parse(filePath);
    String path = "file".equals(uri.getScheme()) ? uri.getPath() : filePath;
    return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private Map<String, Object> render(PdfRenderer renderer, int index, double width, double height, double maxWidth) throws IOException {
    try (PdfRenderer.Page page = renderer.openPage(index)) {
      double outWidth = width > 0 ? width : page.getWidth();
      double outHeight = height > 0 ? height : outWidth * page.getHeight() / page.getWidth();
      if (maxWidth > 0 && outWidth > maxWidth) {
        outHeight = outHeight * maxWidth / outWidth;
        outWidth = maxWidth;
      }
      Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) outWidth), Math.max(1, (int) outHeight), Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.WHITE);
      page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      File file = new File(getReactApplicationContext().getCacheDir(), "pdf-thumbnail-" + UUID.randomUUID() + "-" + index + ".png");
      try (FileOutputStream output = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
      } finally {
        bitmap.recycle();
      }
      Map<String, Object> result = new HashMap<>();
      result.put("uri", Uri.fromFile(file).toString());
      result.put("width", (int) outWidth);
      result.put("height", (int) outHeight);
      return result;
    }
  }
}
