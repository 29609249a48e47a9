// Stand-in for androidx.appcompat's SwitchCompat (not served by a registry here): the platform Switch.
package androidx.appcompat.widget

import android.content.Context

/**
 * Extends Switch, whereas appcompat's SwitchCompat extends CompoundButton directly.
 */
open class SwitchCompat(context: Context) : android.widget.Switch(context)
