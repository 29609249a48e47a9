// Stand-in for androidx.appcompat's AppCompatActivity (not served by a registry here):
// the platform Activity under the androidx name.
package androidx.appcompat.app

/**
 * A plain Activity, unlike appcompat's, which extends FragmentActivity.
 */
open class AppCompatActivity : android.app.Activity()
