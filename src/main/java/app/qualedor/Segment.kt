package app.qualedor

data class Segment(val startMs: Int, val endMs: Int, val uuid: String, val category: String, val votes: Int)
