/*
 * Failure variant of StatsResult with a message; toString prints Failure(message=...).
 */
package app.qualedor

data class FailureReason(val message: String) : StatsResult {
    override fun toString(): String = "Failure(message=$message)"
}
