/*
 * Reports connectivity through the system ConnectivityManager. When there is no active network,
 * the null-safe check gives false, so that counts as not connected.
 */
package ro.ralverix.access.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * True when the device has a connected network.
     */
    fun isNetworkAvailable(ctx: Context): Boolean {
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
