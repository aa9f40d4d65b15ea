// Stand-in for the host's android.graphics.pdf.PdfRenderer.Page under Robolectric: a shadow that
// draws the page's real pixels into the bitmap with PDFBox. Sizes are in points, as the host gives them.
package pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
  private ShadowPdfRenderer owner;
  private int index;

  @Implementation
  protected void __constructor__(PdfRenderer renderer, int index) {
    this.owner = Shadow.extract(renderer);
    this.index = index;
  }

  private PDRectangle box() {
    return owner.document.getPage(index).getCropBox();
  }

  @Implementation
  protected int getWidth() {
    return (int) box().getWidth();
  }

  @Implementation
  protected int getHeight() {
    return (int) box().getHeight();
  }

  /**
   * Clip, transform and mode are ignored, so the page always fills the whole bitmap, which the
   * platform does only when clip and transform are null.
   */
  @Implementation
  protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
    int width = destination.getWidth(), height = destination.getHeight();
    int[] pixels = new int[width * height];
    destination.getPixels(pixels, 0, width, 0, 0, width, height);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    BufferedImage page = owner.engine.renderImage(index, width / box().getWidth(), ImageType.ARGB);
    Graphics2D graphics = image.createGraphics();
    try {
      graphics.drawImage(page, 0, 0, width, height, null);
    } finally {
      graphics.dispose();
    }
    image.getRGB(0, 0, width, height, pixels, 0, width);
    destination.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  @Implementation
  protected void close() {}
}
