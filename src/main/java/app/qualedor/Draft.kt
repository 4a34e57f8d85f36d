package app.qualedor

/**
 * 正在采集的片段草稿：视频、起止时间（毫秒）与分类。
 */
data class Draft(
    @JvmField var video: VideoKey? = null,
    @JvmField var startMs: Int? = null,
    @JvmField var endMs: Int? = null,
    @JvmField var category: String
)
