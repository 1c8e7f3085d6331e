package app.privimex.data

enum class GatewayStatus { STOPPED, STARTING, RUNNING, STOPPING, ERROR }

/** State of the OpenClaw gateway process; [uptime] in seconds. */
data class GatewayState(
    val status: GatewayStatus = GatewayStatus.STOPPED,
    val uptime: Long = 0L,
    val errorMessage: String? = null,
)

/** A pending chat pairing request as OpenClaw's pairing store lists it. */
data class PairingRequest(
    val channel: String,
    val code: String,
    val username: String = "",
    val senderId: String = "",
    val createdAt: String = "",
)

/** One message entry of a gateway session log; [tokenUsage] is the total token count when known. */
data class SessionLogEntry(
    val timestamp: String,
    val role: String,
    val model: String? = null,
    val stopReason: String? = null,
    val errorMessage: String? = null,
    val tokenUsage: Int? = null,
)

fun isSessionError(entry: SessionLogEntry): Boolean =
    !entry.errorMessage.isNullOrBlank() || entry.stopReason.equals("error", ignoreCase = true)
