/*
 * Lists the calls the PDF viewer makes to the app. TWXPdfViewActivity calls the share, exception,
 * link, page-change and analytics ones, and the interface extends Parcelable so an implementation
 * can travel inside TWXPdfReaderOptions.
 */
package com.allalin.pdflibrary.handler

import android.content.Context
import android.os.Parcelable
import com.foxit.sdk.PDFException
import com.foxit.sdk.PDFViewCtrl

/** Callbacks of the PDF viewer to the app; carried in the reader options, so Parcelable. */
interface TWXPdfIHandler : Parcelable {
    fun onShareButtonClicked(context: Context?, pdfPath: String?)
    fun onBookmarkPressed()
    fun onOpenToolbar()
    fun onCloseToolbar()
    fun onSearchTextUpdate()
    fun onOverviewPressed()
    fun onPagePressed()
    fun onPDFException(exception: PDFException?, context: Context?)
    fun onLinkClicked(link: String?, context: Context?, pdfViewCtrl: PDFViewCtrl?)
    fun onPageChanged(previousPage: Int, newPage: Int)
    fun onAnalyticEvent(context: Context, collectionId: String, contentItemId: String, pageNumber: Int)
}
