package ro.ralverix.access.controllers

/**
 * Holds one HTTP attempt's body text, status code and connection-failure flag.
 */
data class NetworkCallResult (val response: String, val responseCode: Int, val isErrorConnecting: Boolean)
