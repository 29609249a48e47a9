// Stand-in for the map renderer (a map SDK is not rebuilt here): a plain View that keeps the
// visible box, a route line and named marker layers, and draws them by a plain lat/lon
// projection, turned by the bearing. "+" and "-" halve or double the box about its centre.
package com.obmedor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

class MapView(context: Context) : FrameLayout(context) {
    data class Marker(val at: LatLng, val glyph: String, val color: Int)

    var box: Box? = null
        set(v) { field = v; invalidate() }
    var route: List<LatLng> = emptyList()
        set(v) { field = v; invalidate() }
    var bearing = 0f
        set(v) { field = v; invalidate() }
    /** Called after each zoom. */
    var onZoom: (() -> Unit)? = null
    private val layers = LinkedHashMap<String, List<Marker>>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
        setBackgroundColor(0xFFE8E4D8.toInt())
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply { text = "+"; setOnClickListener { zoom(0.5) } })
            addView(Button(context).apply { text = "-"; setOnClickListener { zoom(2.0) } })
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP))
    }

    fun layer(name: String): List<Marker> = layers[name].orEmpty()

    fun setLayer(name: String, markers: List<Marker>) {
        layers[name] = markers
        invalidate()
    }

    fun fit(b: Box) { box = b }

    /** Scales the box about its centre: 0.5 zooms in, 2.0 out. */
    fun zoom(factor: Double) {
        val b = box ?: return
        val cy = (b.south + b.north) / 2
        val cx = (b.west + b.east) / 2
        val hy = (b.north - b.south) / 2 * factor
        val hx = (b.east - b.west) / 2 * factor
        box = Box(cy - hy, cx - hx, cy + hy, cx + hx)
        onZoom?.invoke()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = box ?: return
        fun x(p: LatLng) = ((p.longitude - b.west) / (b.east - b.west) * width).toFloat()
        fun y(p: LatLng) = ((b.north - p.latitude) / (b.north - b.south) * height).toFloat()
        canvas.save()
        canvas.rotate(-bearing, width / 2f, height / 2f)
        if (route.size >= 2) {
            val path = Path()
            route.forEachIndexed { i, p -> if (i == 0) path.moveTo(x(p), y(p)) else path.lineTo(x(p), y(p)) }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 8f
            paint.color = 0xFF1E88E5.toInt()
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
        paint.textSize = 24f
        paint.textAlign = Paint.Align.CENTER
        for (m in layers.values.flatten()) {
            paint.color = m.color
            canvas.drawCircle(x(m.at), y(m.at), 20f, paint)
            paint.color = Color.WHITE
            canvas.drawText(m.glyph, x(m.at), y(m.at) + 8f, paint)
        }
        canvas.restore()
    }
}
