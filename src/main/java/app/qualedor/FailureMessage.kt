package app.qualedor

data class FailureMessage(val message: String) : OperationResult {
    override fun toString(): String = "Failure(message=$message)"
}
