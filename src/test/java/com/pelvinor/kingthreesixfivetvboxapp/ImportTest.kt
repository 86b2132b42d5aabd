/*
 * Imports whole playlists from a local server through ImportDataRepository and checks what lands
 * in the shared repository. Each test stores a playlist with addPlaylist, makes it current with
 * setCurrent, and then runs importCurrentPlaylist inside runBlocking. assertImported compares
 * category counts, movie and series totals, import status, the guide and the panel guide source.
 * The server is started when each test instance is built and is stopped after each test.
 */
package com.pelvinor.kingthreesixfivetvboxapp

import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.addPlaylist
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.context
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.repo
import com.pelvinor.kingthreesixfivetvboxapp.repository.CustomNetworkRepositoryClass
import com.pelvinor.kingthreesixfivetvboxapp.repository.ImportDataRepository
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    /**
     * Started when the test instance is built, so each test gets its own server; tearDown stops
     * it.
     */
    private val server = StandInServer().start()
    /**
     * A getter, not a stored value: each use builds a new importer over the current context and
     * repo.
     */
    private val importer get() = ImportDataRepository(CustomNetworkRepositoryClass.getAuthRepository(context), repo, context)

    @After
    fun tearDown() = server.stop()

    /**
     * setCurrent runs before the import so that the row just added is the one imported; the
     * import's Boolean result is returned unchanged.
     */
    private fun importPlaylist(username: String, password: String, type: String): Boolean {
        val id = addPlaylist(username, username, password, server.address, type)
        TestSupport.setCurrent(id, type, server.address)
        return runBlocking { importer.importCurrentPlaylist() }
    }

    private fun assertImported() {
        assertEquals(listOf("News" to 2, "Sports" to 1), repo.getAllLiveCategories()!!.map { it.liveStreamCategoryName to it.liveStreamCounter })
        assertEquals(listOf(2, 2), listOf(repo.getStreamsCount("movie"), repo.getStreamsCount("series")))
        // The id passed is the number of stored users, so this relies on the just-added playlist's
        // id being equal to that count.
        assertEquals(setOf(AppConst.DOWNLOADED_STATUS), repo.getImportStatus(repo.getAllUsers()!!.size).map { it.status }.toSet())
        val now = System.currentTimeMillis()
        // A one-millisecond window starting now must contain exactly one programme on worldnews,
        // the one airing at this moment.
        assertEquals(1, repo.getProgrammes("worldnews", now, now + 1).size)
        assertEquals(1, repo.getPanelEPGSource(repo.getAllUsers()!!.size))
    }

    @Test
    fun aPlayerAPIPlaylistIsImportedWithItsGuide() {
        assertTrue(importPlaylist("alice", "secret", AppConst.TYPE_API))
        assertImported()
        assertEquals(listOf("Harbour Lights", "The Long Road"), repo.getLastAddedMovies("t", 1)!!.map { it.name })
    }

    @Test
    fun aOneStreamPlaylistIsImportedWithItsGuide() {
        assertTrue(importPlaylist("bob", "hunter2", AppConst.TYPE_ONESTREAM_API))
        assertImported()
        assertEquals("${server.address}/onestream/play/101", repo.getLiveStreams("1")[0].streamUrl)
    }

    @Test
    fun aFailedFetchLeavesThePlaylistNotDownloaded() {
        // A wrong password makes the import return false and leaves every status row
        // NOT_DOWNLOADED; id 1 is used because only one playlist was added.
        assertFalse(importPlaylist("alice", "wrong", AppConst.TYPE_API))
        assertEquals(setOf(AppConst.NOT_DOWNLOADED_STATUS), repo.getImportStatus(1).map { it.status }.toSet())
    }

    @Test
    fun aSeriesEpisodesAreFetchedForEitherAPI() {
        importPlaylist("alice", "secret", AppConst.TYPE_API)
        // Episodes are keyed by season; season "1" of series 701 under the player API holds these
        // two titles in this order.
        assertEquals(listOf("Pilot", "Overtime"), runBlocking { importer.getSeriesEpisodes("701") }!!.episodes!!["1"]!!.map { it.title })
        // Importing a second playlist makes the OneStream one current, so the same
        // getSeriesEpisodes call now goes through that API.
        importPlaylist("bob", "hunter2", AppConst.TYPE_ONESTREAM_API)
        assertEquals(listOf("The Archive"), runBlocking { importer.getSeriesEpisodes("702") }!!.episodes!!["1"]!!.map { it.title })
        // An unknown series id yields null rather than an empty result.
        assertEquals(null, runBlocking { importer.getSeriesEpisodes("999") })
    }
}
