/*
 * Checks ActionActivity's two facility buttons against Stubs.access: the request each one sends,
 * the barrier animation and loading state, the 555 out-of-order reply with its dial action, and
 * how refusals and a missing network treat the stored code. Each test first goes through open,
 * because the stub accepts /access calls only with the secret the code was first validated with.
 * Without that, secrets[code] is null and every call gets 401. Replies arrive from a worker
 * thread, so assertions go through await, awaitAlert or explicit looper idling.
 */
package ro.ralverix.access.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ro.ralverix.access.R
import ro.ralverix.access.awaitAlert
import ro.ralverix.access.press
import ro.ralverix.access.controllers.DataController
import ro.ralverix.access.controllers.HttpController
import stubs.Stubs
import stubs.await

@RunWith(RobolectricTestRunner::class)
class ActionActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Clears bindings left by earlier tests, so each open binds its code afresh.
        Stubs.access.load()
    }

    /** Validates the code with this install's secret and saves it, as code entry does, then opens the actions. */
    private fun open(code: String): ActionActivity {
        val answered = CountDownLatch(1)
        // The latch counts down on any answer, including 404 or 401, so open also works for
        // unknown or refused codes. Five seconds bound the wait.
        HttpController.validateAccessCode(app, code) { _, _ -> answered.countDown() }
        assertTrue(answered.await(5, TimeUnit.SECONDS))
        DataController.saveAccessCode(app, code)
        return Robolectric.buildActivity(ActionActivity::class.java).setup().get()
    }

    /**
     * The cast throws if the content view's background is not a plain ColorDrawable.
     */
    private fun background(activity: ActionActivity) =
            (activity.findViewById<View>(R.id.content).background as ColorDrawable).color

    @Test
    fun eachButtonReachesItsFacility_andTheBarrierAnimatesUntilLoadingEnds() {
        val activity = open("4721")
        val primary = app.getColor(R.color.colorPrimary)
        activity.findViewById<View>(R.id.liftBarrierButton).performClick()
        val barrier = activity.findViewById<ImageView>(R.id.barrierImage).drawable as AnimationDrawable
        // takeIf turns false into null, so await keeps polling until the animation has started.
        await { barrier.isRunning.takeIf { it } }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(background(activity) != primary)

        // Advancing the main looper clock by three seconds lets the request's posted work run.
        // Only after that must the loading dialog be hidden and the background back to primary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(primary, background(activity))

        activity.findViewById<View>(R.id.openGateButton).performClick()
        // Three entries are expected: open's validation, then one per button. The asserted order
        // shows the barrier maps to facility 0 and the gate to facility 1.
        await { Stubs.access.requests.takeIf { it.size == 3 } }
        assertEquals(listOf("/validate 4721", "/access/0 4721", "/access/1 4721"), Stubs.access.requests)
    }

    @Test
    fun facilityOutOfOrder_showsItsPhoneNumber_andCallDialsIt() {
        // Facility 0 is missing from this data, so only the gate (facility 1) is used. The stub
        // answers 555 with the phone number as the body.
        Stubs.access.load("""{"codes": {"4721": ["0", "1"]}, "facilities": {"1": {"phone": "+40215550101", "outOfOrder": true}}}""")
        val activity = open("4721")
        activity.findViewById<View>(R.id.openGateButton).performClick()
        val (dialog, message) = awaitAlert()
        assertEquals(app.getString(R.string.error_555, "+40215550101"), message)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+40215550101"), dial.data)

        // With no number on record the 555 reply has no body.
        Stubs.access.load("""{"codes": {"4721": ["0"]}, "facilities": {"0": {"phone": "", "outOfOrder": true}}}""")
        // load also cleared the bindings, so this open validates 4721 again with the same secret.
        open("4721").findViewById<View>(R.id.liftBarrierButton).performClick()
        // The message is still formatted, with an empty number in place of the phone.
        assertEquals(app.getString(R.string.error_555, ""), awaitAlert().second)
    }

    @Test
    fun refusedOrUnknownCode_okClearsTheCodeAndReturnsToCodeEntry_butNoNetworkKeepsIt() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // 3090 does not open the gate; 0000 is unknown.
        for ((code, message) in listOf("3090" to R.string.action_error_401, "0000" to R.string.action_error_404)) {
            // open saves the code even when validation gets 404, so 0000 reaches the button and
            // meets 404 again at /access.
            val activity = open(code)
            activity.findViewById<View>(R.id.openGateButton).performClick()
            val (dialog, text) = awaitAlert()
            assertEquals(app.getString(message), text)
            dialog.press(DialogInterface.BUTTON_POSITIVE)
            // OK on a refusal erases the stored code, unlike the no-network case below.
            assertEquals("", DataController.getAccessCode(app))
            assertEquals(AccessCodeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertTrue(activity.isFinishing)
        }

        val activity = open("4721")
        // The network is removed only after open has validated and saved the code, so only the
        // button's request meets it. It is never restored, so this case comes last.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.liftBarrierButton).performClick()
        val (dialog, text) = awaitAlert()
        assertEquals(app.getString(R.string.error_0), text)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("4721", DataController.getAccessCode(app))
        assertFalse(activity.isFinishing)
    }
}
