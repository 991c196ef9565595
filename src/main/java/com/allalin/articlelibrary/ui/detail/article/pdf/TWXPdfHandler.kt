/*
 * Connects the PDF viewer's callbacks to the app: sharing, link navigation, page-history
 * recording, error reporting and analytics, all tied to the project, collection and content item
 * it was built with. A link click sets isLinkPressed before the URL navigator may move the viewer.
 * The next onPageChanged reads and clears that flag, so the jump is not saved as a user page turn.
 * Analytics look up the collection and the item through TWXDatabaseHelper.executeTask, then track
 * the view in onResult. The three models are written to a Parcel and read back in the same order,
 * so the handler can be passed between components.
 */
package com.allalin.articlelibrary.ui.detail.article.pdf

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.foxit.sdk.PDFException
import com.foxit.sdk.PDFViewCtrl
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pdflibrary.handler.TWXPdfIHandler

class TWXPdfHandler(private val project: TWXProject?, private val collection: TWXCollection?, private val item: TWXContentItem?) : TWXPdfIHandler, Parcelable {

    /**
     * Set by onLinkClicked and cleared on every onPageChanged, so only the first page change after
     * a link skips the history.
     */
    private var isLinkPressed: Boolean = false

    override fun onShareButtonClicked(context: Context?, pdfPath: String?) {

        // navigate to native share screen
        item?.let {
            // Sharing happens only when an item is set; the project, collection and context are
            // then required to be non-null.
            TWXNavigator.navigateToShare(project!!, collection!!, it, context!!, pdfPath)
        }

    }

    override fun onBookmarkPressed() {
    }

    override fun onOpenToolbar() {

    }

    override fun onCloseToolbar() {
    }

    override fun onSearchTextUpdate() {
        // search text updated
    }

    override fun onOverviewPressed() {
        // overview button pressed
    }

    override fun onPagePressed() {
        // page button pressed
    }

    override fun onPDFException(exception: PDFException?, context: Context?) {
        // The alert appears only in debug mode when a context exists, but the exception is logged
        // in every case.
        if (TWXDebugKit.isDebugMode() && context != null) {
            TWXAlerter.showError(exception!!.message, context)
        }
        TWXLogger.error("PDF_LIBRARY_EXCEPTION", exception)
    }

    override fun onLinkClicked(link: String?, context: Context?, pdfViewCtrl: PDFViewCtrl?) {

        // Set before navigation so that any page change the navigator causes is not saved as a
        // user page turn.
        this.isLinkPressed = true

        // lastPageNumber is zero-based: a 10-page document gives 9.
        val navigator = TWXUrlNavigator(link!!, context as Activity, this.project!!, collection, item, viewPagerPosition = null, currentPageNumber = pdfViewCtrl!!.currentPage, lastPageNumber = pdfViewCtrl.pageCount - 1)
        navigator.start(object : TWXUrlNavigator.TpCollectionCallback {
            // A link to another item in the same collection opens that item at pageNumber and
            // finishes this activity, so the new screen replaces the current viewer.
            override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) {

                contentItem?.let {
                    TWXNavigator.navigateToContentItem(contentItem, this@TWXPdfHandler.collection, this@TWXPdfHandler.project!!, pageNumber = pageNumber, context = context)
                    context.finish()
                }
            }

            override fun onUrlLoadIsSameContentItem(pageNumber: Int) {
                // Negative page numbers leave the viewer on its current page.
                if (pageNumber >= 0) {
                    pdfViewCtrl.gotoPage(pageNumber)
                }
            }
        })

    }

    override fun onPageChanged(previousPage: Int, newPage: Int) {

        // when the isLinkPressed is true, the current page is changed programmatically (no user action)
        if (!this.isLinkPressed) {

            // if the index is increased, set the +1 URI for history
            val url : Uri = if (newPage > previousPage) {
                // Only the direction is recorded: page 3 to 4 saves tp-next-page, and page 4 to 3
                // saves tp-previous-page. Equal indices also count as previous.
                Uri.parse("tp-next-page://")
            } else {
                Uri.parse("tp-previous-page://")
            }

            // save the page change in the back history
            TWXUrlNavigator.onSaveHistoryBack(uri = url, contentItem = this.item, pageNumber = newPage)
        }
        // Cleared after every call, so a link suppresses history for exactly one page change.
        this.isLinkPressed = false
    }

    override fun onAnalyticEvent(context: Context, collectionId: String, contentItemId: String, pageNumber: Int) {

        // A page number of -1 skips tracking entirely.
        if (pageNumber != -1) {

            TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItem> {

                // Filled in executeQuery so that onResult can pass the collection along with the
                // item.
                private var pdfCollection : TWXCollection? = null

                override fun executeQuery(database: TWXDatabase): TWXContentItem? {

                    val collectionDao = database.collectionsDao()!!
                    this.pdfCollection = collectionDao.find(collectionId)

                    // load content item
                    return database.itemDao()?.getById(contentItemId)
                }

                override fun onResult(result: Any?) {
                    // result is the item returned by executeQuery, cast back. It is null when no
                    // item matches contentItemId.
                    TWXNewAnalyticsService.getInstance(context)!!.trackContentItemIdView(this@TWXPdfHandler.project!!, this.pdfCollection, result as TWXContentItem?, pageNumber = pageNumber)
                }

            })
        }
    }

    /**
     * The write order must match createFromParcel: project, then collection, then item.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(project, flags)
        dest.writeParcelable(collection, flags)
        dest.writeParcelable(item, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up the Parcelable creator by that name.
     */
    companion object CREATOR : Parcelable.Creator<TWXPdfHandler> {
        override fun createFromParcel(parcel: Parcel): TWXPdfHandler {
            return TWXPdfHandler(
                parcel.readParcelable(TWXProject::class.java.classLoader),
                parcel.readParcelable(TWXCollection::class.java.classLoader),
                parcel.readParcelable(TWXContentItem::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<TWXPdfHandler?> {
            return arrayOfNulls(size)
        }
    }
}
