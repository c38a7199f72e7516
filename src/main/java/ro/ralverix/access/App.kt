/*
 * Declares the Application subclass, whose companion object holds three constant client identifier
 * strings.
 */
package ro.ralverix.access

import android.app.Application

class App : Application() {

    companion object {
        const val CLIENT_ID = "ralverix:1.2.1:android" //acces
        const val CLIENT_ID_optional = "0.0.1optional" // optional update
        const val CLIENT_ID_mandatory = "0.0.1mandatory" // mandatory update
    }
}
