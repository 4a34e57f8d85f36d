package app.sorting

/** An item ordered by ascending [rank] (SortKeyComparator kind 3). */
class RankedItem(@JvmField val rank: Int)
