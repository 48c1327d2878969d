// Stand-in for the widget toolkit's RemoteViews compatibility calls (API 31 colour setters).
package compat

import android.widget.RemoteViews

object RemoteViewsCompat {
    fun setColorResource(remoteViews: RemoteViews, viewId: Int, methodName: String, resId: Int) {
        remoteViews.setColorStateList(viewId, methodName, resId)
    }

    fun setDayNightColor(remoteViews: RemoteViews, viewId: Int, methodName: String, day: Int, night: Int) {
        remoteViews.setColorInt(viewId, methodName, day, night)
    }
}
