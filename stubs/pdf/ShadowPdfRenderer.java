// Stand-in for the host's android.graphics.pdf.PdfRenderer under Robolectric, which has no PDF
// engine: a shadow (registered in robolectric.properties) that opens the document with PDFBox.
package pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  PDDocument document;
  PDFRenderer engine;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // Read from the descriptor without closing it: its owner closes it.
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    engine = new PDFRenderer(document);
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) throws ReflectiveOperationException {
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    Constructor<PdfRenderer.Page> page = PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
    page.setAccessible(true);
    return page.newInstance(real, index);
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }
}
