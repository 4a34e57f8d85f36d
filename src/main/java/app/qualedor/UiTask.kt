package app.qualedor

/**
 * Polls the player in [PlayerHooker.pollTarget] on the main thread: hands its position and duration to the
 * controller and posts itself again. Polling stops when the player is gone; the next hooked call starts it again.
 */
class UiTask(val kind: Int, val owner: PlayerHooker) : Runnable {
    override fun run() {
        val target = owner.pollTarget.get()
        val player = target?.player?.get()
        if (player == null) {
            owner.pollPosted.set(false)
            return
        }
        runCatching {
            target.durationMethod?.let { method ->
                (method.invoke(player) as? Number)?.toInt()?.takeIf { it > 0 }?.let { owner.controller.videoDurationMs = it }
            }
            owner.controller.updatePosition((target.positionMethod.invoke(player) as Number).toInt())
        }.onFailure { Logger.log("player position poll failed", it) }
        owner.handler.postDelayed(this, POLL_INTERVAL_MS)
    }

    companion object {
        const val POLL_INTERVAL_MS = 250L
    }
}
