/*
 * Opens TVGuideActivity under Robolectric on a playlist imported from a local server and checks
 * the EPG fragment's grid, filters, remote keys and playback. open stores and imports the
 * playlist, builds the activity, and waits until the fragment tagged epg_fragment has a view and
 * the loader is hidden. rows reads the grid as text, and settle waits for the loader after each
 * change. Keys are sent through dispatchKeyEvent as ACTION_DOWN events only.
 */
package com.pelvinor.kingthreesixfivetvboxapp

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.context
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.repo
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.waitFor
import com.pelvinor.kingthreesixfivetvboxapp.activity.TVGuideActivity
import com.pelvinor.kingthreesixfivetvboxapp.fragment.EpgFragment
import com.pelvinor.kingthreesixfivetvboxapp.repository.CustomNetworkRepositoryClass
import com.pelvinor.kingthreesixfivetvboxapp.repository.ImportDataRepository
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class TVGuideTest {
    private val server = StandInServer().start()
    private lateinit var activity: TVGuideActivity
    /**
     * Looked up on every use rather than cached; the cast throws if no fragment carries the tag.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment

    @After
    fun tearDown() = server.stop()

    private fun open(imported: Boolean = true) {
        val id = TestSupport.addPlaylist("One", "alice", "secret", server.address)
        TestSupport.setCurrent(id, AppConst.TYPE_API, server.address)
        if (imported) runBlocking { ImportDataRepository(CustomNetworkRepositoryClass.getAuthRepository(context), repo, context).importCurrentPlaylist() }
        activity = Robolectric.buildActivity(TVGuideActivity::class.java).setup().get()
        // rows() is read only after both conditions hold: the fragment view exists and the loader
        // is hidden.
        waitFor { activity.supportFragmentManager.findFragmentByTag("epg_fragment")?.view != null && !activity.checkLoaderisVisible() }
    }

    /**
     * Each grid child is a LinearLayout of TextViews; cell 0 holds the channel name and the later
     * cells hold programme titles.
     */
    private fun rows(): List<List<String>> = (0 until fragment.programGuideGrid!!.childCount).map { i ->
        val row = fragment.programGuideGrid!!.getChildAt(i) as LinearLayout
        (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    private fun key(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    private fun settle() = waitFor { !activity.checkLoaderisVisible() }

    @Test
    fun theGuideOpensOnTheFirstCategoryAndSwitchesCategories() {
        open()
        assertEquals(listOf("All", "Favourites", "News", "Sports"), activity.liveListDetailAvailable!!.map { it.liveStreamCategoryName })
        assertEquals(listOf("World News", "City News"), rows().map { it[0] })
        // Choosing category 2, Sports, leaves only its single channel in the grid.
        activity.handleCategoryClick("2", "Sports")
        settle()
        assertEquals(listOf("Football One"), rows().map { it[0] })
    }

    @Test
    fun theGuideOpensOnAllWithoutCategories() {
        open(imported = false)
        assertEquals(listOf("All", "Favourites"), activity.liveListDetailAvailable!!.map { it.liveStreamCategoryName })
        // Without imported categories, the fragment is given category id "0".
        assertEquals("0", fragment.arguments!!.getString(TVGuideActivity.SELECTED_CATEGORY_ID))
    }

    @Test
    fun backLeavesAGuideWithoutItsFragment() {
        // An M3U playlist with no import; here a single back finishes the activity.
        TestSupport.setCurrent(TestSupport.addPlaylist("One", "alice", "secret", server.address), AppConst.TYPE_M3U, server.address)
        activity = Robolectric.buildActivity(TVGuideActivity::class.java).setup().get()
        waitFor { activity.liveListDetailAvailable != null }
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theFiltersChooseTheProgrammesAndJumpToLiveShowsTheOneOnAir() {
        open()
        val live = rows()
        // Moves the time-of-day filter two steps on, wrapping over its four values; the rows are
        // then expected to differ.
        activity.setCurrentlySelectedEPGTimeOfDayFilterIndex((activity.getCurrentlySelectedEPGTimeOfDayFilterIndex() + 2) % 4)
        settle()
        assertNotEquals(live, rows())
        // At day index 6, World News shows No programme. Jumping to live restores the original
        // rows and sets the day index back to 1.
        activity.setCurrentlySelectedEPGDaysFilterIndex(6)
        settle()
        assertEquals(listOf("World News", "No programme"), rows()[0])
        assertEquals(6, activity.getCurrentlySelectedEPGDaysFilterIndex())
        activity.autoScrollToCurrentProgram()
        settle()
        assertEquals(live, rows())
        assertEquals(1, activity.getCurrentlySelectedEPGDaysFilterIndex())
        val row = fragment.programGuideGrid!!.getChildAt(0) as LinearLayout
        // Exactly one programme cell in the first row is activated.
        assertEquals(1, (1 until row.childCount).count { row.getChildAt(it).isActivated })
    }

    /** Focuses a view; Robolectric's activity reports as current focus what the test sets. */
    private fun focus(view: View) {
        assertTrue(view.requestFocus())
        shadowOf(activity).setCurrentFocus(view)
    }

    @Test
    fun sidebarBackLayersAndUpAndDownPacing() {
        open()
        val dayFilter = activity.findViewById<View>(R.id.programguide_day_filter)!!
        val jumpToLive = activity.findViewById<View>(R.id.cl_jump_to_live)!!
        focus(dayFilter)
        // MENU on the day filter opens the sidebar and moves focus to jump-to-live. LEFT from
        // there closes it, while LEFT on the day filter is not consumed.
        assertTrue(key(KeyEvent.KEYCODE_MENU))
        assertTrue(fragment.checkSidebarIsOpen() && jumpToLive.isFocused)
        focus(jumpToLive)
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT))
        assertFalse(fragment.checkSidebarIsOpen())
        focus(dayFilter)
        assertFalse(key(KeyEvent.KEYCODE_DPAD_LEFT))

        // Two UP presses in a row: the first is not consumed, and the second one straight after
        // is.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP))

        // Back unwinds in layers: the first closes the sidebar, the second returns focus to the
        // day filter, and only the third finishes the activity.
        key(KeyEvent.KEYCODE_MENU)
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(fragment.checkSidebarIsOpen())
        assertFalse(activity.isFinishing)
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(dayFilter.isFocused)
        assertFalse(activity.isFinishing)
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aChannelPlaysThenGoesFullScreenWhereTheRemoteChangesChannel() {
        open()
        val video = activity.findViewById<VideoView>(R.id.video_preview)!!
        // The first click on row 0 plays stream 101 in the preview, at a path built from the
        // server, username and password. A second click on the same row goes full screen.
        fragment.programGuideGrid!!.getChildAt(0).performClick()
        assertTrue(activity.isChannelPlaying)
        assertEquals("${server.address}/live/alice/secret/101.ts", shadowOf(video).videoPath)
        fragment.programGuideGrid!!.getChildAt(0).performClick()
        assertTrue(activity.fullScreen())
        // In full screen, DOWN switches to the next channel, 102. Back then leaves full screen
        // without finishing the activity.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("${server.address}/live/alice/secret/102.ts", shadowOf(video).videoPath)
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        assertFalse(activity.fullScreen())
        assertFalse(activity.isFinishing)
    }
}
