package app.segments

/** The marker (pointed) edge variant; isMarkerEdge() is true only for it. */
open class MarkerEdge(variant: Int) : SkipSegmentClient(variant)
