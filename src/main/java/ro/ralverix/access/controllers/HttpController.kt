/*
 * Runs the app's HTTP calls: a config check against the config service and two access-code
 * requests against the access service. Each public call builds a URL and a body and hands them to
 * execute. execute checks connectivity and runs networkCall on a new thread, retrying once on a
 * connection failure or on selected server errors. networkCall does the blocking HttpURLConnection
 * work and returns a NetworkCallResult. The caller's callback then runs on that background thread.
 */
package ro.ralverix.access.controllers

import android.content.Context
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Scanner
import kotlin.concurrent.thread
import ro.ralverix.access.App
import ro.ralverix.access.model.ClientConfig
import ro.ralverix.access.utils.NetworkUtils
import ro.ralverix.access.utils.log

object HttpController {
    private const val HTTP_POST = "POST"
    private const val HTTP_GET = "GET"
    private const val HTTP_PUT = "PUT"

    /**
     * Applied separately to connecting and to reading, in milliseconds.
     */
    private const val TIMEOUT = 6000
    /**
     * Both base addresses can be overridden by JVM system properties with these names.
     */
    private val HOST = System.getProperty("access.host", "https://access-webapp.example/api/accesscodes")
    private val CONFIG_HOST = System.getProperty("config.host", "https://config-service.example/api")

    fun checkUpdate(ctx: Context, callback: (config: ClientConfig?, responseCode: Int) -> Unit) {
        // The body is empty, and networkCall writes no body for GET anyway.
        execute(ctx, "$CONFIG_HOST/config/getconfig?client_id=${App.CLIENT_ID}", HTTP_GET, "", { response, responseCode ->
            if (responseCode == 200) {
                // A reply that does not parse reaches the caller as a null config.
                val config = try {
                    jacksonObjectMapper().readValue<ClientConfig?>(response)
                } catch (e: IOException) {
                    null
                }
                callback(config, responseCode)
            } else {
                // Any non-200 result, including -1 from a failed connection, is reported as 0 with
                // no config.
                callback(null, 0)
            }
        })

    }

    fun validateAccessCode(ctx: Context, accessCode: String, callback: (response: String, responseCode: Int) -> Unit) {
        // The form-style pairs are wrapped in double quotes and sent with a JSON content type; the
        // user secret is fetched, or created, at this point.
        val requestBody = "\"code=$accessCode&secret=${DataController.getUserSecret(ctx)}\""
        execute(ctx, "$HOST/validate", HTTP_POST, requestBody, callback)
    }

    fun accessFacility(ctx: Context, accessCode: String, facilityId: String, callback: (response: String, responseCode: Int) -> Unit) {
        val requestBody = "\"code=$accessCode&secret=${DataController.getUserSecret(ctx)}\""
        execute(ctx, "$HOST/access/$facilityId", HTTP_POST, requestBody, callback)
    }


    private fun execute(ctx: Context, uri: String, method: String, body: String?, callback: (response: String, responseCode: Int) -> Unit) {
        // A null body stays null, and networkCall then sends no body.
        val bytes = body?.toByteArray(Charset.defaultCharset())
        execute(ctx, uri, method, bytes, callback)
    }

    private fun execute(ctx: Context, uri: String, method: String, body: ByteArray?, callback: (response: String, responseCode: Int) -> Unit) {
        // Each request gets its own thread, and the callback is invoked on that thread, not the
        // caller's.
        thread {
            if (NetworkUtils.isNetworkAvailable(ctx)) {
                var result = networkCall(uri, method, body)
                // Retries once when the connection failed (code -1) or the server answered 500 to
                // 503 or 555, and passes on the second result whatever it is. For example, 502
                // then 200 gives the caller 200, while 502 twice gives 502.
                if(result.isErrorConnecting || result.responseCode in 500..503 || result.responseCode == 555){
                    log("Retry network call")
                    result = networkCall(uri, method, body)
                    callback(result.response, result.responseCode)
                } else {
                    callback(result.response, result.responseCode)
                }

            } else {
                // 0 stands for no network, the same code checkUpdate uses for any failure.
                callback("No Network available", 0)
            }
        }
    }

    fun networkCall(uri: String, method: String, body: ByteArray?): NetworkCallResult {
        try {
            log("$method: $uri")

            val connection = URL(uri).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.doInput = true
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT

            // Only POST and PUT get a content type, and a body is written only when it is
            // non-empty.
            if (HTTP_POST == method || HTTP_PUT == method) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (body != null && body.isNotEmpty()) {
                    log("writing body (" + body.size + " bytes)")
                    // doOutput must be set before outputStream is requested.
                    connection.doOutput = true
                    val os = connection.outputStream
                    os.write(body)
                    os.close()
                }
            }

            // Reading responseCode sends the request and waits for the status line, bounded by
            // TIMEOUT.
            val responseCode = connection.responseCode
            log("ResponseCode = $responseCode for $method: $uri")

            var response = ""
            // Only 200 and 555 have their body read; every other code returns an empty response.
            when (responseCode) {
                200 -> connection.inputStream.use { stream ->
                    val s = Scanner(stream)
                    while (s.hasNextLine()) {
                        // Lines are joined with no separator, so line breaks in the body are
                        // dropped.
                        response += s.nextLine()
                    }
                }
                // With no body the error stream is null.
                555 -> connection.errorStream?.use { stream ->
                    val s = Scanner(stream)
                    while (s.hasNextLine()) {
                        response += s.nextLine()
                    }
                }
            }
            connection.disconnect()
            log("Response = " + response)
            return NetworkCallResult(response, responseCode, false)
        } catch (e: IOException) {
            // Any IOException, timeouts included, becomes code -1 with the exception message; a
            // null message turns into the text null.
            return NetworkCallResult(e.message + "", -1, true)
        }
    }
}
