/*
 * Shows a downloaded article's local content inside an embedded web view, or an error icon and
 * message in its place. On bind, it stores the item, lays out the error views and the text and
 * line layers, then checks the download state on an IO coroutine. It switches to the main thread
 * to either load the stored local file or start a download. While a download runs, the holder is
 * subscribed to download updates: done loads the content through the same path, and done, stopped
 * and failed each unsubscribe. The item field is shared by binding, loading and update handling,
 * so updates are matched against the item bound most recently.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDrawableKit
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.webview.TWXWebView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * project and collection are passed to the download job, and backgroundColor is one input to the
 * choice of error tint; the context must be non-null and must implement
 * TWXWebView.CustomViewListener.
 */
class TWXItemStyleEmbeddedBrowseViewHolder(
    context: Context?,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
    centerSet: ConstraintSet,
    noCenterSet: ConstraintSet,
    centerButCenterInvisible: ConstraintSet,
    callbackWebView: TWXWebView.TWXCallbackWebView?,
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val backgroundColor: Int,
    private val twxWebViewListener: TWXWebViewListener
) : TWXItemStyleViewHolder(
    context, listener, centerSet, noCenterSet, centerButCenterInvisible, project
),TWXDownloadSubscribe.TWXDownloaderSubscriber  {

    private val webView : TWXWebView = TWXWebView(context!!, twxWebViewListener ,"AllalinContentRepository")
    private val errorTextView : TextView = TextView(context)
    private val errorImageView : ImageView= ImageView(context)
    /**
     * Set in onBindPost and read with !! by contentItemLoaded and onDownloadArticleUpdate, so both
     * need a prior bind.
     */
    private var item : TWXContentItem?= null

    init {
        // The web view stays GONE until contentItemLoaded finds a valid local file, and zoom and
        // scrolling are turned off.
        webView.apply {
            id = View.generateViewId()
            setWebViewCallback(callbackWebView)
            setCustomViewListener(context as TWXWebView.CustomViewListener)
            setBackgroundColor(Color.TRANSPARENT)
            settings.setSupportZoom(false)
            visibility = View.GONE
            setAllowScroll(false)
        }
        errorTextView.apply {
            id = View.generateViewId()
        }
        errorImageView.apply {
            id = View.generateViewId()
            setImageResource(R.drawable.ic_error)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        errorTextView.textSize = spToPx(10.toFloat())


        errorImageView.apply {
            visibility = View.GONE
        }
        errorTextView.apply {
            visibility = View.GONE
        }

        // Only the web view is attached here, while the error views are attached on each bind by
        // onBindEmbeddedBrowserLayer.
        baseView.addView(
            webView,
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
        )



        // RecyclerView will not reuse this holder, so a loaded web page never shows under another
        // item.
        setIsRecyclable(false)

    }

    /**
     * Reattaches the error views and, when the style changed, rebuilds their constraints and
     * chooses their tint.
     */
    private fun onBindEmbeddedBrowserLayer(
        set : ConstraintSet, itemStyle : TWXItemStyle, isSameStyle: Boolean
    ) {

        // Removing first avoids addView failing on a child that already has a parent when the same
        // holder is bound again.
        baseView.removeView(errorImageView)
        baseView.removeView(errorTextView)
        baseView.addView(errorTextView)
        baseView.addView(errorImageView)

        // Both start hidden in the set, and displayError later makes them visible on the views
        // themselves.
        set.setVisibility(errorImageView.id,ConstraintSet.GONE)
        set.setVisibility(errorTextView.id,ConstraintSet.GONE)


        // Layout and colours are only recomputed when the style differs from the previous bind.
        if(!isSameStyle){


            // Size 0 lets the constraints size the icon, capped at 50.0.toPx() each way; the
            // packed chain centres icon and text vertically as one group.
            set.apply {
                constrainHeight(errorImageView.id,0)
                constrainWidth(errorImageView.id,0)
                constrainMaxHeight(errorImageView.id,50.0.toPx())
                constrainMaxWidth(errorImageView.id,50.0.toPx())
                createVerticalChain(
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    intArrayOf(errorImageView.id,errorTextView.id),
                    floatArrayOf(0.5f,0.5f),
                    ConstraintSet.CHAIN_PACKED)

                val itemBackgroundColor : Int = itemStyle.backgroundColor.toColor(Color.TRANSPARENT)


                // Black is used when the item colour is light or the holder background is light;
                // white only when neither holds. For example, a dark item colour over a light
                // holder background still gives black, and a transparent item colour over a dark
                // background gives white.
                if((itemBackgroundColor!=Color.TRANSPARENT && TWXColorKit.colorIsLight(itemBackgroundColor)) ||  TWXColorKit.colorIsLight(backgroundColor) ){
                    TWXDrawableKit.setTintColor(errorImageView.drawable, Color.BLACK)
                    errorTextView.setTextColor(Color.BLACK)
                }else{
                    TWXDrawableKit.setTintColor(errorImageView.drawable, Color.WHITE)
                    errorTextView.setTextColor(Color.WHITE)
                }


                connect(
                    errorImageView.id, ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(
                    errorImageView.id, ConstraintSet.END,
                    ConstraintSet.PARENT_ID, ConstraintSet.END)

                // The text sits 10.0.toPx() below the icon and is centred horizontally.
                setMargin(errorTextView.id, ConstraintSet.TOP,10.0.toPx())
                centerHorizontally(errorTextView.id, ConstraintSet.PARENT_ID)

                constrainHeight(errorTextView.id,ConstraintSet.WRAP_CONTENT)
                constrainWidth(errorTextView.id,ConstraintSet.WRAP_CONTENT)


            }



        }


    }



    /**
     * Requires a non-null itemStyle. Binding runs reset, error layer, text layers, line layers,
     * then status layers through the same text routine, before cleanup and the asynchronous load.
     */
    override fun onBindPost(
        item: TWXContentItem?,
        itemStyle: TWXItemStyle?,
        set: ConstraintSet,
        isSameStyle: Boolean,
        textLayers: List<TWXTextLayer>?,
        imageLayers: List<TWXImageLayer>?,
        lineLayers: List<TWXLineLayer>?,
        statusLayers: List<TWXTextLayer>?,
        texts: Map<String, String>?,
        fonts: List<TWXCustomFont>?,
        showDebugInfo: Boolean
    ) {
        this.item= item

        reset()
        onBindEmbeddedBrowserLayer(set,itemStyle!!,isSameStyle)
        onBindTWXTextLayers(
            item,textLayers,fonts,isSameStyle,texts,set,showDebugInfo
        )
        onBindTWXLineLayers(lineLayers,set,isSameStyle)
        onBindTWXTextLayers(
            item,statusLayers,fonts,isSameStyle,texts,set,showDebugInfo
        )



        cleanup()
        // Check the local state off the main thread, then load or download on the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // Both values are read on the IO dispatcher and then used inside the Main launch.
            var isDownloaded: Boolean?
            var localURL: String?

            isDownloaded = item?.isDownloaded(context)
            localURL = item?.localURL(context)
            CoroutineScope(Dispatchers.Main).launch {
                // The local file is loaded only when the item reports downloaded and has a local
                // URL; any other outcome, null included, starts a download.
                if (isDownloaded == true && localURL != null) {
                    contentItemLoaded()
                } else {
                    download(item!!)
                }
            }

        }
    }

    /**
     * Subscribing before the job starts means updates are delivered even when a download for this
     * id is already running and no new job is started.
     */
    internal fun download(item: TWXContentItem){
        TWXDownloadSubscribe.subscribe(this)
        var jobManager = TWXDownloadManager.getJobManager(context)!!
        if (!jobManager.isDownloadingArticle(item.id)) {
            var jobManager = TWXDownloadManager.getJobManager(context)!!
            jobManager.downloadArticle(item.id, project, collection, item, false)
        }
    }

    /**
     * Reads the stored item by id in executeQuery, records its validation errors in the callback
     * object, and returns its local URL. onResult relies on executeQuery having set that field
     * first.
     */
    internal fun contentItemLoaded(){
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<String>{
            private var validationError: String? = null

            override fun executeQuery(database: TWXDatabase): String {
                val storedItem = database.itemDao()!!.getById(item!!.id)!!
                validationError = storedItem.validationErrors(context)


                return storedItem.localURL(context)!!
            }

            override fun onResult(result: Any?) {
                val result = result as String?


                if(validationError == null && result != null && File(result).exists()){
                    webView.visibility = View.VISIBLE
                    webView.loadUrl("file://"+result)
                }else{
                    // Errors are reported in priority order: a missing URL, then a validation
                    // error, then a missing file.
                    if(result==null){
                        displayError("URL was not recieved")
                    }else{
                        validationError?.let {
                            displayError(validationError)
                        }?:displayError("File does not exist")
                    }
                }

            }
        })
    }

    /**
     * Shows both error views; a null text leaves the message empty.
     */
    private fun displayError(text : String?){
        errorImageView.visibility = View.VISIBLE
        errorTextView.visibility = View.VISIBLE
        errorTextView.text = text
    }

    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        // Updates for other items are ignored, and comparing against item needs the holder to have
        // been bound.
        if(update.item.id==item!!.id){
            // The done, stopped and failed stages end the subscription. Only done loads the content
            // and only failed shows an error. Other stages are ignored.
            when(update.stage) {
                TWXArticleUpdate.STAGE_DONE -> {
                    TWXDownloadSubscribe.remove(this)
                    contentItemLoaded()
                }
                TWXArticleUpdate.STAGE_STOPPED -> {
                    TWXDownloadSubscribe.remove(this)
                }
                TWXArticleUpdate.STAGE_FAILED -> {
                    // A generic message is shown when the failure carries no throwable.
                    if(update.throwable!=null){
                        displayError(update.throwable!!.message)
                    }else{
                        displayError("Something happened")
                    }
                    TWXDownloadSubscribe.remove(this)

                }
            }
        }

    }

    /**
     * No action here; failures reach this holder through the STAGE_FAILED case of
     * onDownloadArticleUpdate.
     */
    override fun onDownloadFailed(update: TWXArticleUpdate) {

    }

    override fun onDownloadOfflineComplete(downloadId: String) {
    }
}
