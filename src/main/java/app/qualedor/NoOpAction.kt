package app.qualedor

/** The dismiss action of a player notice: nothing is left to do when a notice goes away. */
class NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
