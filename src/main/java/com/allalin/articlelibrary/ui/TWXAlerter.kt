/*
 * Builds themed AlertDialogs for plain messages, errors and OK/Cancel choices, each styled with
 * TWXThemeKit.dialogTheme(). The Int overloads translate resource ids through TWXTranslationKit
 * and then pass to the String-based builders: showMessage(String?, Int, ...), showOpenMessage,
 * showError(CharSequence?, ...) and showOkCancel. Each button click launches the caller's callback
 * in a new coroutine on Dispatchers.Main, so it runs on the main thread after the click handler
 * returns. A null context makes the builders do nothing, but the overloads that use !! need a
 * non-null one.
 */
package com.allalin.articlelibrary.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.widget.LinearLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.kits.TWXThemeKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("unused")
object TWXAlerter {

    /**
     * With an Int second argument, the empty title selects the (String?, Int) overload, whose
     * isEmpty check then leaves the dialog without a title.
     */
    @JvmStatic
    fun showMessage(messageId: Int, context: Context?) {
        showMessage("", messageId, context, null)
    }

    @JvmStatic
    fun showMessage(messageId: Int, context: Context?, completionCallback: TWXCallback?) {
        showMessage("", messageId, context, completionCallback)
    }

    @JvmStatic
    fun showMessage(titleId: Int, messageId: Int, context: Context?, completionCallback: TWXCallback?) {
        // context!! throws before anything is shown, so this overload needs a non-null context;
        // both strings are translated up front and then shown through showOpenMessage.
        showMessage(TWXTranslationKit.translate(context!!, titleId), TWXTranslationKit.translate(context, messageId), context, completionCallback)
    }

    @JvmStatic
    fun showMessage(title: String?, message: String?, context: Context?, completionCallback: TWXCallback?) {
        showOpenMessage(title, message, context, completionCallback)
    }

    @JvmStatic
    @JvmOverloads
    fun showMessage(title: String?, messageId: Int, context: Context?, completionCallback: TWXCallback? = null) {
        // A null context shows nothing and never calls the callback.
        if (context != null) {
            val message = TWXTranslationKit.translate(context, messageId)
            val themeAlertDialog = TWXThemeKit.dialogTheme()
            val builder = AlertDialog.Builder(context, themeAlertDialog)
            // Empty or null title and message are skipped rather than set, so showMessage("", id,
            // ...) gives a dialog with only a body and the OK button.
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title)
            }
            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message)
            }
            // The callback is launched on Dispatchers.Main instead of running inline; a null
            // callback just lets the dialog close.
            builder.setPositiveButton("OK") { _, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    completionCallback?.callback()
                }
            }
            val dialog = builder.create()
            // If show() throws, for example because the context's window is no longer valid, the
            // error is logged and no dialog appears. Outside touches are disabled, so OK is the
            // only way to dismiss it.
            try {
                dialog.show()
                dialog.setCanceledOnTouchOutside(false)
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }
    }

    @JvmStatic
    fun showOpenMessage(title: String?, message: String?, context: Context?, completionCallback: TWXCallback?) {
        val themeAlertDialog = TWXThemeKit.dialogTheme()

        if (context != null) {
            val builder = AlertDialog.Builder(context, themeAlertDialog)
            // Unlike showMessage(String?, Int, ...), the title and message are passed on as given,
            // with no emptiness check.
            builder.setTitle(title)
            builder.setMessage(message)

            builder.setPositiveButton("OK") { _, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    completionCallback?.callback()
                }
            }

            val dialog = builder.create()

            try {
                dialog.show()
                dialog.setCanceledOnTouchOutside(false)
            } catch (e: Exception) {
                TWXLogger.error(e)
            }

        }
    }

    @JvmStatic
    fun showError(error: String?, context: Context?) {
        showError(error, context, null)
    }

    @JvmStatic
    fun showError(errorMessageId: Int, context: Context?) {
        showError(TWXTranslationKit.translate(context!!, errorMessageId), context, null)
    }

    @JvmStatic
    fun showError(error: CharSequence?, context: Context?, completionCallback: TWXCallback?) {
        val themeAlertDialog = TWXThemeKit.dialogTheme()
        if (context != null) {
            val builder = AlertDialog.Builder(context, themeAlertDialog)
            // The title is always the translated error_alert_title; only the body comes from the
            // caller.
            builder.setTitle(TWXTranslationKit.translate(context, R.string.error_alert_title))
            builder.setMessage(error)
            builder.setPositiveButton("OK") { _, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    completionCallback?.callback()
                }
            }
            val dialog = builder.create()

            // Outside-touch cancelling keeps the dialog's default here, unlike in the message
            // dialogs.
            try {
                dialog.show()
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }
    }

    @JvmStatic
    fun showOkCancel(title: String?, message: String?, context: Context?, positiveButtonText: String?, negativeButtonText: String?, completionCallback: TWXCallbackCompletion?) {
        val themeAlertDialog = TWXThemeKit.dialogTheme()
        if (context != null) {
            val builder = AlertDialog.Builder(context, themeAlertDialog)
            builder.setTitle(title)
            builder.setMessage(message)
            // The completion receives the string "OK" or "CANCEL", depending on which button was
            // pressed.
            builder.setPositiveButton(positiveButtonText) { _, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    completionCallback?.complete("OK")
                }
            }

            builder.setNegativeButton(negativeButtonText) { _, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    completionCallback?.complete("CANCEL")
                }
            }

            val alertDialog = builder.create()
            // The buttons only exist once the dialog is shown, so they are styled in the show
            // listener. The negative button is given the positive button's LayoutParams object
            // itself, so setMargins(5,0,0,0) applies to both.
            alertDialog.setOnShowListener {

                val buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                val layoutParams = buttonPositive.layoutParams as LinearLayout.LayoutParams
                layoutParams.setMargins(5,0,0,0)
                buttonNegative.layoutParams = layoutParams
                buttonNegative.setBackgroundColor(Color.WHITE)
                buttonNegative.setTextColor(Color.BLACK)
                buttonPositive.setBackgroundColor(Color.WHITE)
                buttonPositive.setTextColor(Color.RED)

            }
            try {
                alertDialog.show()
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }
    }
}
