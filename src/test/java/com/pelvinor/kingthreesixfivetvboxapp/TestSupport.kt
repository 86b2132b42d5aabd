/*
 * Gives Robolectric tests direct access to the app's SQLite store and shared preferences, so they
 * can set up the state that the screens would otherwise create. A test stores a playlist, points
 * at a panel or makes a playlist current, then watches the results through collect and waitFor.
 */
package com.pelvinor.kingthreesixfivetvboxapp

import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvinor.kingthreesixfivetvboxapp.repository.MyCustomRepositoryClass
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import com.pelvinor.kingthreesixfivetvboxapp.utils.Common
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared steps of the tests: the app's store and preferences, playlists, and waiting. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Throws a NullPointerException while Common.repo is still null.
     */
    val repo: MyCustomRepositoryClass get() = Common.repo!!
    fun loginPrefs() = context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE)

    /** Stores a playlist as the full app's login screen does; returns its id. */
    fun addPlaylist(name: String, username: String, password: String, server: String, type: String = AppConst.TYPE_API): Int =
        repo.writableDatabase.compileStatement("INSERT INTO users (name, username, password, magportal, logged_in_using) VALUES (?, ?, ?, ?, ?)")
            .apply { bindAllArgsAsStrings(arrayOf(name, username, password, server, type)) }
            .executeInsert().toInt()

    /**
     * Uses commit, which writes synchronously, so both values are already stored before the next
     * step reads them.
     */
    fun setPanel(address: String, deviceID: String) {
        context.getSharedPreferences(AppConst.PANEL_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(AppConst.PANEL_PREF_URL, address).commit()
        loginPrefs().edit().putString(AppConst.LOGIN_PREF_DEVICE_UUID, deviceID).commit()
    }

    /** Makes a playlist the current one, as the screens do after its validation. */
    fun setCurrent(userID: Int, appType: String, server: String) {
        loginPrefs().edit().putInt(AppConst.LOGIN_PREF_USER_ID, userID).putString(AppConst.LOGIN_PREF_CURRENT_APP_TYPE, appType)
            .putString(AppConst.LOGIN_PREF_SERVER_URL_MAG, server).commit()
    }

    /**
     * The anonymous TypeToken subclass keeps T's full generic type, such as a List of some class,
     * so Gson builds the element type and not plain maps.
     */
    inline fun <reified T> json(text: String): T = Gson().fromJson(text, object : TypeToken<T>() {}.type)

    fun <T> collect(flow: Flow<T>): MutableList<T> {
        val events = ArrayList<T>()
        // With UNDISPATCHED on Main.immediate, collection starts at once, so values emitted before
        // this returns are kept. Later values are added to the same list as the main looper runs.
        CoroutineScope(Dispatchers.Main.immediate).launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { events.add(it) } }
        return events
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Advances the main looper's clock by 10 ms each round, so posted and delayed work
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting")
            Thread.sleep(10)
        }
    }
}
