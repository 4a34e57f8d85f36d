package app.qualedor

/** What a submission reports to: SnippetResultHandler in mode 0 takes the ApiResponse. */
typealias SubmitCallback = (Any?) -> Unit

/** What a segment refresh (SwitchTask kind 5) reports to, with its FetchResult. */
typealias SegmentRefreshCallback = (Any?) -> Unit
