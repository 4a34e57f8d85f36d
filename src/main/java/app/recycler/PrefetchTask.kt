package app.recycler

/** One pending prefetch of a list: its view, urgency, scroll velocity and distance to the item. */
class PrefetchTask {
    @JvmField var recyclerView: Any? = null
    @JvmField var immediate = false
    @JvmField var velocity = 0
    @JvmField var distance = 0
}
