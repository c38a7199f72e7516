/*
 * Drives AccessCodeActivity under Robolectric against Stubs.access. It checks the send button's
 * enable state, the refusal of blank text, an accepted code and three refusals. Each case builds a
 * fresh activity, types a code and clicks send. Replies come from another thread, so results are
 * read through await or awaitAlert. An accepted code must be stored and hand over to
 * ActionActivity, while a refused one must leave the stored code empty and the screen open.
 */
package ro.ralverix.access.activity

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ro.ralverix.access.R
import ro.ralverix.access.awaitAlert
import ro.ralverix.access.controllers.DataController
import ro.ralverix.access.controllers.HttpController
import stubs.Stubs
import stubs.await

@RunWith(RobolectricTestRunner::class)
class AccessCodeActivityTest {

    @Before
    fun setUp() {
        // Resets the service data, the code-to-secret bindings and the request log. Touching Stubs
        // also starts both servers and sets the host properties before any activity runs.
        Stubs.access.load()
    }

    private fun send(code: String): AccessCodeActivity {
        val activity = Robolectric.buildActivity(AccessCodeActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.codeText).setText(code)
        activity.findViewById<Button>(R.id.sendButton).performClick()
        return activity
    }

    @Test
    fun sendIsEnabledOnlyWithText_andBlankTextIsNotSent() {
        val activity = Robolectric.buildActivity(AccessCodeActivity::class.java).setup().get()
        val sendButton = activity.findViewById<Button>(R.id.sendButton)
        val codeText = activity.findViewById<EditText>(R.id.codeText)
        assertFalse(sendButton.isEnabled)
        codeText.setText("4")
        // Emptying the field after typing checks that the button turns off again, not just that it
        // starts off.
        codeText.setText("")
        assertFalse(sendButton.isEnabled)
        codeText.setText("   ")
        // Whitespace counts as text for enabling the button; blank input is refused only when
        // sent.
        assertTrue(sendButton.isEnabled)
        sendButton.performClick()
        assertEquals("Cannot validate empty text", ShadowToast.getTextOfLatestToast())
        // No loading dialog: no request was started.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun validCode_isSavedAndOpensActions() {
        val activity = send("4721")
        assertEquals(ActionActivity::class.java.name, await { shadowOf(activity).nextStartedActivity }.component!!.className)
        assertEquals("4721", DataController.getAccessCode(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rejectedCode_showsItsMessage_andIsNotSaved() {
        // 4721 is bound to another phone's secret first.
        HttpController.networkCall("${Stubs.access.url}/validate", "POST", "\"code=4721&secret=other-phone\"".toByteArray())
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // 0000 is in no code list, so it gets 404. The no-network case comes last because its null
        // network info is never restored within this test.
        val cases = listOf(
                Triple({}, "0000", R.string.access_code_error_404),
                Triple({}, "4721", R.string.access_code_error_401),
                Triple({ shadowOf(connectivity).setActiveNetworkInfo(null) }, "3090", R.string.error_0))
        for ((before, code, message) in cases) {
            before()
            val activity = send(code)
            val (dialog, text) = awaitAlert()
            assertEquals(app.getString(message), text)
            dialog.dismiss()
            // After a refusal nothing is stored, and the code reads back as an empty string.
            assertEquals("", DataController.getAccessCode(activity))
            assertFalse(activity.isFinishing)
        }
    }
}
