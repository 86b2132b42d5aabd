/*
 * Runs the app from launch with StartExample.run, given stored playlists and a device id, and
 * checks which activities opened and in what order. Playlists are given as semicolon-separated
 * name,user,password,type entries. With one playlist the path is splash, import and then the
 * guide. With two, splash leads to the multi-user screen, where a long click and the first dialog
 * item delete a playlist.
 */
package com.pelvinor.kingthreesixfivetvboxapp

import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.repo
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.waitFor
import com.pelvinor.kingthreesixfivetvboxapp.activity.ImportActivity
import com.pelvinor.kingthreesixfivetvboxapp.activity.MultiUserActivity
import com.pelvinor.kingthreesixfivetvboxapp.activity.SplashActivity
import com.pelvinor.kingthreesixfivetvboxapp.activity.TVGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun aStoredPlaylistIsImportedThenShownInTheGuide() {
        val screens = StartExample.run("Home,alice,secret,api", "tv-box-1")
        assertEquals(listOf(SplashActivity::class.java, ImportActivity::class.java, TVGuideActivity::class.java), screens.map { it.javaClass })
        // Four guide categories: All, Favourites and the two imported ones.
        assertEquals(4, (screens.last() as TVGuideActivity).liveListDetailAvailable!!.size)
    }

    @Test
    fun severalPlaylistsOpenTheMultiUserScreenWhereOneIsDeleted() {
        val screens = StartExample.run("Home,alice,secret,api;Sport,bob,hunter2,onestream_api", "tv-box-1")
        assertEquals(listOf(SplashActivity::class.java, MultiUserActivity::class.java), screens.map { it.javaClass })
        val list = screens.last().findViewById<RecyclerView>(R.id.rv_playlists)!!
        assertEquals(2, list.adapter!!.itemCount)
        // The long click opens a dialog; its item 0 is clicked, after which the test expects one
        // playlist to remain.
        list.getChildAt(0).performLongClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        waitFor { list.adapter!!.itemCount == 1 }
        // The first row was Home, so only Sport remains stored.
        assertEquals(listOf("Sport"), repo.getAllUsers()!!.map { it.name })
    }
}
