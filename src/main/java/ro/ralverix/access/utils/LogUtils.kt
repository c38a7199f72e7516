/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package ro.ralverix.access.utils

import android.util.Log

fun log(msg: String) {
    Log.d("RalveRix", msg)
}
