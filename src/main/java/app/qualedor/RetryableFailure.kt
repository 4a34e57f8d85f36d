/*
 * FetchResult failure with a retry flag; hashCode combines both fields, matching the generated
 * equals.
 */
package app.qualedor

data class RetryableFailure(val message: String, val retryable: Boolean) : FetchResult {
    override fun hashCode(): Int = retryable.hashCode() * 31 + message.hashCode()

    override fun toString(): String = "Failure(retryable=$retryable, message=$message)"
}
