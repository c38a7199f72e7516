package ro.ralverix.access.model

data class ClientConfig(
    val clientId: String,
    val status: Int,
    val statusDetails: String,
    val customConfig: String,
    val id: Int,
    val name: String) {

    /**
     * Values that status can hold. Nothing enforces them; StartActivity acts on the first three.
     */
    companion object {
        const val STATE_NONE = 0
        const val STATE_OPTIONAL = 1
        const val STATE_MANDATORY = 2
        const val STATE_MAINTENANCE = 3
    }
}
