package app.qualedor

data class UserStats(val viewCount: Long, val minutesSaved: Double)
