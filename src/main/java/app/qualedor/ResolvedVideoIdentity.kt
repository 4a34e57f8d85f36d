package app.qualedor

/** Resolved BV id and CID of a video. */
data class ResolvedVideoIdentity(val bvid: String, val cid: String)
