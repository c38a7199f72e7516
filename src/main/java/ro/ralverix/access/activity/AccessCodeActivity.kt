/*
 * Lets the user enter an access code and validates it through HttpController. The code is sent
 * from the button or any keyboard action. A 200 response saves the code, opens ActionActivity and
 * closes this screen. Any other status becomes an alert message. The text watcher is attached in
 * onStart and detached in onStop, so it is active only while the screen is visible.
 */
package ro.ralverix.access.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.AppCompatEditText
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import ro.ralverix.access.R
import ro.ralverix.access.controllers.DataController
import ro.ralverix.access.controllers.HttpController
import ro.ralverix.access.utils.TextWatcherImpl
import ro.ralverix.access.utils.log

class AccessCodeActivity : BaseActivity() {

    /**
     * Enables the send button whenever the field holds any character, whitespace included, so
     * sendCode still checks the trimmed text.
     */
    private val textWatcher = object : TextWatcherImpl() {
        override fun textChanged(text: String) {
            findViewById<Button>(R.id.sendButton).isEnabled = !text.isEmpty()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_code)
        findViewById<Button>(R.id.sendButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                sendCode()
            }
        })
        findViewById<AppCompatEditText>(R.id.codeText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // Every editor action triggers sendCode whatever its actionId, and returning true
            // consumes the event.
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                sendCode()
                return true
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Asks for the soft keyboard on the code field 200 ms after onStart.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                val systemService = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                systemService.showSoftInput(findViewById<AppCompatEditText>(R.id.codeText), InputMethodManager.SHOW_IMPLICIT)
            }
        }, 200)
        // Paired with removal in onStop, so repeated start/stop cycles never stack watchers.
        findViewById<AppCompatEditText>(R.id.codeText).addTextChangedListener(textWatcher)
    }

    override fun onStop() {
        super.onStop()
        findViewById<AppCompatEditText>(R.id.codeText).removeTextChangedListener(textWatcher)
    }

    private fun sendCode() {
        val codeText = findViewById<AppCompatEditText>(R.id.codeText)
        val code = codeText.text.toString()
        log("Send code: $code")
        // Whitespace-only input is rejected here, but the untrimmed code is what gets sent and
        // saved.
        if (code.trim().isNotEmpty()) {
            showLoading()
            // Only the status argument is read.
            HttpController.validateAccessCode(this@AccessCodeActivity, code) { _: String, responseCode: Int ->
                if (responseCode == 200) {
                    // The code is saved before ActionActivity starts, and finish() removes this
                    // screen from the back stack.
                    DataController.saveAccessCode(this@AccessCodeActivity, code)
                    startActivity(Intent(this@AccessCodeActivity, ActionActivity::class.java))
                    dismissLoading()
                    finish()
                } else {
                    val errorStr: String
                    when(responseCode) {
                        // Status 0 has its own message. Unlisted statuses such as 500 fill
                        // error_default with "500".
                        0 -> errorStr = resources.getString(R.string.error_0)
                        401 -> errorStr = resources.getString(R.string.access_code_error_401)
                        404 -> errorStr = resources.getString(R.string.access_code_error_404)
                        else -> errorStr = resources.getString(R.string.error_default, responseCode.toString())
                    }
                    dismissLoading()
                    showAlert(errorStr, null)
                }
            }
        } else {
            showToast("Cannot validate empty text")
        }
    }

}
