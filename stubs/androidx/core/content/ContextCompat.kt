// Stand-in for androidx.core's ContextCompat (not served by a registry here): hands on to the platform.
package androidx.core.content

import android.content.Context

object ContextCompat {
    /**
     * Needs API 23 here; ContextCompat supports older versions too.
     */
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
