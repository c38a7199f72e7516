// Test code, not shipped in the app: the start command in the README. It starts the app as Android does,
// StartActivity under Robolectric, against the stub servers with their shipped data, and opens each screen the
// app routes to. With -Dcode=… it types that code into AccessCodeActivity and sends it. Surefire runs it only
// when it is named with -Dtest=StartApp.
package stubs

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.ralverix.access.R
import ro.ralverix.access.activity.StartActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        println("Config service stub at ${Stubs.config.url}, access service stub at ${Stubs.access.url}")
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val routed = open(await { shadowOf(start).nextStartedActivity })
        val code = System.getProperty("code") ?: return
        routed.findViewById<EditText>(R.id.codeText).setText(code)
        routed.findViewById<Button>(R.id.sendButton).performClick()
        open(await { shadowOf(routed).nextStartedActivity })
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        println("Opened ${activity.javaClass.simpleName}")
        return activity
    }
}
