/*
 * Helpers shared by the activity tests. awaitAlert polls through await until a showing alert has
 * text, and press clicks a button, then drains the main looper so later assertions see the click's
 * effects.
 */
package ro.ralverix.access

import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.await

/**
 * Waits for an alert with a message (the loading dialog has none) and gives it with its message.
 */
fun awaitAlert(): Pair<AlertDialog, String> = await {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
    val message = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    // A null result keeps await polling, which skips dialogs that are hidden or have no message.
    if (dialog != null && dialog.isShowing && !message.isNullOrEmpty()) dialog to message else null
}

/**
 * Presses one of the alert's buttons and runs the click, which the dialog posts to the main looper.
 */
fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    // Without idling, the posted click has not run when the caller asserts on started activities
    // or stored data.
    shadowOf(Looper.getMainLooper()).idle()
}
