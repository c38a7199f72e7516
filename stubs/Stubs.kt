// Test code, not shipped in the app: starts the stand-ins for the app's two servers (ConfigServiceStub,
// AccessServiceStub) on free local ports with their shipped data, and points HttpController at them through the
// config.host and access.host settings.
package stubs

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object Stubs {
    val config = ConfigServiceStub()
    val access = AccessServiceStub()

    init {
        System.setProperty("config.host", config.url)
        System.setProperty("access.host", access.url)
    }
}

/**
 * Serves each request with the status and body that handle gives, and returns the server's URL.
 */
internal fun serve(handle: (HttpExchange) -> Pair<Int, String>): String {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        val (status, body) = handle(exchange)
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
}

/**
 * Runs the main looper in 10 ms steps while HttpController's worker thread answers, until get gives a value.
 */
fun <T : Any> await(get: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        get()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("Nothing came within 5 s")
}
