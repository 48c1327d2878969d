// Stands in for the Play services common status codes.
package status

object StatusCodes {
    private val names = mapOf(
        -1 to "SUCCESS_CACHE",
        0 to "SUCCESS",
        2 to "SERVICE_VERSION_UPDATE_REQUIRED",
        3 to "SERVICE_DISABLED",
        4 to "SIGN_IN_REQUIRED",
        5 to "INVALID_ACCOUNT",
        6 to "RESOLUTION_REQUIRED",
        7 to "NETWORK_ERROR",
        8 to "INTERNAL_ERROR",
        10 to "DEVELOPER_ERROR",
        13 to "ERROR",
        14 to "INTERRUPTED",
        15 to "TIMEOUT",
        16 to "CANCELED",
        17 to "API_NOT_CONNECTED",
        19 to "REMOTE_EXCEPTION",
        20 to "CONNECTION_SUSPENDED_DURING_CALL",
        21 to "RECONNECTION_TIMED_OUT_DURING_UPDATE",
        22 to "RECONNECTION_TIMED_OUT",
    )

    fun getStatusCodeString(code: Int): String = names[code] ?: "unknown status code: $code"
}
