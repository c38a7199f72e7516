/*
 * Checks how StartActivity routes after its config check against Stubs.config. With the shipped
 * data it goes to code entry or to the actions screen. Status 1 gives an optional update dialog,
 * status 2 a mandatory one, and a failed or unreadable reply gives an error dialog. serveStatus
 * swaps the config data for one complete entry for App.CLIENT_ID with the chosen status. Dialogs
 * and started activities are read through awaitAlert and await, which run the main looper while
 * the reply comes in.
 */
package ro.ralverix.access.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ro.ralverix.access.App
import ro.ralverix.access.R
import ro.ralverix.access.awaitAlert
import ro.ralverix.access.press
import ro.ralverix.access.controllers.DataController
import stubs.Stubs
import stubs.await

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The store details page for the app's package; the Update button must open it.
     */
    private val storePage = Uri.parse("market://details?id=ro.ralverix.access")

    @Before
    fun setUp() {
        // Restores the shipped config data that some tests replace. Touching Stubs also sets the
        // host properties first.
        Stubs.config.load()
    }

    private fun start() = Robolectric.buildActivity(StartActivity::class.java).setup().get()

    private fun serveStatus(status: Int) = Stubs.config.load(
            """[{"clientId": "${App.CLIENT_ID}", "status": $status, "statusDetails": "", "customConfig": "", "id": 1, "name": "test"}]""")

    @Test
    fun currentVersion_withNothingStored_opensCodeEntryAfter500ms() {
        val begin = SystemClock.uptimeMillis()
        val activity = start()
        val next = await { shadowOf(activity).nextStartedActivity }
        // await advances the looper clock by 10 ms per step, so this difference measures simulated
        // time. Routing must wait at least 500 ms of it.
        assertTrue(SystemClock.uptimeMillis() - begin >= 500)
        assertEquals(AccessCodeActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun currentVersion_withStoredCodeAndSecret_opensActions() {
        DataController.saveAccessCode(app, "4721")
        // The result is unused; the call is made for its effect, so a secret is stored along with
        // the code.
        DataController.getUserSecret(app)
        val activity = start()
        assertEquals(ActionActivity::class.java.name, await { shadowOf(activity).nextStartedActivity }.component!!.className)
    }

    @Test
    fun optionalUpdate_laterRoutesOn_updateOpensStorePage() {
        serveStatus(1)
        val later = start()
        val (dialog, message) = awaitAlert()
        assertEquals(app.getString(R.string.new_version), message)
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        // Nothing is stored in a fresh test, so Later leads to code entry, as in the
        // current-version case.
        assertEquals(AccessCodeActivity::class.java.name, await { shadowOf(later).nextStartedActivity }.component!!.className)

        val update = start()
        // awaitAlert wants a showing dialog, so it returns the second activity's dialog, not the
        // one dismissed by Later.
        awaitAlert().first.press(DialogInterface.BUTTON_POSITIVE)
        val store = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(storePage, store.data)
    }

    @Test
    fun mandatoryUpdate_offersOnlyUpdate() {
        serveStatus(2)
        val activity = start()
        val (dialog, message) = awaitAlert()
        assertEquals(app.getString(R.string.new_version), message)
        // The Later button still exists but is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(storePage, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun failedCheck_unknownClientOrNoNetwork_showsError0_andOkCloses() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // "[]" leaves no clients, so the stub answers 404. The no-network case comes second
        // because the null network info stays for the rest of the test.
        for (fail in listOf({ Stubs.config.load("[]") }, { shadowOf(connectivity).setActiveNetworkInfo(null) })) {
            fail()
            val activity = start()
            val (dialog, message) = awaitAlert()
            assertEquals(app.getString(R.string.error_0), message)
            dialog.press(DialogInterface.BUTTON_POSITIVE)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun unreadableConfig_showsErrorWithTheStatus_andOkCloses() {
        // Unlike serveStatus, this entry lacks statusDetails, customConfig, id and name. The reply
        // is HTTP 200 yet unreadable, and the message carries that status, "200".
        Stubs.config.load("""[{"clientId": "${App.CLIENT_ID}", "status": 0}]""")
        val activity = start()
        val (dialog, message) = awaitAlert()
        assertEquals(app.getString(R.string.error_default, "200"), message)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
