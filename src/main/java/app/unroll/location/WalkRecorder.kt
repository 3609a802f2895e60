/*
 * Records GPS trails for photo walks into the shared WalkStore and exposes recording state as
 * Compose-observable values. startWalk appends a new open walk, marks it current and, if fine
 * location is granted, starts WalkService and subscribes the listener. Each accepted fix is
 * appended to the current walk's points. stopWalk unsubscribes, stops the service and stamps the
 * walk's end.
 */
package app.unroll.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import app.unroll.core.DemoRoll
import app.unroll.core.Fix
import app.unroll.core.Geo
import app.unroll.core.PhotoWalk
import app.unroll.core.TrailPoint
import app.unroll.data.WalkStore
import java.util.UUID

/**
 * App-scoped, observable location recorder and walk store. While a walk is
 * recorded, [WalkService] runs in the foreground.
 */
class WalkRecorder(private val context: Context, private val store: WalkStore) {
    /**
     * On construction, the last walk with no end that isn't a demo becomes current again, so an
     * unfinished walk picks up where it left off.
     */
    var currentId by mutableStateOf(store.walks.lastOrNull { it.end == null && !it.isDemo }?.id)
        private set
    var lastFix by mutableStateOf<Location?>(null)
        private set

    val walks: List<PhotoWalk> get() = store.walks
    val current: PhotoWalk? get() = currentId?.let { id -> store.walks.firstOrNull { it.id == id } }
    val isRecording: Boolean get() = currentId != null

    val hasPermission: Boolean
        get() = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private val listener = LocationListener { onFix(it) }

    fun startWalk() {
        if (currentId != null) return // already recording
        val walk = PhotoWalk(id = UUID.randomUUID().toString(), start = System.currentTimeMillis())
        store.update { it + walk }
        currentId = walk.id
        // resume returns early without permission, so a walk can be started and marked current yet
        // receive no points.
        resume()
    }

    /** Re-acquire updates for an in-progress walk (e.g. after a rebuild). */
    private fun resume() {
        if (!hasPermission) return
        runCatching { context.startForegroundService(Intent(context, WalkService::class.java)) }
        val lm = context.getSystemService(LocationManager::class.java) ?: return
        runCatching {
            // Fixes arrive at most every 5 s and only after 25 m of movement, delivered on the
            // main thread; a failure here is swallowed.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 25f, listener, Looper.getMainLooper())
        }
    }

    fun stopWalk() {
        // Unsubscribing and stopping the service come before the id check, so both still run when
        // no walk is current.
        context.getSystemService(LocationManager::class.java)?.removeUpdates(listener)
        context.stopService(Intent(context, WalkService::class.java))
        val id = currentId ?: return
        store.update { list ->
            list.map { if (it.id == id) it.copy(end = System.currentTimeMillis()) else it }
        }
        currentId = null
    }

    fun delete(walk: PhotoWalk) = store.update { list -> list.filterNot { it.id == walk.id } }

    /** Replace any existing demo routes with the fixed demo walk. */
    fun installDemoWalk() {
        store.update { list -> list.filterNot { it.isDemo } + DemoRoll.walk() }
    }

    private fun onFix(l: Location) {
        // Fixes without accuracy or with a radius of 100 m or more are dropped; for example, 120 m
        // is rejected and 40 m is kept.
        if (!l.hasAccuracy() || l.accuracy >= 100f) return
        // A fix arriving after stopWalk is ignored because currentId is already null.
        val id = currentId ?: return
        lastFix = l
        store.update { list ->
            list.map { walk ->
                if (walk.id == id) walk.copy(
                    points = walk.points + TrailPoint(l.latitude, l.longitude, l.time, l.accuracy.toDouble()),
                )
                else walk
            }
        }
    }

    fun location(t: Long): Fix? = Geo.location(store.walks, t)

    fun walkCovering(times: List<Long>): PhotoWalk? = Geo.walkCovering(store.walks, times)

    /**
     * The init block comes after the listener declaration, so resume registers an
     * already-initialized listener.
     */
    init {
        // Resume an in-progress walk across process rebuilds.
        if (currentId != null && hasPermission) resume()
    }
}
