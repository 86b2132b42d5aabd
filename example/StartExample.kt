package com.pelvinor.kingthreesixfivetvboxapp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import com.pelvinor.kingthreesixfivetvboxapp.utils.Common
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/**
 * Starts the app in its host, Robolectric, as Android's launcher would, against the stand-in
 * servers, and follows the screens it opens: each one's name and visible text are printed and a
 * screenshot saved in target/screens. The playlists (-Dplaylists="name,username,password,type;...")
 * are stored as the full app's login screen stores them, on this device (-Ddevice, known to the panel).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartExample {
    @Test
    fun start() {
        run(System.getProperty("playlists") ?: "Home,alice,secret,api", System.getProperty("device") ?: "tv-box-1")
    }

    companion object {
        /** Returns the screens opened, the last one still running. */
        fun run(playlists: String, device: String): List<Activity> {
            val server = StandInServer().start()
            val app = RuntimeEnvironment.getApplication()
            app.getSharedPreferences(AppConst.PANEL_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
                .putString(AppConst.PANEL_PREF_URL, server.address).commit()
            app.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
                .putString(AppConst.LOGIN_PREF_DEVICE_UUID, device).commit()
            playlists.split(';').filter { it.isNotBlank() }.forEach {
                val (name, username, password, type) = it.split(',').map(String::trim)
                Common.repo!!.writableDatabase.execSQL(
                    "INSERT INTO users (name, username, password, magportal, logged_in_using) VALUES (?, ?, ?, ?, ?)",
                    arrayOf(name, username, password, server.address, type)
                )
            }
            val screens = ArrayList<Activity>()
            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
                screens.add(screen)
                intent = null
                val end = System.currentTimeMillis() + 8_000
                while (intent == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                    Thread.sleep(10)
                    intent = shadowOf(app).nextStartedActivity
                }
                show(screen, screens.size)
            }
            server.stop()
            return screens
        }

        private fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun show(screen: Activity, step: Int) {
            val root = screen.window.decorView
            println("== Screen $step: ${screen.javaClass.simpleName}")
            texts(root).forEach { println("   $it") }
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/$step-${screen.javaClass.simpleName}.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   (screenshot: $file)")
        }
    }
}
