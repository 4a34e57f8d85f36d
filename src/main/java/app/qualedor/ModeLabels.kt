package app.qualedor

/** Labels of the modes, indexed by [Category.ordinal]. */
object ModeLabels {
    @JvmField
    val labels: List<String> = listOf("自动跳过", "手动跳过", "仅标记", "不处理")
}
