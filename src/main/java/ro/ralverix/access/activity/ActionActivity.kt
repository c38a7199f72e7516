/*
 * Lets the user lift a barrier or open a gate. Each button shows the loading overlay and sends the
 * stored access code, plus an action value, to HttpController.accessFacility, whose callback is
 * handled by onActionResponse. A 200 reply plays the barrier animation, which closes the loading
 * dialog three seconds later. Any other code closes it at once and shows an alert: 555 offers to
 * dial the number returned in the result, while 401 and 404 clear the saved code and go back to
 * AccessCodeActivity. showLoading and dismissLoading are overridden to grey the content background
 * while a request is pending and restore it afterwards.
 */
package ro.ralverix.access.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatButton
import android.widget.ImageView
import ro.ralverix.access.R
import ro.ralverix.access.controllers.DataController
import ro.ralverix.access.controllers.HttpController
import ro.ralverix.access.utils.log

class ActionActivity : BaseActivity() {

    /**
     * The value string is what accessFacility receives as the action argument: BARRIER sends "0"
     * and GATE sends "1".
     */
    internal enum class Action(val value: String) {
        BARRIER("0"),
        GATE("1")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_action)

        val liftBarrierButton = findViewById<AppCompatButton>(R.id.liftBarrierButton)
        liftBarrierButton.setOnClickListener {
            log("Lift Barrier")
            showLoading()
            // The access code is read from DataController on every tap instead of being cached in
            // the activity.
            HttpController.accessFacility(this, DataController.getAccessCode(this), Action.BARRIER.value) { result, code ->
                onActionResponse(result, code)
            }
        }

        val openGateButton = findViewById<AppCompatButton>(R.id.openGateButton)
        openGateButton.setOnClickListener {
            log("Open Gate")
            showLoading()
            HttpController.accessFacility(this, DataController.getAccessCode(this), Action.GATE.value) { result, code ->
                onActionResponse(result, code)
            }
        }
    }

    /**
     * On 200 the loading dialog stays up until the animation's delayed step closes it; every other
     * code closes it here before the alert appears.
     */
    internal fun onActionResponse(result: String, code: Int) {
        if (code == 200) {
            runBarrierAnimation()
        }
        else {
            val errorMessage = when(code) {
                // For 555 the result is both placed in the message and used later as a phone
                // number, e.g. result "123" puts "123" into error_555, and the Call button dials
                // tel:123.
                555 -> getString(R.string.error_555, result)
                401 -> getString(R.string.action_error_401)
                404 -> getString(R.string.action_error_404)
                0   -> getString(R.string.error_0)
                else -> getString(R.string.error_default, code.toString())
            }

            dismissLoading()
            if (code == 555) {
                val negativeLabel = getString(R.string.ok_label)
                val positiveLabel = getString(R.string.call_label)

                // The title is empty. OK goes to BaseActivity's negative button with no extra
                // action, so it only closes the dialog; Call closes it and opens the dialer with
                // the number filled in, since ACTION_DIAL does not place the call itself.
                showActionAlert("", errorMessage, negativeLabel, null, positiveLabel, DialogInterface.OnClickListener { dialogInterface, _ ->
                    dialogInterface?.dismiss()
                    val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + result))
                    startActivity(dialIntent)
                })
            }
            else
                showAlert(errorMessage) {
                    // This runs only when OK is pressed: the alert is cancelable, so closing it
                    // with back or an outside tap keeps both the saved code and this screen.
                    if (code == 401 || code == 404) {
                        DataController.saveAccessCode(this, "")
                        startActivity(Intent(this, AccessCodeActivity::class.java))
                        // Finishing removes this screen, so going back from AccessCodeActivity
                        // does not return to it.
                        finish()
                    }
                }
        }
    }

    /**
     * Stopping before starting makes a repeated success restart from the first frame rather than
     * be ignored while the animation runs. Handler() binds to the main looper because this block
     * runs on the UI thread; after 3000 ms the first frame is shown again and the loading dialog
     * is closed.
     */
    private fun runBarrierAnimation() = runOnUiThread {
        try {
            val barrierImage = findViewById<ImageView>(R.id.barrierImage)
            val barrierAnimation = barrierImage.drawable as AnimationDrawable

            barrierAnimation.stop()
            barrierAnimation.start()

            Handler().postDelayed({
                barrierAnimation.selectDrawable(0)
                dismissLoading()
            }, 3000)
        } catch (e: Exception) {
            log(e.message.toString())
            e.printStackTrace()
        }
    }

    /**
     * Each override calls super first and then recolours the content view on the UI thread, so the
     * grey background appears and clears together with the dialog.
     */
    override fun showLoading() {
        super.showLoading()

        runOnUiThread {
            findViewById<ConstraintLayout>(R.id.content).setBackgroundColor(Color.GRAY)
        }
    }

    override fun dismissLoading() {
        super.dismissLoading()

        runOnUiThread {
            findViewById<ConstraintLayout>(R.id.content).setBackgroundResource(R.color.colorPrimary)
        }
    }
}
