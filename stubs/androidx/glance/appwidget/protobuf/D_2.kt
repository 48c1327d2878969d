// Stands in for the protobuf runtime's exception for malformed UTF-8.
package androidx.glance.appwidget.protobuf

import java.io.IOException

class D_2(message: String) : IOException(message)
