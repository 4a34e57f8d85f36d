package app.qualedor

data class NoticeServicePatch(
    val id: String,
    val showMethodName: String,
    val dismissMethodName: String,
)
