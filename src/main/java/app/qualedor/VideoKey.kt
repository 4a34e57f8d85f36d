/*
 * An immutable pair of bvid and cid; data-class equality compares both fields.
 */
package app.qualedor

data class VideoKey(val bvid: String, val cid: String)
