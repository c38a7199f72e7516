/*
 * Gives the app's activities a shared, non-cancelable loading dialog and helpers for alerts and
 * toasts. onCreate builds the dialog once from loading_layout, with a transparent window and no
 * dimming. Subclasses must call super.onCreate before showLoading or dismissLoading, because both
 * use lateinit fields that onCreate sets. The loading and alert methods post their work with
 * runOnUiThread, so callbacks on other threads can call them.
 */
package ro.ralverix.access.activity

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import ro.ralverix.access.R

open class BaseActivity : AppCompatActivity() {

    /**
     * Reused for the whole activity; showing checks isShowing first, so repeated calls never stack
     * a second dialog.
     */
    private lateinit var loading: android.support.v7.app.AlertDialog
    private lateinit var loadingText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val builder = android.support.v7.app.AlertDialog.Builder(this, R.style.Theme_Transparent)
        val view = LayoutInflater.from(this).inflate(R.layout.loading_layout, null)

        loadingText = view.findViewById(R.id.loadingText)

        builder.setView(view)
        builder.setCancelable(false)

        loading = builder.create()

        // No dimming and a transparent background leave only the inflated layout visible on top of
        // the activity.
        loading.window.setDimAmount(0.0f)
        loading.window.setBackgroundDrawable(ColorDrawable(resources.getColor(android.R.color.transparent)))
    }

    open fun showLoading() {
        showLoading(getString(R.string.loading_label))
    }

    /**
     * The text is replaced on every call, even when the dialog is already showing.
     */
    private fun showLoading(text: String) {
        runOnUiThread {
            this.loadingText.text = text

            if (!loading.isShowing) {
                loading.show()
            }
        }
    }

    open fun dismissLoading() {
        // Skipped once the activity is destroyed, so a late callback does not try to dismiss the
        // dialog after that.
        if (isDestroyed)
            return

        runOnUiThread {
            if (loading.isShowing) {
                loading.dismiss()
            }
        }
    }

    // Basic message

    fun showToast(msg: String) {
        // Unlike the other helpers, this is not wrapped in runOnUiThread, so call it from the main
        // thread.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The dialog is non-cancelable, so it closes only through a button. The negative button
     * appears only when dismissActionLabel is non-null; it closes the dialog and then forwards the
     * click to dismissAction if one was given.
     */
    fun showActionAlert(title: String = "", message: String, dismissActionLabel: String? = null, dismissAction: DialogInterface.OnClickListener? = null, actionLabel: String, action: DialogInterface.OnClickListener) = runOnUiThread {

        val builder = android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)

        if (dismissActionLabel != null) {
            builder.setNegativeButton(dismissActionLabel) { dialogInterface, which ->
                dialogInterface?.dismiss()
                dismissAction?.onClick(dialogInterface, which)
            }
        }

        builder.setPositiveButton(actionLabel, action)
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * The dialog is cancelable, so back or an outside tap closes it without running func; func
     * runs only after OK closes the dialog.
     */
    fun showAlert(message: String, func: (() -> Unit )?) = runOnUiThread {

        val alert = android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok_label)) { dialogInterface, _ ->
                    dialogInterface?.dismiss()
                    func?.invoke()
                }
                .create()

        alert.show()
    }
}
