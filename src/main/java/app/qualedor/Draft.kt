package app.qualedor

/**
 * 正在采集的片段草稿：视频、起止时间（毫秒）与分类。
 */
data class Draft(
    var video: VideoKey? = null,
    var startMs: Int? = null,
    var endMs: Int? = null,
    var category: String
)
