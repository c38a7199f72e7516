/*
 * Shows the start screen, asks the config service whether this client build is current, and routes
 * from there. onStart fires checkUpdate, whose callback branches on the response code and the
 * config status. Depending on those, it moves on, offers an optional update, forces an update, or
 * shows an error that finishes the activity. advance picks the next screen from what
 * DataController has stored and then closes this one.
 */
package ro.ralverix.access.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import ro.ralverix.access.R
import ro.ralverix.access.controllers.DataController
import ro.ralverix.access.controllers.HttpController
import ro.ralverix.access.model.ClientConfig
import ro.ralverix.access.utils.log

class StartActivity : BaseActivity() {
    /**
     * Holds the delayed advance call, so a fast config reply still leaves the start screen up for
     * the minimum time.
     */
    private val handler = Handler()

    companion object {
        // Minimum time, in milliseconds, that the start screen stays up when no update is needed.
        private const val DELAY = 500
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
    }

    override fun onStart() {
        super.onStart()

        // Taken before the request, so the wait below counts the network time too.
        val startTime = System.currentTimeMillis()

        log("Start")
        HttpController.checkUpdate(this) { config, responseCode ->
            log("$responseCode - config: $config ")
            when {
              // A status other than the three below matches no branch, and the screen then stays
              // as it is.
              responseCode == 200 && config != null -> when (config.status) {
                  // up to date: keep the start screen for at least DELAY ms
                  ClientConfig.STATE_NONE -> {
                      val diff = System.currentTimeMillis() - startTime
                      // Example: a reply after 120 ms gives diff 120 and delay 380, so advance
                      // runs 380 ms later; a reply after 700 ms advances at once.
                      val delay = DELAY - diff
                      log("delay: $delay")
                      if (diff < DELAY) {
                          handler.postDelayed({ advance() }, delay)
                      } else {
                          advance()
                      }
                  }
                  // new version available, update is optional
                  ClientConfig.STATE_OPTIONAL -> {
                      // Later continues into the app; Update dismisses the dialog and opens the
                      // store page for this package, leaving this activity in place beneath it.
                      showActionAlert("",
                              getString(R.string.new_version),
                              getString(R.string.later),
                              DialogInterface.OnClickListener { _, i ->
                                  advance()
                              },
                              getString(R.string.update),
                              DialogInterface.OnClickListener { dialogInterface, i ->
                                  dialogInterface.dismiss()
                                  val intent = Intent(Intent.ACTION_VIEW)
                                  intent.data = Uri.parse("market://details?id=$packageName")
                                  startActivity(intent)
                              })
                  }
                  // outdated version, update is required
                  ClientConfig.STATE_MANDATORY -> {
                      // No negative button is passed, so the only choice is the store page and the
                      // app does not continue past this screen.
                      showActionAlert("",
                              getString(R.string.new_version),
                              null,
                              null,
                              getString(R.string.update),
                              DialogInterface.OnClickListener { dialogInterface, i ->
                                  dialogInterface.dismiss()
                                  val intent = Intent(Intent.ACTION_VIEW)
                                  intent.data = Uri.parse("market://details?id=$packageName")
                                  startActivity(intent)
                              })
                  }
              }
              // checkUpdate reports every non-200 reply and a missing network as 0, so this
              // message covers all of them.
              responseCode == 0 -> showAlert(getString(R.string.error_0)) {
                finish()
            }
                else -> showAlert(getString(R.string.error_default, responseCode.toString())) {
                  finish()
              }
            }
        }
    }

    /**
     * Goes to the action screen only when both the access code and the user secret are stored, and
     * otherwise to access code entry; finish removes the start screen from the back stack.
     */
    internal fun advance() {
        if (DataController.hasAccessCode(this)) {
            startActivity(Intent(this, ActionActivity::class.java))
        } else {
            startActivity(Intent(this, AccessCodeActivity::class.java))
        }
        finish()
    }
}
