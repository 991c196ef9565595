/*
 * Turns an item style into a cell. onBind picks one of three private ConstraintSet copies, notes
 * whether the style and set match the previous bind, and sets the badge and debug visibility. It
 * then calls onBindPost to bind the layers and applies the set last. Layer views live in three
 * pools (text, image, line), reused by index. reset zeroes the counters, take hands out or creates
 * the next view, place writes its frame as percent size and bias, and cleanup hides what this bind
 * did not use. Typefaces are cached per font id in the companion object, shared by all holders.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.squareup.picasso.Picasso

/** The colour this text names, or [default] when it is empty or not a colour. */
fun String?.toColor(default: Int): Int =
    if (this.isNullOrEmpty()) default else try {
        // A text that fails to parse also falls back to the default.
        TWXColorKit.parseColor(this)
    } catch (e: Exception) {
        default
    }

/**
 * A cell drawn from an item style: its background, text, image, line and status layers placed at
 * their frames (points of the style's size, kept as fractions of the cell), a centre badge for
 * movies, a download icon for collection links and a debug line.
 */
open class TWXItemStyleViewHolder(
    context: Context?,
    private val listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
    centerSet: ConstraintSet,
    noCenterSet: ConstraintSet,
    centerButCenterInvisible: ConstraintSet,
    private val project: TWXProject
) : TWXBaseViewHolder<ConstraintLayout>(ConstraintLayout(context!!)) {

    /**
     * The context must not be null; the constructor dereferences it with !!.
     */
    val context: Context = context!!
    /**
     * Each holder works on its own copies. The visibilities and constraints written below
     * therefore never touch the sets passed in, which other holders may share. Index 0 is the
     * centre set, 1 the no-centre set and 2 the centre-but-invisible set.
     */
    private val sets = listOf(centerSet, noCenterSet, centerButCenterInvisible).map { s -> ConstraintSet().apply { clone(s) } }
    private val centerView = ImageView(context).apply { id = R.id.cell_center; setImageResource(R.drawable.ic_cell_center) }
    private val downloadIcon = ImageView(context).apply { id = R.id.cell_download_icon; setImageResource(R.drawable.ic_cloud_download) }
    private val debugText = TextView(context).apply { id = R.id.cell_debug_text; setBackgroundColor(0x88000000.toInt()); setTextColor(Color.WHITE); textSize = 9f }
    private val textViews = ArrayList<TextView>()
    private val imageViews = ArrayList<ImageView>()
    private val lineViews = ArrayList<View>()
    /**
     * Number of views from each pool used by the current bind. reset zeroes them, and each take
     * call advances one.
     */
    private var usedTexts = 0
    private var usedImages = 0
    private var usedLines = 0
    /**
     * Together with lastSet, this tells place whether the chosen set already holds this style's
     * constraints.
     */
    private var lastStyleId: String? = null
    private var lastSet: ConstraintSet? = null
    /**
     * Both start at 1.0 so place never divides by zero.
     */
    private var styleWidth = 1.0
    private var styleHeight = 1.0
    /**
     * Read by the click handlers, so a click reports the item of the latest bind.
     */
    private var boundItem: TWXContentItem? = null

    init {
        baseView.layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(
            androidx.recyclerview.widget.RecyclerView.LayoutParams.MATCH_PARENT,
            androidx.recyclerview.widget.RecyclerView.LayoutParams.MATCH_PARENT
        )
        baseView.addView(centerView)
        baseView.addView(downloadIcon)
        baseView.addView(debugText)
        // A click is reported even with no item bound; long click and download only fire when an
        // item is bound.
        baseView.setOnClickListener { listener?.onContentItemClicked(boundItem) }
        baseView.setOnLongClickListener {
            boundItem?.let { listener?.onContentItemLongClicked(it) }
            // Returning true consumes the long press, so no click follows it.
            true
        }
        downloadIcon.setOnClickListener { boundItem?.let { listener?.onContentItemDownloadIconClicked(it) } }
    }

    fun onBind(item: TWXContentItem?, style: TWXItemStyle, fonts: List<TWXCustomFont>?, showDebugInfo: Boolean) {
        boundItem = item
        // A style size of 0 or less becomes 1.0, which keeps the fractions in place finite.
        styleWidth = if (style.width > 0) style.width else 1.0
        styleHeight = if (style.height > 0) style.height else 1.0
        baseView.setBackgroundColor(style.backgroundColor.toColor(Color.TRANSPARENT))
        // Movies get the centre badge: set 0 with text layers, set 2 without. Anything else uses
        // set 1, including a null item, whose null type never equals "movie".
        val set = when {
            !item?.contentType.equals("movie", true) -> sets[1]
            style.textLayers.isNullOrEmpty() -> sets[2]
            else -> sets[0]
        }
        // Compares the set by identity. The same style bound with a different set is not the same,
        // because each set holds only the constraints written into it.
        val isSameStyle = style.id == lastStyleId && set === lastSet
        lastStyleId = style.id
        lastSet = set
        // Visibility goes into the set rather than onto the views, because applyTo at the end
        // would overwrite it from the set.
        set.setVisibility(R.id.cell_download_icon,
            if (item?.contentType.equals("collection-link", true)) ConstraintSet.VISIBLE else ConstraintSet.GONE)
        set.setVisibility(R.id.cell_debug_text, if (showDebugInfo) ConstraintSet.VISIBLE else ConstraintSet.GONE)
        // For example, "movie 42" on the first line and the style id on the second.
        debugText.text = if (showDebugInfo) "${item?.contentType} ${item?.id}\n${style.id}" else null
        onBindPost(
            item, style, set, isSameStyle, style.textLayers, style.imageLayers, style.lineLayers,
            style.statusLayers, item?.textLibrary, fonts, showDebugInfo
        )
        // Applied last, so everything written by onBindPost, including subclass overrides, takes
        // effect.
        set.applyTo(baseView)
    }

    /** Binds the layers into [set]; runs between the choice of the set and its application. */
    open fun onBindPost(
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
        // reset must come before the layers take views, and cleanup must come after all of them,
        // or views left over from an earlier bind would stay visible.
        reset()
        onBindTWXImageLayers(item, imageLayers, set, isSameStyle)
        onBindTWXLineLayers(lineLayers, set, isSameStyle)
        onBindTWXTextLayers(item, textLayers, fonts, isSameStyle, texts, set, showDebugInfo)
        // Status layers draw from the same text pool, after the text layers.
        onBindTWXTextLayers(item, statusLayers, fonts, isSameStyle, texts, set, showDebugInfo)
        cleanup()
    }

    fun onUnbind() {
        // Cancels pending image loads, so a recycled cell does not receive a picture for its old
        // item.
        for (v in imageViews) Picasso.get().cancelRequest(v)
    }

    /** Starts a bind: every layer view is free again. */
    fun reset() {
        usedTexts = 0
        usedImages = 0
        usedLines = 0
    }

    /** Hides the layer views this bind did not use. */
    fun cleanup() {
        // For example, if an earlier bind used four text views and this one uses two, views 2 and
        // 3 are hidden.
        for (i in usedTexts until textViews.size) textViews[i].visibility = View.GONE
        for (i in usedImages until imageViews.size) imageViews[i].visibility = View.GONE
        for (i in usedLines until lineViews.size) lineViews[i].visibility = View.GONE
        // All three sets are updated, because a set used in an earlier bind may still mark these
        // views VISIBLE and would show them again when applied.
        for (set in sets) {
            for (i in usedTexts until textViews.size) set.setVisibility(textViews[i].id, ConstraintSet.GONE)
            for (i in usedImages until imageViews.size) set.setVisibility(imageViews[i].id, ConstraintSet.GONE)
            for (i in usedLines until lineViews.size) set.setVisibility(lineViews[i].id, ConstraintSet.GONE)
        }
    }

    private fun <T : View> take(pool: ArrayList<T>, index: Int, make: () -> T): T {
        if (index < pool.size) return pool[index]
        val v = make()
        // A generated id lets the ConstraintSets address the view.
        v.id = View.generateViewId()
        pool.add(v)
        // The new view is inserted just after the pooled views and ahead of the centre, download
        // and debug views added in init, so those draw above the layers. The size 0 × 0 is only a
        // placeholder until the set applies the frame.
        baseView.addView(v, textViews.size + imageViews.size + lineViews.size - 1, ConstraintLayout.LayoutParams(0, 0))
        return v
    }

    private fun place(set: ConstraintSet, id: Int, x: Double, y: Double, w: Double, h: Double, isSameStyle: Boolean) {
        // Visibility is always written, because cleanup may have hidden this view in an earlier
        // bind.
        set.setVisibility(id, ConstraintSet.VISIBLE)
        // With the same style and set, the constraints below are already in the set from an
        // earlier bind.
        if (isSameStyle) return
        set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
        set.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT)
        set.constrainDefaultWidth(id, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT)
        set.constrainDefaultHeight(id, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT)
        // Size as a fraction of the style; for example, a 150 × 50 layer in a 300 × 200 style
        // gives 0.5 and 0.25.
        set.constrainPercentWidth(id, (w / styleWidth).toFloat().coerceIn(0f, 1f))
        set.constrainPercentHeight(id, (h / styleHeight).toFloat().coerceIn(0f, 1f))
        set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        // With both sides tied to the parent, the bias places the view in the free space. For
        // example, x = 75, w = 150 and styleWidth = 300 give 75 / 150 = 0.5. A layer as wide as
        // the style gets bias 0.
        set.setHorizontalBias(id, if (styleWidth - w > 0) (x / (styleWidth - w)).toFloat().coerceIn(0f, 1f) else 0f)
        set.setVerticalBias(id, if (styleHeight - h > 0) (y / (styleHeight - h)).toFloat().coerceIn(0f, 1f) else 0f)
    }

    fun onBindTWXTextLayers(
        item: TWXContentItem?,
        layers: List<TWXTextLayer>?,
        fonts: List<TWXCustomFont>?,
        isSameStyle: Boolean,
        texts: Map<String, String>?,
        set: ConstraintSet,
        showDebugInfo: Boolean
    ) {
        if (layers == null) return
        for (layer in layers) {
            // usedTexts++ passes the current index, then advances the counter.
            val tv = take(textViews, usedTexts++) { TextView(context) }
            tv.visibility = View.VISIBLE
            // A missing key, map or text gives an empty label, so the view never keeps an earlier
            // text.
            tv.text = layer.key?.let { texts?.get(it) } ?: ""
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, layer.fontSize)
            tv.setTextColor(layer.textColor.toColor(Color.BLACK))
            tv.setBackgroundColor(layer.backgroundColor.toColor(Color.TRANSPARENT))
            // Alignment is matched without regard to case; text always starts at the top.
            tv.gravity = when (layer.alignment?.lowercase()) {
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> Gravity.START
            } or Gravity.TOP
            tv.ellipsize = TextUtils.TruncateAt.END
            // maxLines of 0 or less means no limit.
            tv.maxLines = if (layer.maxLines > 0) layer.maxLines else Int.MAX_VALUE
            tv.typeface = typeface(layer.fontId, fonts)
            place(set, tv.id, layer.x, layer.y, layer.width, layer.height, isSameStyle)
        }
    }

    fun onBindTWXImageLayers(item: TWXContentItem?, layers: List<TWXImageLayer>?, set: ConstraintSet, isSameStyle: Boolean) {
        if (layers == null) return
        for (layer in layers) {
            val iv = take(imageViews, usedImages++) { ImageView(context) }
            iv.visibility = View.VISIBLE
            iv.scaleType = when (layer.scaleMode?.lowercase()) {
                "fit" -> ImageView.ScaleType.FIT_CENTER
                "stretch" -> ImageView.ScaleType.FIT_XY
                else -> ImageView.ScaleType.CENTER_CROP
            }
            val url = layer.key?.let { item?.imageLibrary?.get(it) }
            // Cancels and clears before loading, so a reused view shows nothing of its previous
            // item while the new image loads or when there is no url.
            Picasso.get().cancelRequest(iv)
            iv.setImageDrawable(null)
            if (!url.isNullOrEmpty()) {
                try {
                    Picasso.get().load(url).into(iv)
                } catch (e: Exception) {
                    // A failed request is only logged; the view stays empty.
                    TWXLogger.error(e)
                }
            }
            place(set, iv.id, layer.x, layer.y, layer.width, layer.height, isSameStyle)
        }
    }

    fun onBindTWXLineLayers(layers: List<TWXLineLayer>?, set: ConstraintSet, isSameStyle: Boolean) {
        if (layers == null) return
        for (layer in layers) {
            val v = take(lineViews, usedLines++) { View(context) }
            v.visibility = View.VISIBLE
            v.setBackgroundColor(layer.color.toColor(Color.BLACK))
            // A line with no height or width takes its thickness on that side; for example, width
            // 300, height 0 and thickness 1 give a 300 × 1 line.
            val h = if (layer.height > 0) layer.height else layer.thickness
            val w = if (layer.width > 0) layer.width else layer.thickness
            place(set, v.id, layer.x, layer.y, w, h, isSameStyle)
        }
    }

    /**
     * Looks up the cache first, then the font path in fonts. A missing font or a failed load gives
     * the default typeface, which is not cached, so a later bind tries again.
     */
    private fun typeface(fontId: String?, fonts: List<TWXCustomFont>?): Typeface {
        if (fontId == null) return Typeface.DEFAULT
        typefaces[fontId]?.let { return it }
        val path = fonts?.firstOrNull { it.id == fontId }?.getFontPath(context) ?: return Typeface.DEFAULT
        return try {
            Typeface.createFromFile(path).also { typefaces[fontId] = it }
        } catch (e: Exception) {
            Typeface.DEFAULT
        }
    }

    fun spToPx(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

    /**
     * The result is truncated; for example, 1.5 dp at density 2.0 gives 3 px.
     */
    fun Double.toPx(): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics).toInt()

    companion object {
        // Shared by every holder for the life of the process, so each font file is loaded at most
        // once after a success.
        private val typefaces = HashMap<String, Typeface>()
    }
}
