package app.qualedor

/** Local skip totals of one host process, under the generation they were counted in. */
data class SkipStats(
    val packageName: String,
    val processKey: String,
    val generation: String,
    val skipCount: Long,
    val savedMs: Long
)
