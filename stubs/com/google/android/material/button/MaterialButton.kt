// Stand-in for material's MaterialButton (not served by a registry here): the platform Button.
package com.google.android.material.button

import android.content.Context

/**
 * Plain Button, without MaterialButton's Material styling.
 */
open class MaterialButton(context: Context) : android.widget.Button(context)
