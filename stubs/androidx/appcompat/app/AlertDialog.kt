// Stand-in for androidx.appcompat's AlertDialog (not served by a registry here): its Builder
// builds and shows the platform android.app.AlertDialog.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

object AlertDialog {
    const val BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE

    /**
     * Builder's dialogs are the platform AlertDialog, not appcompat's class.
     */
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
