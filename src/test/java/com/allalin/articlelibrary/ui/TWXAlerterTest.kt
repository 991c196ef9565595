/*
 * Tests the TWXAlerter dialogs under Robolectric. Each show call puts up an AlertDialog, and press
 * clicks a button on the latest one and drains the main looper. The results list collects what the
 * callbacks report, in press order.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.TWXTestState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class TWXAlerterTest : TWXTestState() {
    private val results = mutableListOf<String?>()

    /**
     * The main looper is idled twice, so work posted while the first pass runs also executes
     * before the result is read.
     */
    private fun press(button: Int): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(button).performClick()
        repeat(2) { shadowOf(Looper.getMainLooper()).idle() }
        return dialog
    }

    @Test
    fun dialogsShowTheirTextsAndReportTheButtonPressed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TWXAlerter.showOkCancel("Close", "Close the project?", activity, "OK", "Cancel") { results.add(it) }
        // Cancel is reported as "CANCEL" and OK as "OK"; after cancel then OK the list reads
        // CANCEL, OK.
        assertEquals("Close the project?", shadowOf(press(AlertDialog.BUTTON_NEGATIVE)).message)
        TWXAlerter.showOkCancel("Close", "Close the project?", activity, "OK", "Cancel") { results.add(it) }
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("CANCEL", "OK"), results)

        // The callback passed to showMessage runs when its single positive button is pressed.
        TWXAlerter.showMessage(R.string.report_problem_sent, activity) { results.add("sent") }
        val message = press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Thank you, your report was sent.", shadowOf(message).message)
        assertEquals("sent", results.last())

        // showError takes no callback; the dialog carries the fixed title "Error" and the given
        // text as its message.
        TWXAlerter.showError("No network", activity)
        val error = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Error", shadowOf(error).title)
        assertEquals("No network", shadowOf(error).message)
    }
}
