package app.qualedor

/** The action of a manual-skip notice: skips [segment] of [key] on the main thread (SwitchTask kind 4). */
class DialogActionCallback(val store: SegmentStore, val key: VideoKey, val segment: Segment) : () -> Unit {
    override fun invoke() {
        store.mainHandler.post(SwitchTask(store, key, segment, 4))
    }
}
