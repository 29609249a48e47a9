/*
 * Small Context extensions that build panel widgets in code: a dp-to-pixel conversion, styled
 * single lines of text, and buttons that run a plain lambda.
 */
package com.obmedor.app

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

/** dp in pixels, truncated. */
internal fun Context.dp(v: Int) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

/** A line of panel text: bold for headings, dim for notes. */
internal fun Context.label(t: String, size: Float = 16f, bold: Boolean = false, dim: Boolean = false) =
    TextView(this).apply {
        text = t
        textSize = size
        if (bold) setTypeface(typeface, Typeface.BOLD)
        // The colour is looked up through the Context the extension was called on, reached with
        // the labelled this, not through the TextView itself.
        setTextColor(ContextCompat.getColor(this@label, if (dim) R.color.text_dim else R.color.text_main))
        // Only vertical padding of 4 dp above and below, so stacked labels get a gap without any
        // indent.
        setPadding(0, dp(4), 0, dp(4))
    }

/**
 * The click listener drops its View argument, so callers pass a lambda that takes nothing.
 */
internal fun Context.button(t: String, onClick: () -> Unit) = MaterialButton(this).apply {
    text = t
    setOnClickListener { onClick() }
}
