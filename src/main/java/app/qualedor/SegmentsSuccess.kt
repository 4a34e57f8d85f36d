/*
 * Successful FetchResult holding segments; toString prints Success(segments=...).
 */
package app.qualedor

data class SegmentsSuccess(val segments: List<Segment>) : FetchResult {
    override fun toString(): String = "Success(segments=$segments)"
}
