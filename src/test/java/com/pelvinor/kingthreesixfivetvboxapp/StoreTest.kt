/*
 * Writes JSON through UserRepository and reads it back from the shared repository, covering
 * categories, streams, sorting rows, guide sources, import status and playlist deletion. setUp
 * stores two playlists, First on the player API and Second on OneStream, and makes First current.
 * Writes and most reads go to whichever playlist setCurrent last chose, so tests switch to Second
 * before touching it. fillFirst loads live categories, channels, movie categories and movies for
 * First.
 */
package com.pelvinor.kingthreesixfivetvboxapp

import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.addPlaylist
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.json
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.repo
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.setCurrent
import com.pelvinor.kingthreesixfivetvboxapp.model.ImportStatusModel
import com.pelvinor.kingthreesixfivetvboxapp.model.SortingModelClass
import com.pelvinor.kingthreesixfivetvboxapp.repository.CustomNetworkRepositoryClass
import com.pelvinor.kingthreesixfivetvboxapp.repository.LoginValidationRepository
import com.pelvinor.kingthreesixfivetvboxapp.repository.UserRepository
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import com.pelvinor.kingthreesixfivetvboxapp.viewmodel.MultiUserViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private lateinit var users: UserRepository
    /**
     * Ids returned by addPlaylist in setUp, used to read each playlist's rows.
     */
    private var first = 0
    private var second = 0

    @Before
    fun setUp() {
        users = UserRepository(repo, CustomNetworkRepositoryClass.getAuthRepository(TestSupport.context), TestSupport.context)
        first = addPlaylist("First", "alice", "secret", "http://a")
        second = addPlaylist("Second", "bob", "hunter2", "http://b", AppConst.TYPE_ONESTREAM_API)
        setCurrent(first, AppConst.TYPE_API, "http://a")
    }

    private fun fillFirst() = runBlocking {
        users.addLiveCategories(json("""[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Sport"}]"""), "t")
        users.addAllAvailableChannel(json("""[{"stream_id":"7","category_id":"1","added":"5"},{"stream_id":"8","category_id":"1","added":"9"}]"""), "t")
        // Category 11 has parent 10, so only category 10 counts as top level below.
        users.addMovieCategories(json("""[{"category_id":"10","parent_id":"0"},{"category_id":"11","parent_id":"10"}]"""), "t")
        users.addAllAvailableMovies(json("""[{"stream_id":"1","name":"Old","added":"100"},{"stream_id":"2","name":"New","added":"300"},{"stream_id":"3","name":"Mid","added":"200"}]"""), "t")
    }

    @Test
    fun categoriesAndStreamsOfBothAPIsAreStoredAndReadBack() = runBlocking {
        fillFirst()
        val live = users.getAllLiveCategoriesFromMainTable()
        // Counts come from the channels: both point at category 1, so News has 2 and Sport has 0.
        assertEquals(listOf("News" to 2, "Sport" to 0), live.map { it.liveStreamCategoryName to it.liveStreamCounter })
        assertEquals(listOf("10"), users.getAllMovieCategoriesHavingParentIdZeroForParental().map { it.liveStreamCategoryID })
        assertEquals(2, repo.getStreamsCount("live"))

        setCurrent(second, AppConst.TYPE_ONESTREAM_API, "http://b")
        // Nothing was stored for Second, so its list is empty even though First has categories.
        assertEquals(0, users.getAllliveCategoriesForParental().size)
        users.addSeriesCategoriesOneStream(json("""[{"id":"20","name":"Crime"}]"""))
        users.addAllSeriesStreamsOneStreamAPI(json("""[{"id":"70","name":"A","category_id":"20","added":"1"},{"id":"71","name":"B","category_id":"20","added":"2"}]"""), "t")
        assertEquals(listOf("Crime" to 2), users.getAllSeriesCategoriesForParental().map { it.liveStreamCategoryName to it.liveStreamCounter })
        // Newest first by added: B (2) comes before A (1).
        assertEquals(listOf("B", "A"), users.getLastAddedSeriesOneStreamAPI("t", second).map { it.name })
    }

    @Test
    fun recentlyAddedMoviesComeNewestFirst() = runBlocking {
        fillFirst()
        // Sorted by added, descending: 300, 200, 100. Second sees none of First's movies.
        assertEquals(listOf("New", "Mid", "Old"), users.getLastAddedMovies("t", first).map { it.name })
        assertEquals(0, users.getLastAddedMovies("t", second).size)
    }

    @Test
    fun theSortingTableKeepsTheCategoriesStillAvailable() = runBlocking {
        users.addSortingCategories(arrayListOf(SortingModelClass("1", "live", 0), SortingModelClass("2", "live", 1),
            SortingModelClass("3", "live", 2), SortingModelClass("10", "movie", 0)))
        // The listed ids are the rows removed: 1 and 3 go, leaving 2 (live) and 10 (movie).
        users.deleteUnavailableCategoriesFromSortingTable("1, 3")
        assertEquals(2, users.sortingTableCount())
        users.makeEmptySortingTable(false, "live")
        assertEquals(1, users.sortingTableCount())
        // Emptying live leaves only the movie row; calling again with false and no type removes
        // nothing more here.
        users.makeEmptySortingTable(false)
        assertEquals(1, users.sortingTableCount())
        // With true the table is emptied whatever the type.
        users.makeEmptySortingTable(true)
        assertEquals(0, users.sortingTableCount())
    }

    @Test
    fun guideSourcesImportStatusAndCountsFollowTheCurrentPlaylist() = runBlocking {
        users.addEPGSource("First", "panel", "http://a/xmltv.php", "1")
        users.addEPGSource("First", "custom", "http://c/guide.xml", "0")
        // Only the source added as panel with flag "1" counts for First; Second gets 0.
        assertEquals(1, users.getPanelEPGSource(first))
        assertEquals(0, users.getPanelEPGSource(second))
        users.addImportDataStatusList(arrayListOf(ImportStatusModel("live", AppConst.NOT_DOWNLOADED_STATUS),
            ImportStatusModel("movies", AppConst.NOT_DOWNLOADED_STATUS)), AppConst.TYPE_API)
        // Only the live row of the current playlist changes; movies stays NOT_DOWNLOADED.
        users.updateImportStatus("live", AppConst.DOWNLOADED_STATUS)
        assertEquals(2, users.getImportTableCount(AppConst.TYPE_API))
        assertEquals(listOf("live" to AppConst.DOWNLOADED_STATUS, "movies" to AppConst.NOT_DOWNLOADED_STATUS),
            repo.getImportStatus(first).map { it.type to it.status })
    }

    @Test
    fun deletingAPlaylistRemovesItsRowsAndLeavesTheOthers() {
        fillFirst()
        setCurrent(second, AppConst.TYPE_ONESTREAM_API, "http://b")
        runBlocking { users.addLiveCategoriesOneStream(json("""[{"id":"5","name":"Kids"}]"""), "t") }
        val authRepo = CustomNetworkRepositoryClass.getAuthRepository(TestSupport.context)
        val viewModel = MultiUserViewModel(TestSupport.loginPrefs(), TestSupport.loginPrefs(), users,
            LoginValidationRepository(authRepo, repo, TestSupport.context))
        val events = TestSupport.collect(viewModel.multiUserAction)
        // Deleting First through the view model emits OnVerifyCountAfterPlaylistDeletion carrying
        // 0.
        viewModel.deletePlaylistInvoked(AppConst.TYPE_API, first, repo.getUserDetails(first))
        TestSupport.waitFor { events.isNotEmpty() }
        assertEquals(MultiUserViewModel.UiEvent.OnVerifyCountAfterPlaylistDeletion(0), events[0])
        assertEquals(listOf("Second"), repo.getAllUsers()!!.map { it.name })
        // Counts one user's rows in a table directly in SQLite, bypassing the repository's
        // queries.
        val rows = { table: String, user: Int -> android.database.DatabaseUtils.queryNumEntries(repo.readableDatabase, table, "user_id = ?", arrayOf("$user")) }
        // First's categories and streams are gone, while Second's single Kids category is kept.
        assertEquals(listOf(0L, 0L), listOf(rows("categories", first), rows("streams", first)))
        assertEquals(1L, rows("categories", second))
    }
}
