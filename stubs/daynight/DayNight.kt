// Stand-in for the widget toolkit's day/night colour provider.
package daynight

import ui.ColorProvider

data class DayNightColorProvider(val day: Long, val night: Long) : ColorProvider
