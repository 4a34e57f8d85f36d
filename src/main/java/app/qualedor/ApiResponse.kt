package app.qualedor

/** Outcome of a POST to the segment API: [httpCode] is -1 when no response came. */
data class ApiResponse(val ok: Boolean, val httpCode: Int, val body: String) {
    val success: Boolean get() = ok
    val message: String get() = body
}
