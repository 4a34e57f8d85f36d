package app.qualedor

/** The module settings as saved and as sent to the host app; [categories] maps category ids to modes. */
class SettingsSnapshot(
    @JvmField val enabled: Boolean,
    @JvmField val notifyFound: Boolean,
    @JvmField val notifySkipped: Boolean,
    @JvmField val notifyFetchFailure: Boolean,
    @JvmField val showTitleLabel: Boolean,
    @JvmField val showProgressMarkers: Boolean,
    @JvmField val skipOnSeek: Boolean,
    @JvmField val minSegmentDurationMs: Int,
    @JvmField val showSubmissionButton: Boolean,
    submitterUsername: String,
    submitterUserId: String,
    @JvmField val categories: Map<String, Category>,
    @JvmField val categoryColors: Map<String, String>,
) {
    @JvmField
    val username: String = submitterUsername

    @JvmField
    val userId: String = submitterUserId
}
