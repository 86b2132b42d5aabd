/*
 * Runs each storage, sorting, EPG and per-user cleanup request through repo on a background
 * thread, plus one playlist-picture check through Common. Every suspend method wraps exactly one
 * call in withContext(Dispatchers.IO). The calling coroutine suspends until that call finishes and
 * then resumes on its own dispatcher, and any exception thrown inside reaches the caller
 * unchanged. Where repo can return null, the wrapper substitutes an empty ArrayList, false or 0.
 * Many operations come in pairs: one takes the callback lists, and a OneStream twin takes Content
 * lists. The class keeps no mutable state of its own, so calls may be made in any order the repo
 * itself allows.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import android.content.Context
import com.pelvinor.kingthreesixfivetvboxapp.callback.GetSeriesStreamCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.GetSeriesStreamCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.callback.GetSeriesStreamCategoriesCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamCategoriesCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamCategoriesCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamsCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamsCallbackOneStreamAPI
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodCategoriesCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodStreamsCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodStreamsCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import com.pelvinor.kingthreesixfivetvboxapp.model.ImportStatusModel
import com.pelvinor.kingthreesixfivetvboxapp.model.LiveStreamCategoryIdDBModel
import com.pelvinor.kingthreesixfivetvboxapp.model.LiveStreamsDBModel
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import com.pelvinor.kingthreesixfivetvboxapp.model.PlaylistPictureFilePathExistsModel
import com.pelvinor.kingthreesixfivetvboxapp.model.RecentMoviesInfoModel
import com.pelvinor.kingthreesixfivetvboxapp.model.SeriesDBModel
import com.pelvinor.kingthreesixfivetvboxapp.model.SeriesDBModelOneStream
import com.pelvinor.kingthreesixfivetvboxapp.model.SortingModelClass
import com.pelvinor.kingthreesixfivetvboxapp.model.VodStreamDBModelOneStream
import com.pelvinor.kingthreesixfivetvboxapp.utils.Common
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * context is read only by checkPlaylistPictureExists, which passes it on to Common; every other
 * method delegates to repo.
 */
class UserRepository(
    private val repo: MyCustomRepositoryClass,
    private val authRepo: AuthRepositoryInterface,
    private val context: Context,
) {

    /**
     * The Int from repo is returned as is, with no fallback, so the caller must interpret whatever
     * value repo uses for present or absent.
     */
    suspend fun checkUserExists(userID: Int): Int {
        return withContext(Dispatchers.IO) {
            return@withContext repo.checkUserExists(userID)
        }
    }

    /**
     * A null from repo becomes a new empty list, so callers can iterate without a null check; with
     * no stored users they simply see size 0.
     */
    suspend fun getAllUsers(): ArrayList<MultiUserDBModel> {
        return withContext(Dispatchers.IO) {
            return@withContext repo.getAllUsers() ?: ArrayList()
        }
    }

    /**
     * File.delete reports failure by returning false rather than by throwing, for example when the
     * file is already gone, and it removes a directory only if that directory is empty.
     */
    suspend fun deletePlaylistPicturePath(filePath: File) : Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext filePath.delete()
        }
    }

    /**
     * This method is not suspend and does not switch dispatchers, so whatever work Common does
     * runs on the caller's thread.
     */
    fun checkPlaylistPictureExists(username: String, userID: Int): PlaylistPictureFilePathExistsModel {
        return Common.checkPlaylistPictureFileExists(context, username, userID)
    }

    /**
     * For Unit wrappers like this one, withContext yields the block's last value, which is Unit,
     * so the return only makes the caller wait until the repo call completes.
     */
    suspend fun clearRecentMoviesInfoTable(updatedFrom: String) {
        return withContext(Dispatchers.IO) {
            repo.clearRecentMoviesInfoTable(updatedFrom)
        }
    }

    /**
     * The OneStream variant forwards only the model, while addToRecentMoviesSeriesInfoTable below
     * also passes updatedFrom and userID to repo.
     */
    suspend fun addToRecentMoviesSeriesInfoTableOneStream(recentMoviesInfoModel: RecentMoviesInfoModel) {
        return withContext(Dispatchers.IO) {
            repo.addToRecentMoviesSeriesInfoTableOneStream(recentMoviesInfoModel)
        }
    }

    /**
     * All three arguments are forwarded in the same order; the repo call decides which user row is
     * written, based on userID.
     */
    suspend fun addToRecentMoviesSeriesInfoTable(recentMoviesInfoModel: RecentMoviesInfoModel, updatedFrom: String, userID: Int ) {
        return withContext(Dispatchers.IO) {
            repo.addToRecentMoviesSeriesInfoTable(recentMoviesInfoModel, updatedFrom, userID)
        }
    }

    /**
     * A null result from repo is mapped to false, so the caller sees the same value as for an
     * explicit false.
     */
    suspend fun addAllAvailableChannel(liveStreamsCallbacks: List<LiveStreamsCallback>, updatedFrom: String): Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext repo.addAllAvailableChannel(liveStreamsCallbacks, updatedFrom) ?: false
        }
    }

    /**
     * The nullable list is handed to repo unchanged, so repo decides what a null list means; a
     * null result becomes false.
     */
    suspend fun addAllAvailableChannelOneStreamAPI(
        liveStreamsList: java.util.ArrayList<LiveStreamsCallbackOneStreamAPI.Content>?,
        updatedFrom: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext repo.addAllAvailableChannelOneStreamAPI(liveStreamsList) ?: false
        }
    }

    /**
     * Items come back typed as LiveStreamsDBModel even though they are movies; a null from repo
     * yields an empty list.
     */
    suspend fun getLastAddedMovies(calledFrom: String, userID: Int): ArrayList<LiveStreamsDBModel> {
        return withContext(Dispatchers.IO) {
            return@withContext repo.getLastAddedMovies(calledFrom, userID) ?: ArrayList()
        }
    }

    /**
     * Same null-to-empty rule as getLastAddedMovies, but the items use the OneStream VOD model.
     */
    suspend fun getLastAddedMoviesOneStreamAPI(calledFrom: String, userID: Int): ArrayList<VodStreamDBModelOneStream> {
        return withContext(Dispatchers.IO) {
            return@withContext repo.getLastAddedMoviesOneStreamAPI(calledFrom, userID) ?: ArrayList()
        }
    }

    /**
     * calledFrom and userID are forwarded as is; a null result yields an empty SeriesDBModel list.
     */
    suspend fun getLastAddedSeries(calledFrom: String, userID: Int): ArrayList<SeriesDBModel> {
        return withContext(Dispatchers.IO) {
            return@withContext repo.getLastAddedSeries(calledFrom, userID) ?: ArrayList()
        }
    }

    /**
     * Delegates to repo.getLastAddedSeriesOneStream, whose name differs from this wrapper's; null
     * again becomes an empty list.
     */
    suspend fun getLastAddedSeriesOneStreamAPI(calledFrom: String, userID: Int): ArrayList<SeriesDBModelOneStream> {
        return withContext(Dispatchers.IO) {
            return@withContext repo.getLastAddedSeriesOneStream(calledFrom, userID) ?: ArrayList()
        }
    }

    /**
     * Both arguments are forwarded; a null result from repo becomes false.
     */
    suspend fun addAllAvailableMovies(vodStreamsCallbacks: List<VodStreamsCallback>, updatedFrom: String): Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext repo.addAllAvailableMovies(vodStreamsCallbacks, updatedFrom) ?: false
        }
    }

    /**
     * Only the nullable Content list reaches repo; a null result from repo becomes false.
     */
    suspend fun addAllAvailableMoviesOneStreamAPI(
        vodStreamsList: ArrayList<VodStreamsCallbackOneStream.Content>?,
        updatedFrom: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext repo.addAllAvailableMoviesOneStreamAPI(vodStreamsList) ?: false
        }
    }

    /**
     * The List is cast to ArrayList before the call, so the caller must pass a real ArrayList; any
     * other List implementation throws ClassCastException inside the IO block, and that exception
     * reaches the caller.
     */
    suspend fun addAllSeriesStreams(seriesStreamsCallbacks: List<GetSeriesStreamCallback>, updatedFrom: String): Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext repo.addAllSeriesStreams(seriesStreamsCallbacks as ArrayList<GetSeriesStreamCallback>?, updatedFrom) ?: false
        }
    }

    /**
     * The nullable list goes straight to repo; a null result becomes false.
     */
    suspend fun addAllSeriesStreamsOneStreamAPI(
        seriesStreamsList: ArrayList<GetSeriesStreamCallbackOneStream.Content>?,
        updatedFrom: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext repo.addAllSeriesStreamsOneStreamAPI(seriesStreamsList) ?: false
        }
    }

    /**
     * Returns Unit, so the caller gets no success flag here, unlike addLiveCategoriesOneStream.
     */
    suspend fun addLiveCategories(liveStreamCategoriesCallback: List<LiveStreamCategoriesCallback>, updatedFrom: String) {
        return withContext(Dispatchers.IO) {
            repo.addLiveCategories(liveStreamCategoriesCallback, updatedFrom)
        }
    }

    /**
     * repo's Boolean is returned without any null fallback.
     */
    suspend fun addLiveCategoriesOneStream(
        categoryList: ArrayList<LiveStreamCategoriesCallbackOneStream.Content>?,
        updatedFrom: String
    ) : Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext repo.addLiveCategoriesOneStream(categoryList)
        }
    }

    /**
     * The Boolean comes directly from repo with no fallback, unlike addMovieCategoriesOneStream.
     */
    suspend fun addMovieCategories(vodCategoriesCallback: List<VodCategoriesCallback>, updatedFrom: String): Boolean{
        return withContext(Dispatchers.IO) {
            return@withContext repo.addMovieCategories(vodCategoriesCallback, updatedFrom)
        }
    }

    /**
     * Movie categories use the same LiveStreamCategoriesCallbackOneStream.Content element type as
     * the live and series OneStream category imports; a null result becomes false.
     */
    suspend fun addMovieCategoriesOneStream(
        categoryList: ArrayList<LiveStreamCategoriesCallbackOneStream.Content>?,
    ): Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext repo.addMovieCategoriesOneStream(categoryList) ?: false
        }
    }

    /**
     * The !! forces a non-null list, so passing null throws NullPointerException on the IO thread
     * before repo is reached, even though the parameter type allows null.
     */
    suspend fun addSeriesCategories(
        seriesStreamCategoriesCallback: ArrayList<GetSeriesStreamCategoriesCallback>?,
        updatedFrom: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext repo.addSeriesCategories(seriesStreamCategoriesCallback!!, updatedFrom) ?: false
        }
    }

    /**
     * Null handling of the list is left to repo; a null result becomes false.
     */
    suspend fun addSeriesCategoriesOneStream(
        categoryList: ArrayList<LiveStreamCategoriesCallbackOneStream.Content>?
    ): Boolean {
        return withContext(Dispatchers.IO) {
            return@withContext repo.addSeriesCategoriesOneStream(categoryList) ?: false
        }
    }

    /**
     * The whole list is handed to repo in one call; how entries are stored is decided there.
     */
    suspend fun addSortingCategories(sortingModelArray: java.util.ArrayList<SortingModelClass>) {
        return withContext(Dispatchers.IO) {
            repo.addSortingCategories(sortingModelArray)
        }
    }

    /**
     * Scoped by userID alone, with no login-type argument, unlike the delete methods that also
     * take currentUserLoginType.
     */
    suspend fun deleteFromParentalPasswordSkipStatus(userID: Int) {
        return withContext(Dispatchers.IO) {
            repo.deleteFromParentalPasswordSkipStatus(userID)
        }
    }

    /**
     * There are separate delete calls for the standard and OneStream recent tables, so clearing a
     * user may need both.
     */
    suspend fun deleteFromRecentMoviesSeriesInfoTable(userID: Int) {
        return withContext(Dispatchers.IO) {
            repo.deleteFromRecentMoviesSeriesInfoTable(userID)
        }
    }

    suspend fun deleteFromRecentMoviesSeriesInfoTableOneStream(userID: Int) {
        return withContext(Dispatchers.IO) {
            repo.deleteFromRecentMoviesSeriesInfoTableOneStream(userID)
        }
    }

    /**
     * Takes no user argument; the repo call decides which rows count as all.
     */
    suspend fun deleteALLLiveRecentlyWatched() {
        return withContext(Dispatchers.IO) {
            repo.deleteALLLiveRecentlyWatched()
        }
    }

    suspend fun deleteALLRecentwatchMoviesSeries() {
        return withContext(Dispatchers.IO) {
            repo.deleteALLRecentwatchMoviesSeries()
        }
    }

    /**
     * type selects the import record and status is the new value; both are passed to repo without
     * checks.
     */
    suspend fun updateImportStatus(type: String, status: String) {
        return withContext(Dispatchers.IO) {
            repo.updateImportStatus(type, status)
        }
    }

    /**
     * If repo returns null the caller sees 0, the same value as an empty count.
     */
    suspend fun getImportTableCount(type: String): Int {
        return withContext(Dispatchers.IO) {
            return@withContext repo.getImportTableCount(type) ?: 0
        }
    }

    /**
     * Same null-to-0 rule as getImportTableCount.
     */
    suspend fun sortingTableCount(): Int {
        return withContext(Dispatchers.IO) {
            return@withContext repo.sortingTableCount() ?: 0
        }
    }

    /**
     * Forwards to repo.importDataStatusArrayList, whose name differs from this wrapper's.
     */
    suspend fun addImportDataStatusList(importStatusList: ArrayList<ImportStatusModel>, type: String) {
        return withContext(Dispatchers.IO) {
            repo.importDataStatusArrayList(importStatusList, type)
        }
    }

    /**
     * Both userID and currentUserLoginType are passed, so repo can scope the delete to one user
     * and login type.
     */
    suspend fun deleteImportStatusForUser(userID: Int, currentUserLoginType: String) {
        return withContext(Dispatchers.IO) {
            repo.deleteImportStatusForUser(userID, currentUserLoginType)
        }
    }

    /**
     * Only userID is passed here; no login type narrows the delete.
     */
    suspend fun deleteDataForUser(userID: Int) {
        return withContext(Dispatchers.IO) {
            repo.deleteDataForUser(userID)
        }
    }

    /**
     * A null lastLoggedInUser is passed through, and repo's Int is returned without a fallback.
     */
    suspend fun getLoggedInUserAutoID(lastLoggedInUser: MultiUserDBModel?): Int {
        return withContext(Dispatchers.IO) {
            repo.getLoggedInUserAutoID(lastLoggedInUser)
        }
    }

    /**
     * playlistName may be null and is forwarded as is, together with the three strings that
     * describe the source.
     */
    suspend fun addEPGSource(
        playlistName: String?,
        epgSourceTypePanel: String,
        source_url: String,
        defaultSource: String
    ) {
        return withContext(Dispatchers.IO) {
            repo.addEPGSource(playlistName, epgSourceTypePanel, source_url, defaultSource)
        }
    }

    /**
     * repo's Int is returned directly, with no fallback value.
     */
    suspend fun getPanelEPGSource(userID: Int): Int {
        return withContext(Dispatchers.IO) {
            return@withContext repo.getPanelEPGSource(userID)
        }
    }

    suspend fun deleteAllEPGSources(userID: Int, currentUserLoginType: String) {
        return withContext(Dispatchers.IO) {
            repo.deleteAllEPGSources(userID, currentUserLoginType)
        }
    }

    /**
     * Delegates one userID to repo.deleteUserAPI; no result is returned.
     */
    suspend fun deleteUserAPI(userID: Int) {
        return withContext(Dispatchers.IO) {
            repo.deleteUserAPI(userID)
        }
    }

    suspend fun deletePasswordDataForUser(userID: Int, currentUserLoginType: String) {
        return withContext(Dispatchers.IO) {
            repo.deletePasswordDataForUser(userID, currentUserLoginType)
        }
    }

    /**
     * Only this parental getter maps null to an empty list; the series and movie getters below
     * return repo's value directly.
     */
    suspend fun getAllliveCategoriesForParental(): ArrayList<LiveStreamCategoryIdDBModel> {
        return withContext(Dispatchers.IO) {
            repo.getAllliveCategoriesForParental() ?: ArrayList()
        }
    }

    suspend fun getAllSeriesCategoriesForParental(): ArrayList<LiveStreamCategoryIdDBModel> {
        return withContext(Dispatchers.IO) {
            repo.getAllSeriesCategoriesForParental()
        }
    }

    /**
     * The name says parent id zero; the filtering happens in repo, and this wrapper only moves the
     * call to the IO dispatcher.
     */
    suspend fun getAllMovieCategoriesHavingParentIdZeroForParental(): ArrayList<LiveStreamCategoryIdDBModel> {
        return withContext(Dispatchers.IO) {
            repo.getAllMovieCategoriesHavingParentIdZeroForParental()
        }
    }

    /**
     * All category IDs travel as one String, so its format must match what repo expects.
     */
    suspend fun deleteUnavailableCategoriesFromSortingTable(categoryIDsToDeleteFromDB: String) {
        return withContext(Dispatchers.IO) {
            repo.deleteUnavailableCategoriesFromSortingTable(categoryIDsToDeleteFromDB)
        }
    }

    /**
     * The live, movie and series main-table getters return repo's list directly, without the null
     * fallback used by getAllUsers.
     */
    suspend fun getAllLiveCategoriesFromMainTable(): ArrayList<LiveStreamCategoryIdDBModel> {
        return withContext(Dispatchers.IO) {
            return@withContext repo.getAllLiveCategoriesFromMainTable()
        }
    }

    suspend fun getAllMovieCategoriesFromMainTable(): ArrayList<LiveStreamCategoryIdDBModel> {
        return withContext(Dispatchers.IO) {
            return@withContext repo.getAllMovieCategoriesFromMainTable()
        }
    }

    suspend fun getAllSeriesCategoriesFromMainTable(): ArrayList<LiveStreamCategoryIdDBModel> {
        return withContext(Dispatchers.IO) {
            return@withContext repo.getAllSeriesCategoriesFromMainTable()
        }
    }

    /**
     * Overload with a streamTypeFilter; the single-argument makeEmptySortingTable further down
     * passes no filter.
     */
    suspend fun makeEmptySortingTable(shouldClearFullTable: Boolean, streamTypeFilter: String) {
        return withContext(Dispatchers.IO) {
            repo.makeEmptySortingTable(
                shouldClearFullTable, streamTypeFilter
            )
        }
    }

    suspend fun makeEmptyEPGWithUserID(userID: Int, currentUserLoginType: String) {
        return withContext(Dispatchers.IO) {
            repo.makeEmptyEPGWithUserID(userID, currentUserLoginType)
        }
    }

    /**
     * userID, currentUserLoginType and updatedFrom are all passed, so repo can tell which import
     * cleared the category.
     */
    suspend fun makeEmptyLiveCategory(userID: Int, currentUserLoginType: String, updatedFrom: String) {
        return withContext(Dispatchers.IO) {
            repo.makeEmptyLiveCategory(userID, currentUserLoginType, updatedFrom)
        }
    }

    /**
     * shouldClearAllData is forwarded unchanged, letting repo choose between a full clear and a
     * scoped one.
     */
    suspend fun makeEmptyLiveStreams(
        userID: Int,
        currentUserLoginType: String,
        updatedFrom: String,
        shouldClearAllData: Boolean
    ) {
        return withContext(Dispatchers.IO) {
            repo.makeEmptyLiveStreams(
                userID,
                currentUserLoginType,
                updatedFrom,
                shouldClearAllData
            )
        }
    }


    /**
     * Same argument pattern as makeEmptyLiveCategory, but for movie categories.
     */
    suspend fun makeEmptyMovieCategory(userID: Int, currentUserLoginType: String, updatedFrom: String) {
        return withContext(Dispatchers.IO) {
            repo.makeEmptyMovieCategory(userID, currentUserLoginType, updatedFrom)
        }
    }

    suspend fun makeEmptySeriesCategories(
        userID: Int,
        currentUserLoginType: String,
        updatedFrom: String
    ) {
        return withContext(Dispatchers.IO) {
            repo.makeEmptySeriesCategories(userID, currentUserLoginType, updatedFrom)
        }
    }

    /**
     * Same four-argument pattern as makeEmptyLiveStreams, applied to series streams.
     */
    suspend fun makeEmptySeriesStreams(
        userID: Int,
        currentUserLoginType: String,
        updatedFrom: String,
        shouldClearAllData: Boolean
    ) {
        return withContext(Dispatchers.IO) {
            repo.makeEmptySeriesStreams(userID, currentUserLoginType, updatedFrom, shouldClearAllData)
        }
    }

    /**
     * Calls the one-argument repo method, so no stream-type filter applies; compare with the
     * overload above.
     */
    suspend fun makeEmptySortingTable(shouldClearFullTable: Boolean) {
        return withContext(Dispatchers.IO) {
            repo.makeEmptySortingTable(shouldClearFullTable)
        }
    }

    /**
     * Same four-argument pattern as makeEmptyLiveStreams, applied to VOD streams;
     * shouldClearAllData is forwarded unchanged.
     */
    suspend fun makeEmptyVODStreams(
        userID: Int,
        currentUserLoginType: String,
        updatedFrom: String,
        shouldClearAllData: Boolean
    ) {
        return withContext(Dispatchers.IO) {
            repo.makeEmptyVODStreams(userID, currentUserLoginType, updatedFrom, shouldClearAllData)
        }
    }
}
