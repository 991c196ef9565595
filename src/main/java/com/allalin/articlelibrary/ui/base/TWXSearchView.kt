/*
 * Wraps a single-line EditText in a padded FrameLayout and forwards every text change to one
 * listener. The listener runs from afterTextChanged, so it fires for typing and also for
 * setEditText, which goes through setText.
 */
package com.allalin.articlelibrary.ui.base

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import com.allalin.articlelibrary.R

/** Search bar: one text field that reports each change of its text. */
class TWXSearchView(context: Context) : FrameLayout(context) {

    private val editText = EditText(context)
    /**
     * Null until setOnTextChangedListener is called; changes made before then reach no one.
     */
    private var onTextChanged: ((TWXSearchView, CharSequence?) -> Unit)? = null

    init {
        // 8 dp converted to pixels, truncated; for example, a density of 2.0 gives 16 px on each
        // side.
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        editText.hint = context.getString(R.string.action_search)
        editText.isSingleLine = true
        editText.inputType = InputType.TYPE_CLASS_TEXT
        // Only sets the keyboard's action key; no editor-action handler is attached in this class.
        editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Passes the view itself so one listener can serve several search views.
                onTextChanged?.invoke(this@TWXSearchView, s)
            }
        })
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnTextChangedListener(listener: (TWXSearchView, CharSequence?) -> Unit) {
        onTextChanged = listener
    }

    fun setForegroundColor(color: Int) {
        editText.setTextColor(color)
        // Keeps the RGB of the colour and forces its alpha to 0x88, so the hint is a faded version
        // of the text colour. For example, 0xFF202020 gives 0x88202020.
        editText.setHintTextColor((color and 0x00FFFFFF) or 0x88000000.toInt())
    }

    fun setEditText(text: String) {
        editText.setText(text)
        // Puts the cursor after the new text. The setText call above has already triggered the
        // change listener.
        editText.setSelection(text.length)
    }
}
