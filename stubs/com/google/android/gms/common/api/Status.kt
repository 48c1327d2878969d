// Stands in for the Play services API result status.
package com.google.android.gms.common.api

import android.app.PendingIntent

/**
 * Drops the pending intent and connection result, which Play services keeps.
 */
class Status(val statusCode: Int, val statusMessage: String?, pendingIntent: PendingIntent?, connectionResult: Any?)
