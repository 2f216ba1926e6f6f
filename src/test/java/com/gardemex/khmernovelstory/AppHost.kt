package com.gardemex.khmernovelstory

import adminpanel.AdminPanel
import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.fragments.FragmentRadio
import com.gardemex.khmernovelstory.services.RadioPlayerService
import com.gardemex.khmernovelstory.utils.Constant
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.nio.file.Paths
import java.time.Duration

/**
 * Does, under Robolectric, the host's part of running the app: the admin-panel stand-in on this
 * machine, the looper, and the services the app starts (Robolectric only records startService).
 */
object AppHost {
    val adminPanel: AdminPanel by lazy {
        val panel = AdminPanel(Paths.get("stubs/admin/data.txt"))
        panel.start(AdminPanel.PORT)
        panel
    }
    private var serviceController: ServiceController<out Service>? = null

    /** Starts the app as its launcher does; the admin panel answers the given package name. */
    fun start(intent: Intent? = null, packageName: String = "com.gardemex.khmernovelstory"): ActivityController<MainActivity> {
        adminPanel.packageName = packageName
        resetProcessState()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    /** A new test is a new process: the app's static state starts afresh. */
    private fun resetProcessState() {
        serviceController?.destroy()
        serviceController = null
        Constant.simpleExoPlayer?.release()
        Constant.simpleExoPlayer = null
        Constant.item_radio.clear()
        Constant.position = 0
        Constant.is_playing = false
        Constant.radio_type = true
        Constant.metadata = null
        FragmentRadio.adapterRadio = null
        RadioPlayerService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** The row at the position, once the list has loaded and laid it out. */
    fun row(list: RecyclerView, position: Int): View {
        check(idleUntil { list.scrollToPosition(position); list.findViewHolderForAdapterPosition(position) != null }) { "row $position not shown" }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps a list row: its ripple hands the tap to its child. */
    fun tapRow(list: RecyclerView, position: Int) {
        (row(list, position) as ViewGroup).getChildAt(0).performClick()
        idle()
    }

    /**
     * Runs the main looper and the started services until the condition holds (or 10 s pass). The
     * looper's clock follows the real one, so that delayed work on every thread comes due.
     */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(20)
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** As idleUntil, drawing the window each time, as a device does; sliding views move as drawn. */
    fun drawUntil(activity: Activity, condition: () -> Boolean): Boolean {
        val canvas = Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        return idleUntil(3000) { activity.window.decorView.draw(canvas); condition() }
    }

    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        runStartedServices()
    }

    /** Hands each Intent the app passed to startService to the one running service. */
    private fun runStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // only the app's own services are declared in its manifest
            if (intent.component?.packageName != app.packageName) {
                println("Not started (not declared): $intent")
                continue
            }
            var running = serviceController
            if (running == null) {
                val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
                running = Robolectric.buildService(cls, intent).create()
                serviceController = running
                setRunning(listOf(intent.component!!))
            }
            running.withIntent(intent).startCommand(0, 1)
            if (shadowOf(running.get()).isStoppedBySelf || shadowOf(app).nextStoppedService != null) {
                running.destroy()
                serviceController = null
                setRunning(emptyList())
            }
        }
    }

    private fun setRunning(components: List<ComponentName>) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setServices(components.map { ActivityManager.RunningServiceInfo().apply { service = it } })
    }

    fun runningService(): Service? = serviceController?.get()

    /** The texts of the visible TextViews under the view, in layout order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotBlank() }
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }
}
