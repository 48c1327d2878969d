// Stands in for the Kotlin runtime's internal conversion between duration units.
package durations

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

object DurationConversions {
    fun convertDurationUnit(value: Long, from: DurationUnit, to: DurationUnit): Long =
        to.toTimeUnit().convert(value, from.toTimeUnit())
}
