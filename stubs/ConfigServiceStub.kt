// Test code, not shipped in the app: a stand-in for the config service at HttpController's CONFIG_HOST.
// GET /config/getconfig?client_id=… answers 200 with that client's ClientConfig JSON from its data
// (stubs/config.json unless a test loads its own), and 404 for an unknown client.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

class ConfigServiceStub {
    private var clients = mapOf<String, JsonNode>()

    val url = serve { exchange ->
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val client = clients[query["client_id"]]
        if (exchange.requestURI.path == "/config/getconfig" && client != null) 200 to client.toString() else 404 to ""
    }

    init {
        load()
    }

    fun load(data: String = File("stubs/config.json").readText()) {
        clients = jacksonObjectMapper().readTree(data).associateBy { it["clientId"].asText() }
    }
}
