/*
 * Start and end bounds are plain JVM fields via JvmField, alongside uuid, category and votes.
 */
package app.qualedor

data class Segment(@JvmField val startMs: Int, @JvmField val endMs: Int, val uuid: String, val category: String, val votes: Int)
