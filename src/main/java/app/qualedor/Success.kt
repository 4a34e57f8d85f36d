/*
 * One kind of StatsResult; it carries the UserStats of a successful lookup.
 */
package app.qualedor

data class Success(val stats: UserStats) : StatsResult
