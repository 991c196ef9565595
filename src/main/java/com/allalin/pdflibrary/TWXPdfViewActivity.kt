/*
 * Reads TWXPdfReaderOptions and the collection and content item ids from the intent, builds a
 * toolbar and a PDFViewCtrl in code, and opens the file with the options' key as its password.
 * After a successful open, the activity listens for page changes and link taps and passes both to
 * the options' handler, which also receives share taps and PDF errors. Each page shown is reported
 * through trackPage when both ids are present. Without options, the screen closes before any view
 * is built.
 */
package com.allalin.pdflibrary

import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.articlelibrary.ui.TWXReaderApplication
import com.allalin.pdflibrary.models.TWXPdfReaderOptions
import com.foxit.sdk.PDFException
import com.foxit.sdk.PDFViewCtrl

/** Shows a PDF file as the reader options say, with a toolbar (title, previous, next, share). */
class TWXPdfViewActivity : AppCompatActivity(), PDFViewCtrl.IPageEventListener, PDFViewCtrl.ILinkEventListener {

    private var options: TWXPdfReaderOptions? = null
    private var collectionId: String? = null
    private var contentItemId: String? = null
    lateinit var pdfViewCtrl: PDFViewCtrl
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options and the handler they carry are then read with this library's class loader.
        intent.setExtrasClassLoader(TWXPdfReaderOptions::class.java.classLoader)
        options = intent.getParcelableExtra(EXTRA_PDF_OPTIONS)
        collectionId = intent.getStringExtra("extraPdfCollectionId")
        contentItemId = intent.getStringExtra("extraPdfContentItemId")
        // FLAG_SECURE keeps the window out of screenshots and out of the recent-apps preview.
        if (intent.getBooleanExtra("secureWhenInBackground", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        val opts = options ?: run { finish(); return }
        supportActionBar?.hide()

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(opts.backgroundColor)
        val toolbar = LinearLayout(this)
        toolbar.gravity = Gravity.CENTER_VERTICAL
        toolbar.setBackgroundColor(opts.toolbarColor)
        toolbar.addView(toolbarButton("✕") { finish() })
        val titleView = TextView(this)
        titleView.text = opts.title
        titleView.setTextColor(opts.toolbarTextColor)
        titleView.setSingleLine()
        titleView.ellipsize = TextUtils.TruncateAt.END
        // A size of zero or less keeps the TextView's default size.
        if (opts.titleSize > 0) titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, opts.titleSize.toFloat())
        // A font file that cannot be loaded is ignored, and the default typeface stays.
        opts.titleTypefacePath?.let { path -> try { titleView.typeface = Typeface.createFromFile(path) } catch (e: Exception) { } }
        // Width 0 with weight 1 gives the title all the space left beside the buttons, which
        // pushes the buttons to the right end.
        toolbar.addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        toolbar.addView(toolbarButton("<") { pdfViewCtrl.gotoPrevPage() })
        toolbar.addView(toolbarButton(">") { pdfViewCtrl.gotoNextPage() })
        if (opts.isToolbarShareButtonVisible) {
            toolbar.addView(toolbarButton(getString(com.allalin.articlelibrary.R.string.pdf_share_button)) { opts.handler?.onShareButtonClicked(this, opts.path) })
        }
        root.addView(toolbar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        pdfViewCtrl = PDFViewCtrl(this)
        root.addView(pdfViewCtrl, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // openDoc gets the key as bytes. On a PDFException the handler is told, and the screen
        // closes before any listener is registered.
        try {
            pdfViewCtrl.openDoc(opts.path ?: "", opts.key.toByteArray())
        } catch (e: PDFException) {
            opts.handler?.onPDFException(e, this)
            finish()
            return
        }
        pdfViewCtrl.registerPageEventListener(this)
        pdfViewCtrl.registerLinkEventListener(this)
        // When the jump to a start page succeeds, nothing is tracked here; onPageChanged,
        // registered just above, is the path that calls trackPage. Page 0 or a failed jump tracks
        // the current page at once.
        if (opts.page > 0 && pdfViewCtrl.gotoPage(opts.page)) return
        trackPage(pdfViewCtrl.currentPage)
    }

    private fun toolbarButton(text: String, onClick: () -> Unit): Button {
        val button = Button(this, null, android.R.attr.borderlessButtonStyle)
        button.text = text
        button.minWidth = 0
        button.minimumWidth = 0
        // Reads options with !!, so this may only be called after onCreate has set them, as the
        // toolbar code does.
        button.setTextColor(options!!.toolbarIconTintColor)
        button.setOnClickListener { onClick() }
        return button
    }

    // Like the app's other screens: showing this one starts a session for its project unless one runs (back from the
    // background) and stops the timer the screen below started, leaving it starts it.
    override fun onResume() {
        super.onResume()
        // Startup tasks run only when the intent carries a project.
        intent.getParcelableExtra<TWXProject>("project")?.let { TWXTasks.performStartupTasks(applicationContext, it) }
        (application as? TWXReaderApplication)?.stopActivityTransitionTimer()
    }

    override fun onPause() {
        super.onPause()
        (application as? TWXReaderApplication)?.startActivityTransitionTimer(TWXCallback { TWXTasks.performShutdownTasks(applicationContext) })
    }

    /**
     * What a tapped link does is left to the handler.
     */
    override fun onLinkTapped(uri: String) {
        options?.handler?.onLinkClicked(uri, this, pdfViewCtrl)
    }

    override fun onPageChanged(oldPageIndex: Int, curPageIndex: Int) {
        options?.handler?.onPageChanged(oldPageIndex, curPageIndex)
        trackPage(curPageIndex)
    }

    /**
     * If either id is missing, nothing is reported for the page.
     */
    private fun trackPage(page: Int) {
        val collection = collectionId ?: return
        val item = contentItemId ?: return
        options?.handler?.onAnalyticEvent(this, collection, item, page)
    }

    companion object {
        const val EXTRA_PDF_OPTIONS = "com.allalin.EXTRA_PDF_OPTIONS"
    }
}
