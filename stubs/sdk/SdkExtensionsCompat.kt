// Stands in for the androidx core helper that reads the platform's SDK extension version.
package sdk

import android.os.Build
import android.os.ext.SdkExtensions

object SdkExtensionsCompat {
    fun getExtensionVersion(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R)
        } else {
            0
        }
}
