package app.qualedor

data class SymptomPatch(
    val id: String,
    val showMethodName: String,
    val dismissMethodName: String,
)
