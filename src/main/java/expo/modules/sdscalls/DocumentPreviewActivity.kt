/*
 * Shows a PDF one page at a time, with previous/next buttons, an editable caption, and share and
 * copy actions. onCreate builds the views in code. It then opens the file named by the "uri" extra
 * through ApplicationDocuments.checkedPdf on a background thread and renders the saved or first
 * page. Every rendering step runs on one single-thread executor, and the results reach the views
 * only through runOnUiThread. The loading flag keeps two renders from overlapping. The page index
 * and caption are saved in the instance-state bundle so they survive recreation.
 */
package expo.modules.sdscalls

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.util.concurrent.Executors

/**
 * One worker thread runs opening, rendering and closing in order, so PdfRenderer never has two
 * pages open at once.
 */
class DocumentPreviewActivity : Activity() { private val executor = Executors.newSingleThreadExecutor()
  private var renderer: PdfRenderer? = null
  private lateinit var image: ImageView; private lateinit var label: TextView; private lateinit var progress: ProgressBar
  private lateinit var previous: Button; private lateinit var next: Button
  /**
   * pages stays 0 until the renderer opens, so render rejects every request before then.
   */
  private var pages = 0; private var index = 0; private var loading = false
  override fun onCreate(state: Bundle?) {
    // A restored index may exceed the page count; it is clamped once the document is open.
    super.onCreate(state); index = state?.getInt("page") ?: 0
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(18,18,18,18); setBackgroundColor(Color.rgb(245,247,252)) }
    // Adds the system bar insets to the base 18px padding on each side and returns the insets
    // unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets -> val s=insets.getInsets(WindowInsetsCompat.Type.systemBars()); view.setPadding(18+s.left,18+s.top,18+s.right,18+s.bottom); insets }
    label = TextView(this).apply { text="Opening acknowledgement PDF…"; textSize=16f; gravity=Gravity.CENTER; setTextColor(Color.rgb(28,41,74)); setPadding(8,12,8,12) }
    progress = ProgressBar(this)
    image = ImageView(this).apply { adjustViewBounds=true; scaleType=ImageView.ScaleType.FIT_CENTER; contentDescription="Acknowledgement PDF page"; setBackgroundColor(Color.WHITE) }
    val scroll = ScrollView(this).apply { addView(image, FrameLayout.LayoutParams(-1,-2)); isFillViewport=true }
    // Both navigation buttons start disabled; render enables them from the page position after
    // each successful draw.
    previous = Button(this).apply { text="Previous"; isEnabled=false; setOnClickListener { render(index-1) } }
    next = Button(this).apply { text="Next"; isEnabled=false; setOnClickListener { render(index+1) } }
    val nav = LinearLayout(this).apply { orientation=LinearLayout.HORIZONTAL; addView(previous, LinearLayout.LayoutParams(0,-2,1f)); addView(next, LinearLayout.LayoutParams(0,-2,1f)) }
    val caption = EditText(this).apply {
      hint = "Caption / message"
      // Precedence is saved state, then the intent extra, then the fixed default text.
      setText(state?.getString("caption") ?: intent.getStringExtra("caption") ?: "Acknowledgement • Northwind Centre")
      setLines(3)
      textSize = 13f
      filters = arrayOf(InputFilter.LengthFilter(4000))
      contentDescription = "Share caption"
      // The tag lets onSaveInstanceState find this field, since caption is only a local here.
      tag = "caption"
    }
    val share = Button(this).apply { text = "Share PDF & message"; setOnClickListener {
        try {
          val shareText = caption.text.toString()
          // The caption goes to the clipboard and to ApplicationShare.open; an exception from
          // either shows a toast.
          getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Application caption", shareText))
          ApplicationShare.open(this@DocumentPreviewActivity, listOf(intent.getStringExtra("uri") ?: ""), shareText, "Acknowledgement slip")
        } catch (_: Exception) {
          Toast.makeText(this@DocumentPreviewActivity, "Could not share PDF. Return to SDS and retry.", Toast.LENGTH_LONG).show()
        }
    } }
    val copyCaption = Button(this).apply { text = "Copy Caption"; setOnClickListener { getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Application caption", caption.text.toString())); Toast.makeText(this@DocumentPreviewActivity, "Caption copied", Toast.LENGTH_SHORT).show() } }
    val close = Button(this).apply { text="Close acknowledgement"; setOnClickListener { finish() } }
    root.addView(close); root.addView(label); root.addView(progress); root.addView(scroll, LinearLayout.LayoutParams(-1,0,1f)); root.addView(nav); root.addView(caption); root.addView(share); root.addView(copyCaption); setContentView(root)
    executor.execute { try {
      val descriptor = ParcelFileDescriptor.open(ApplicationDocuments.checkedPdf(this, intent.getStringExtra("uri") ?: ""), ParcelFileDescriptor.MODE_READ_ONLY)
      // If the PdfRenderer constructor throws, the descriptor is closed here because no renderer
      // owns it yet.
      renderer = try { PdfRenderer(descriptor) } catch (error: Exception) { descriptor.close(); throw error }
      pages = renderer!!.pageCount
      // A saved index of 7 in a five-page document is clamped to 4, the last page; zero pages goes
      // to failed.
      runOnUiThread { if (isDestroyed) return@runOnUiThread; if (pages>0) render(index.coerceIn(0,pages-1)) else failed() } } catch (_: Exception) { runOnUiThread { failed() } } }
  }
  /**
   * Leaves the navigation buttons disabled, so no further page can be requested after a failure.
   */
  private fun failed() { if (isDestroyed()) return; loading = false; progress.visibility = View.GONE; label.text = "This PDF could not be opened. Return to SDS and download it again." }
  private fun render(page: Int) { if (loading || page < 0 || page >= pages || isDestroyed()) return; loading=true; progress.visibility=View.VISIBLE; previous.isEnabled=false; next.isEnabled=false
    // Page is scaled to fit within 1600x2200 pixels
    executor.execute { try { val bitmap = renderer?.openPage(page)?.use { source -> val scale = minOf(1600f/source.width, 2200f/source.height); Bitmap.createBitmap((source.width*scale).toInt().coerceAtLeast(1), (source.height*scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.WHITE); source.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) } }!!
        // index changes only after a successful draw; if the activity was destroyed meanwhile, the
        // bitmap is recycled instead.
        runOnUiThread { if (isDestroyed) bitmap.recycle() else { index=page; image.setImageBitmap(bitmap); label.text="Acknowledgement • Page ${page+1} of $pages"; progress.visibility=View.GONE; previous.isEnabled=page>0; next.isEnabled=page<pages-1; loading=false } }
      } catch (_: Exception) { runOnUiThread { failed() } } }
  }
  override fun onSaveInstanceState(state: Bundle) { super.onSaveInstanceState(state); state.putInt("page", index); state.putString("caption", window.decorView.findViewWithTag<EditText>("caption")?.text?.toString()) }
  /**
   * Closing is queued behind any pending open or render. shutdown lets queued tasks finish but
   * refuses new ones.
   */
  override fun onDestroy() { super.onDestroy(); executor.execute { renderer?.close(); renderer=null }; executor.shutdown() }
}
