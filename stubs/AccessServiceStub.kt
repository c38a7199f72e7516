// Test code, not shipped in the app: a stand-in for the access service at HttpController's HOST.
// Its data (stubs/access.json unless a test loads its own) holds the access codes, each with the facilities it
// opens, and the facilities, each with a service phone number and whether it is out of order.
// POST /validate: an unknown code 404; a code is bound to the first secret that validates it, and another
// secret gets 401; else 200. POST /access/{id}: an unknown code 404; a secret other than the code's bound one,
// or a facility the code does not open, 401; a facility out of order 555 with its phone number; else 200.
package stubs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File

class AccessServiceStub {
    data class Facility(val phone: String, val outOfOrder: Boolean)
    data class Data(val codes: Map<String, List<String>>, val facilities: Map<String, Facility>)

    private val mapper = jacksonObjectMapper()
    private lateinit var data: Data
    private val secrets = HashMap<String, String>()

    /** Each request's path and code, in the order they came. */
    val requests = mutableListOf<String>()

    val url = serve { exchange ->
        // The app sends "code=…&secret=…" as one JSON string.
        val form = mapper.readValue<String>(exchange.requestBody).split("&")
                .associate { it.substringBefore("=") to it.substringAfter("=") }
        val code = form["code"].orEmpty()
        val secret = form["secret"].orEmpty()
        val path = exchange.requestURI.path
        requests += "$path $code"
        val facilityId = path.removePrefix("/access/")
        val facility = data.facilities[facilityId]
        val opens = data.codes[code]
        when {
            opens == null -> 404 to ""
            path == "/validate" -> if (secrets.getOrPut(code) { secret } == secret) 200 to "" else 401 to ""
            secrets[code] != secret || facilityId !in opens || facility == null -> 401 to ""
            facility.outOfOrder -> 555 to facility.phone
            else -> 200 to ""
        }
    }

    init {
        load()
    }

    fun load(data: String = File("stubs/access.json").readText()) {
        this.data = mapper.readValue(data)
        secrets.clear()
        requests.clear()
    }
}
