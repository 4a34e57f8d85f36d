package app.qualedor

/** Outcome of a POST to the segment API: [httpCode] is -1 when no response came. */
data class ApiResponse(val success: Boolean, val httpCode: Int, val message: String)
