package app.qualedor

data class Segment(@JvmField val startMs: Int, @JvmField val endMs: Int, val uuid: String, val category: String, val votes: Int) {
    val start: Int get() = startMs
    val end: Int get() = endMs
}
