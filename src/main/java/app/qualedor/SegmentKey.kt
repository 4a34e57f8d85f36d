package app.qualedor

typealias SegmentKey = VideoKey
