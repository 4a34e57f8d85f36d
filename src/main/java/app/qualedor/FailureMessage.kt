/*
 * Failure variant of DoubleResult with a message; toString prints Failure(message=...).
 */
package app.qualedor

data class FailureMessage(val message: String) : DoubleResult {
    override fun toString(): String = "Failure(message=$message)"
}
