/*
 * A vertical, centred layout with a title, a message and a button. The constructor builds the
 * three children, then calls setTexts, which hides each one whose text is null or empty; an empty
 * button string therefore shows no button at all. Tapping the button calls the callback when one
 * was given. configureWithCollection sets the title and message colour from the collection style's
 * background; the button keeps its default look.
 */
package com.allalin.articlelibrary.ui.error

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXColorKit

/** Centred title, message and button, shown when a collection has nothing to show. */
class TWXErrorWithButtonView(
    context: Context?,
    title: String,
    message: String,
    button: String,
    private val callback: TWXCallback?
) : LinearLayout(context) {

    val titleView = TextView(context)
    val messageView = TextView(context)
    val button = Button(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // 24dp in pixels, used for padding on every side and for the button's top margin; at
        // density 2.0 it is 48px.
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        titleView.textSize = 20f
        titleView.gravity = Gravity.CENTER
        messageView.textSize = 15f
        messageView.gravity = Gravity.CENTER
        // Inside init, the plain name button is the constructor's String parameter, so the Button
        // property has to be reached through this.button.
        this.button.setOnClickListener { callback?.callback() }
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(messageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(this.button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = pad })
        setTexts(title, message, button)
    }

    /** Sets the three texts; an empty text hides its view. */
    fun setTexts(title: String?, message: String?, button: String?) {
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        messageView.text = message
        messageView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        this.button.text = button
        this.button.visibility = if (button.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Text colours that stand out from the collection's background colour. */
    fun configureWithCollection(project: TWXProject?, style: TWXCollectionStyle?) {
        // With no style or no background colour, white is assumed. White counts as light, which
        // gives dark grey text.
        val back = if (style?.backgroundColor != null) TWXColorKit.parseColor(style.backgroundColor) else Color.WHITE
        val fore = if (TWXColorKit.colorIsLight(back)) Color.DKGRAY else Color.WHITE
        titleView.setTextColor(fore)
        messageView.setTextColor(fore)
    }
}
