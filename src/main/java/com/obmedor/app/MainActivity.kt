/*
 * Runs the one screen: a map on top and a scrolling panel below, which showHome, showTrip and
 * showAddPlace rebuild from scratch. Startup requires the licence check or a valid key, then the
 * agreements, before the first panel appears. Searches, plans and sends run as coroutines in the
 * activity's MainScope, and startBusy refuses a new one while busy is set. Trip state lives in
 * fields that showTrip and drawTripMarkers read and that endTrip clears together.
 */
package com.obmedor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The map and its panel: place search, the trip, and adding a place. */
class MainActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    val community = Community
    /**
     * Set by startBusy; while it is true, further searches, plans and sends are refused.
     */
    var busy = false
    lateinit var statusText: TextView
    lateinit var map: MapView
    /**
     * Non-null means a trip is active; showCurrentHome, the Stop buttons, the HOS toggle and
     * profile changes all depend on it.
     */
    var route: TruckRoute? = null
    var routeLimits: List<RoadLimit> = emptyList()
    var routeStates: List<StateBorders.Leg> = emptyList()
    var hosPlan: List<HosStop> = emptyList()
    var results: List<Poi> = emptyList()

    private lateinit var panel: LinearLayout
    /**
     * dest is the trip's end; stops are the points in between, kept in order along the current
     * route.
     */
    private var dest: TripStop? = null
    private val stops = mutableListOf<TripStop>()
    /**
     * The profile the current route was planned with, used to describe its road limits.
     */
    private var tripProfile = TruckProfile()
    /** The last category searched, while its results are listed. */
    private var searched: Category? = null
    /** The box the hazard signs were last loaded for. */
    private var hazardBox: Box? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each zoom launches a hazard load for the new box; maybeLoadHazards skips a box that is
        // already loaded.
        map = MapView(this).apply { onZoom = { launch { maybeLoadHazards(false) } } }
        statusText = label("Working…", bold = true).apply { visibility = View.GONE }
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(24))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.panel_solid))
            // The map and the panel both take weight 1 with zero height, so they split the space
            // left after the status line equally.
            addView(map, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(statusText)
            addView(ScrollView(this@MainActivity).apply { addView(panel) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // When the licence check fails, the key dialog has to succeed before the agreements are
        // asked.
        if (ObmeDorLicense.allowed(this)) agree() else askKey()
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume, so a changed bearing or Truck up setting shows.
        turnMap()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    private fun agree() = ObmeDorAgreements.ask(this, then = { showCurrentHome() })

    /** The trial is over and no licence is stored: a valid key, or exit. */
    private fun askKey() {
        val edit = EditText(this).apply { hint = "Licence key" }
        // The dialog is not cancelable, so a valid key or Exit, which finishes the activity, are
        // the only ways out.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Your trial has ended")
            .setMessage("Enter your licence key to keep using the app.")
            .setView(edit)
            .setCancelable(false)
            .setPositiveButton("Enter", null)
            .setNegativeButton("Exit") { _, _ -> finish() }
            .show()
        // The positive button was given a null listener and gets its own here, so a wrong key
        // leaves the dialog open with the reason shown in it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val result = ObmeDorLicense.enter(this, edit.text.toString())
            if (result.ok) {
                dialog.dismiss()
                agree()
            } else dialog.setMessage(result.reason)
        }
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * Null without fine location permission; otherwise the GPS provider's last fix, which can
     * itself be null.
     */
    private fun lastFix(): Location? =
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) null
        else getSystemService(LocationManager::class.java).getLastKnownLocation(LocationManager.GPS_PROVIDER)

    /** The current fix; without one, a toast (and the permission asked for) and null. */
    private fun fix(): Location? {
        lastFix()?.let { return it }
        toast("No location fix yet. Allow location and try again.")
        // Permission is asked for only when it is missing; with permission but no fix yet, only
        // the toast is shown.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        return null
    }

    private fun Location.latLng() = LatLng(latitude, longitude)

    /** The map's visible box; 100 km around the fix until zoomed or fitted. */
    private fun viewBox(): Box? = map.box ?: fix()?.let { Box.around(it.latLng(), 100_000.0) }?.also { map.box = it }

    /**
     * Claims the busy flag and shows the status line; returns false when a task already holds it,
     * and callers then do nothing.
     */
    private fun startBusy(): Boolean {
        if (busy) return false
        busy = true
        statusText.visibility = View.VISIBLE
        return true
    }

    fun showCurrentHome() = if (route != null) showTrip() else showHome()

    private fun showHome() {
        panel.removeAllViews()
        homeViews()
    }

    fun showTrip() {
        val r = route ?: return showHome()
        panel.removeAllViews()
        val via = if (stops.isEmpty()) "" else " via ${stops.joinToString { it.name }}"
        panel.addView(label("Trip to ${dest?.name}$via", 18f, bold = true))
        // Example: 160,934 m and 7,290 s show as "100.0 mi • 2 h 02 min".
        panel.addView(label("%.1f mi • %s".format(r.distanceM / MILE_M, hm(r.timeSec))))
        for (w in r.warnings) panel.addView(label(w))
        panel.addView(label(r.source, 14f, dim = true))
        if (routeStates.isNotEmpty())
            panel.addView(label("States: " + routeStates.joinToString { "${it.code} ${(it.meters / MILE_M).roundToInt()} mi" }))
        for (l in routeLimits) panel.addView(label("${l.name.ifBlank { "Road limit" }}: ${l.describe(tripProfile)}"))
        for (h in hosPlan) panel.addView(label("${h.what} after ${hm(h.afterSec)} driving"))
        // Passes the route's state codes in order, so the permits screen lists only those states.
        panel.addView(button("Permits") { startActivity(OversizeActivity.intent(this, routeStates.map { it.code })) })
        panel.addView(button("End trip") { endTrip() })
        // The home controls follow the trip details, so search and Add place stay reachable during
        // a trip.
        homeViews()
    }

    private fun homeViews() {
        if (!ObmeDorLicense.licensed(this)) panel.addView(label("Trial: ${ObmeDorLicense.daysLeft(this)} days left", 14f, dim = true))
        panel.addView(HorizontalScrollView(this).apply {
            addView(LinearLayout(this@MainActivity).apply {
                for (c in Category.chips) addView(button("${c.glyph} ${c.label}") { search(c) })
            })
        })
        for (p in results) panel.addView(LinearLayout(this).apply {
            addView(label("${p.name} - ${p.category.label}"), LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("Go") { go(p) })
            if (route != null) addView(button("Stop") { addStop(p) })
        })
        // The notice appears only after a search that found nothing; plan clears searched, which
        // removes it.
        searched?.takeIf { results.isEmpty() }?.let {
            panel.addView(label("No ${it.label} found here. Zoom out to look further."))
        }
        panel.addView(button("Truck profile") {
            startActivityForResult(Intent(this, TruckProfileActivity::class.java), REQ_PROFILE)
        })
        panel.addView(button("Add place") { showAddPlace() })
    }

    private fun search(c: Category) {
        // Without a map box or a fix, the search stops after fix's toast.
        val box = viewBox() ?: return
        if (!startBusy()) return
        launch {
            busy {
                // Results replace the previous list and the pois layer, and the panel is redrawn
                // in whichever mode is current.
                results = searchPlaces(c, box)
                searched = c
                drawPois(results)
                showCurrentHome()
            }
        }
    }

    private fun go(p: Poi) {
        dest = TripStop(p.name, p.location)
        // Go starts a new trip, so earlier stops are dropped.
        stops.clear()
        plan()
    }

    private fun addStop(p: Poi) {
        stops += TripStop(p.name, p.location)
        // Stops are reordered along the current route before replanning; without a route the stop
        // is added and the method returns with no plan.
        stops.sortWith(RouteAlongComparator(route ?: return))
        plan()
    }

    /** Plans from the current fix to [dest] through the stops, then shows the trip. */
    private fun plan() {
        val d = dest ?: return
        val loc = fix() ?: return
        if (!startBusy()) return
        val profile = TruckProfile.forRouting(this)
        val heading = if (loc.hasBearing()) loc.bearing else null
        // A copy, so later edits to stops do not change the list the running plan uses.
        val via = stops.toList()
        // The same Deferred is published on NavSession and awaited below through awaitRoute.
        val planning = NavSession.Planning(async { computeRoute(loc, d, profile, heading, via) })
        NavSession.planning = planning
        tripProfile = profile
        searched = null
        launch { busy { awaitRoute(planning, null, profile) } }
    }

    /**
     * Clears all trip state together with the route, limits and trip layers, so showCurrentHome
     * then chooses the home panel.
     */
    private fun endTrip() {
        route = null
        dest = null
        stops.clear()
        routeLimits = emptyList()
        routeStates = emptyList()
        hosPlan = emptyList()
        map.route = emptyList()
        map.setLayer("limits", emptyList())
        drawTripMarkers()
        showCurrentHome()
    }

    private fun showAddPlace() {
        panel.removeAllViews()
        panel.addView(label("Add a place where the truck is", 18f, bold = true))
        val name = EditText(this).apply { hint = "Name" }
        val choices = listOf<Category?>(null) + Category.chips
        val cats = RadioGroup(this).apply {
            // Ids start at 1, so id i + 1 maps back to choices[i]; check(1) selects "No category",
            // whose choice is null.
            choices.forEachIndexed { i, c -> addView(RadioButton(this@MainActivity).apply { id = i + 1; text = c?.label ?: "No category" }) }
            check(1)
        }
        val notes = EditText(this).apply { hint = "Notes" }
        panel.addView(name)
        panel.addView(cats)
        panel.addView(notes)
        panel.addView(button("Send") {
            // The place is filed at the truck's current fix, not at the map's centre; without a
            // fix, Send does nothing beyond the toast.
            val at = fix() ?: return@button
            if (startBusy()) launch {
                busy { addPlaceSubmit(name.text.toString(), choices[cats.checkedRadioButtonId - 1], at.latLng(), notes) }
            }
        })
        panel.addView(button("Cancel") { showCurrentHome() })
    }

    fun drawPois(pois: List<Poi>) =
        map.setLayer("pois", pois.map { MapView.Marker(it.location, it.category.glyph, it.category.color) })

    fun drawRoute(r: TruckRoute) {
        map.route = r.points
        // Limit markers sit at each limit's sign point, so routeLimits must already hold this
        // route's limits.
        map.setLayer("limits", routeLimits.map { MapView.Marker(it.sign, "!", LIMIT_COLOR) })
    }

    /**
     * The trip layer holds the destination flag, each stop as S, and each HOS stop as B for a
     * break or Z for a rest.
     */
    fun drawTripMarkers() = map.setLayer("trip",
        listOfNotNull(dest?.let { MapView.Marker(it.location, "\u2691", 0xFF2E7D32.toInt()) }) +
            stops.map { MapView.Marker(it.location, "S", 0xFF1565C0.toInt()) } +
            hosPlan.map { MapView.Marker(it.at, if (it.what == HOS_BREAK) "B" else "Z", 0xFF6A1B9A.toInt()) })

    fun fitTo(points: List<LatLng>) = map.fit(Box.of(points, 2_000.0))

    /** Limit signs in the map's box, unless already loaded for this box. */
    suspend fun maybeLoadHazards(force: Boolean) {
        val box = map.box ?: return
        // Unless forced, a box equal to the last loaded one is skipped, so repeated zoom callbacks
        // on the same view do nothing.
        if (!force && box == hazardBox) return
        RoadLimits.load(this)
        hazardBox = box
        // Each limit with showSign gives up to three markers, each at its own point: its label if
        // it has one, HAZ when hazmat is non-zero, and NO TRUCKS when trucks is non-zero.
        map.setLayer("hazards", RoadLimits.inBox(box).filter { it.showSign }.flatMap { l ->
            listOfNotNull(
                l.label?.let { MapView.Marker(l.sign, it, LIMIT_COLOR) },
                if (l.hazmat != 0) MapView.Marker(l.hazmatSign, "HAZ", 0xFFEF6C00.toInt()) else null,
                if (l.trucks != 0) MapView.Marker(l.trucksSign, "NO TRUCKS", Color.BLACK) else null
            )
        })
    }

    /** Truck up turns the map to the fix's bearing; otherwise north is up. */
    private fun turnMap() {
        // Falls back to north up (0) when Truck up is off, when there is no fix, or when the fix
        // has no bearing.
        map.bearing = lastFix()?.takeIf { AppSettings.truckUp(this) && it.hasBearing() }?.bearing ?: 0f
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_HOS, 0, "Hours of service").setCheckable(true).isChecked = AppSettings.hosOn(this)
        menu.add(0, MENU_TRUCK_UP, 1, "Truck up").setCheckable(true).isChecked = AppSettings.truckUp(this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_HOS -> {
                AppSettings.setHosOn(this, !AppSettings.hosOn(this))
                // During a trip, toggling recomputes the HOS stops; planHos returns an empty list
                // when the setting is off, which clears those markers.
                route?.let {
                    hosPlan = planHos(it)
                    drawTripMarkers()
                    showCurrentHome()
                }
            }
            MENU_TRUCK_UP -> {
                AppSettings.setTruckUp(this, !AppSettings.truckUp(this))
                turnMap()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Rebuilds the menu so its check marks follow the changed settings.
        invalidateOptionsMenu()
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A saved profile triggers a new plan only during a trip; plan reads the new profile
        // itself.
        if (requestCode == REQ_PROFILE && resultCode == Activity.RESULT_OK && route != null) plan()
    }

    private fun hm(sec: Double): String {
        // Rounding to whole minutes first keeps the minutes below 60: 3,599 s gives 60 min, shown
        // as "1 h 00 min".
        val min = (sec / 60).roundToInt()
        return "%d h %02d min".format(min / 60, min % 60)
    }

    companion object {
        private const val MILE_M = 1609.344
        private const val REQ_PROFILE = 1
        private const val MENU_HOS = 1
        private const val MENU_TRUCK_UP = 2
        private const val LIMIT_COLOR = 0xFFC62828.toInt()
    }
}
