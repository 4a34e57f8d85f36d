package app.qualedor

data class SuccessResult(val value: Double) : DoubleResult
