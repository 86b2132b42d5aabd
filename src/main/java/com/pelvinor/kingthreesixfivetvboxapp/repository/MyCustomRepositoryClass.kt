/*
 * Keeps every playlist and its downloaded content in one SQLite database, with helper methods that
 * turn each read and write into SQL on that database. Content arrives as network callback objects.
 * categoryRows and streamRows flatten them into ContentValues, and insertAll writes those in one
 * transaction. Reads come back through query as model objects, built by column position from each
 * cursor row. Rows in the shared tables are told apart by user_id, api and kind, so the user id
 * and app type saved in the login preferences decide which rows most reads and writes touch.
 * Deleting is done table by table, so clearing a playlist takes each delete method that covers its
 * rows.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelvinor.kingthreesixfivetvboxapp.callback.CategoryCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.GetSeriesStreamCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.GetSeriesStreamCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.callback.GetSeriesStreamCategoriesCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamCategoriesCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamCategoriesCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamsCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamsCallbackOneStreamAPI
import com.pelvinor.kingthreesixfivetvboxapp.callback.OneStreamContent
import com.pelvinor.kingthreesixfivetvboxapp.callback.StreamCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodCategoriesCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodStreamsCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodStreamsCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.model.EPGProgrammeModel
import com.pelvinor.kingthreesixfivetvboxapp.model.ImportStatusModel
import com.pelvinor.kingthreesixfivetvboxapp.model.LiveStreamCategoryIdDBModel
import com.pelvinor.kingthreesixfivetvboxapp.model.LiveStreamsDBModel
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import com.pelvinor.kingthreesixfivetvboxapp.model.RecentMoviesInfoModel
import com.pelvinor.kingthreesixfivetvboxapp.model.SeriesDBModel
import com.pelvinor.kingthreesixfivetvboxapp.model.SeriesDBModelOneStream
import com.pelvinor.kingthreesixfivetvboxapp.model.SortingModelClass
import com.pelvinor.kingthreesixfivetvboxapp.model.VodStreamDBModelOneStream
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst

/**
 * The app's local store on SQLite. Content rows carry the playlist's user id and the API they came
 * from; methods that take no user id work on the current playlist of the login preferences.
 */
class MyCustomRepositoryClass(private val context: Context) :
    SQLiteOpenHelper(context, "iptv.db", null, 1) {

    /**
     * Creates eleven tables, and only users has a key (its AUTOINCREMENT id); every other table
     * ties its rows to a playlist through a plain user_id column.
     */
    override fun onCreate(db: SQLiteDatabase) {
        listOf(
            "CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, username TEXT, password TEXT, magportal TEXT, activation_code TEXT, logged_in_using TEXT, playlist_icon TEXT)",
            "CREATE TABLE categories (user_id INTEGER, api TEXT, kind TEXT, category_id TEXT, category_name TEXT, parent_id TEXT)",
            "CREATE TABLE streams (user_id INTEGER, api TEXT, kind TEXT, stream_id TEXT, name TEXT, icon TEXT, category_id TEXT, epg_channel_id TEXT, stream_url TEXT, added INTEGER)",
            "CREATE TABLE import_status (user_id INTEGER, api TEXT, type TEXT, status TEXT, date INTEGER)",
            "CREATE TABLE sorting (user_id INTEGER, stream_type TEXT, category_id TEXT, position INTEGER)",
            "CREATE TABLE parental_skip_status (user_id INTEGER, status TEXT)",
            "CREATE TABLE password_data (user_id INTEGER, api TEXT, category_id TEXT, password TEXT)",
            "CREATE TABLE recent_watched (user_id INTEGER, kind TEXT, stream_id TEXT, name TEXT, watched_at INTEGER)",
            "CREATE TABLE recent_info (user_id INTEGER, one_stream INTEGER, updated_from TEXT, stream_id TEXT, name TEXT, stream_type TEXT)",
            "CREATE TABLE epg_sources (user_id INTEGER, name TEXT, source_type TEXT, url TEXT, is_default TEXT)",
            "CREATE TABLE programmes (user_id INTEGER, channel_id TEXT, start INTEGER, stop INTEGER, title TEXT)"
        ).forEach(db::execSQL)
    }

    /**
     * On any version change nothing is migrated: every table is dropped and rebuilt empty, so
     * saved playlists and downloaded content are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Lists all tables as one comma-joined string, leaving out sqlite_sequence, which SQLite
        // keeps for AUTOINCREMENT and does not allow to be dropped.
        val tables = DatabaseUtils.stringForQuery(db, "SELECT group_concat(name) FROM sqlite_master WHERE type = 'table' AND name != 'sqlite_sequence'", null)
        tables.split(',').forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
        // Rebuilding through onCreate keeps the schema in a single place.
        onCreate(db)
    }

    /**
     * The playlist id saved at login, or -1 when none is saved; -1 matches no users.id, since
     * AUTOINCREMENT ids start at 1.
     */
    private fun currentUserID(): Int =
        context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE).getInt(AppConst.LOGIN_PREF_USER_ID, -1)

    /**
     * The current app type, or an empty string when unset; the empty string matches no category or
     * stream row, whose api is always TYPE_API or TYPE_ONESTREAM_API.
     */
    private fun currentAppType(): String =
        context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE)
            .getString(AppConst.LOGIN_PREF_CURRENT_APP_TYPE, "") ?: ""

    /**
     * Each argument is bound as text through toString, so an Int user id 7 is bound as "7"; SQLite
     * applies numeric affinity to an INTEGER column in the comparison, so the row still matches.
     */
    private fun delete(table: String, where: String, vararg args: Any) {
        writableDatabase.delete(table, where, args.map { it.toString() }.toTypedArray())
    }

    /**
     * Counts matching rows; the Long from queryNumEntries is narrowed to Int.
     */
    private fun count(table: String, where: String, vararg args: Any): Int =
        DatabaseUtils.queryNumEntries(readableDatabase, table, where, args.map { it.toString() }.toTypedArray()).toInt()

    /**
     * Runs a raw query and maps each row through row; use closes the cursor even when row throws,
     * and an empty result gives an empty list, never null.
     */
    private fun <T> query(sql: String, args: List<Any>, row: (Cursor) -> T): ArrayList<T> {
        val list = ArrayList<T>()
        readableDatabase.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { while (it.moveToNext()) list.add(row(it)) }
        return list
    }

    /**
     * Writes all the rows in one transaction, so either every row lands or none does.
     */
    private fun insertAll(table: String, rows: List<ContentValues>): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The return inside forEach leaves insertAll itself, so setTransactionSuccessful is
            // skipped. endTransaction in the finally block then rolls back every row already
            // inserted, and the method returns false. An empty list commits nothing and returns
            // true.
            rows.forEach { if (db.insert(table, null, it) == -1L) return false }
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Any Number is stored as a Long (an Int 3 becomes 3L), a null value is stored as null, and
     * every other value is stored as its toString text.
     */
    private fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
        pairs.forEach { (key, value) -> if (value is Number) put(key, value.toLong()) else put(key, value?.toString()) }
    }

    // Playlists

    private val userColumns = "id, name, username, password, magportal, activation_code, logged_in_using, playlist_icon"

    /**
     * Columns are read by index, so the order here must follow userColumns; index 0, the id, is
     * not read into the model.
     */
    private fun user(c: Cursor) = MultiUserDBModel().apply {
        name = c.getString(1); username = c.getString(2); password = c.getString(3); magportal = c.getString(4)
        activationCode = c.getString(5); loggedInUsing = c.getString(6); playlistIcon = c.getString(7)
    }

    /**
     * Playlists come in the order they were added, since ids ascend.
     */
    fun getAllUsers(): ArrayList<MultiUserDBModel>? = query("SELECT $userColumns FROM users ORDER BY id", emptyList(), ::user)

    fun getUserDetails(userID: Int): MultiUserDBModel? =
        query("SELECT $userColumns FROM users WHERE id = ?", listOf(userID), ::user).firstOrNull()

    /**
     * users.id is the primary key, so the count is 0 or 1.
     */
    fun checkUserExists(userID: Int): Int = count("users", "id = ?", userID)

    /** The id of the stored playlist with this name, credentials and API; -1 when there is none. */
    fun getLoggedInUserAutoID(playlist: MultiUserDBModel?): Int {
        // A null playlist never matches.
        if (playlist == null) return -1
        // IFNULL on both sides makes a stored NULL equal to a null field: a playlist with a null
        // password matches a row whose password is NULL or ''. magportal, activation_code and the
        // icon are not compared, and when several rows match the lowest id wins.
        return query(
            "SELECT id FROM users WHERE IFNULL(name, '') = ? AND IFNULL(username, '') = ? AND IFNULL(password, '') = ? AND IFNULL(logged_in_using, '') = ? ORDER BY id",
            listOf(playlist.name ?: "", playlist.username ?: "", playlist.password ?: "", playlist.loggedInUsing ?: "")
        ) { it.getInt(0) }.firstOrNull() ?: -1
    }

    /**
     * Registered means a row with the same name, credentials and API is already stored.
     */
    fun checkRegistration(playlist: MultiUserDBModel): Boolean = getLoggedInUserAutoID(playlist) != -1

    /**
     * Removes only the users row; the playlist's content, status, sorting and guide rows stay
     * until their own delete methods run.
     */
    fun deleteUserAPI(userID: Int) = delete("users", "id = ?", userID)

    // Categories

    private fun categoryRows(list: List<Any>?, api: String, kind: String): List<ContentValues> = list.orEmpty().map {
        // A CategoryCallback keeps its own parent id. Any other item is cast to OneStreamContent,
        // which throws ClassCastException for other types, and gets parent "0" so it passes the
        // parent-id-zero filter. user_id, api and kind are put last, and the user id is read from
        // the preferences once per item.
        when (it) {
            is CategoryCallback -> values("category_id" to it.categoryId, "category_name" to it.categoryName, "parent_id" to it.parentId)
            else -> (it as OneStreamContent).let { c -> values("category_id" to c.id, "category_name" to c.name, "parent_id" to "0") }
        }.apply { put("user_id", currentUserID()); put("api", api); put("kind", kind) }
    }

    fun addLiveCategories(list: List<LiveStreamCategoriesCallback>, updatedFrom: String) {
        insertAll("categories", categoryRows(list, AppConst.TYPE_API, "live"))
    }

    fun addMovieCategories(list: List<VodCategoriesCallback>, updatedFrom: String): Boolean =
        insertAll("categories", categoryRows(list, AppConst.TYPE_API, "movie"))

    fun addSeriesCategories(list: ArrayList<GetSeriesStreamCategoriesCallback>, updatedFrom: String): Boolean? =
        insertAll("categories", categoryRows(list, AppConst.TYPE_API, "series"))

    /**
     * The OneStream variants tag rows with TYPE_ONESTREAM_API, so they never mix with classic rows
     * in reads filtered by the current app type.
     */
    fun addLiveCategoriesOneStream(list: ArrayList<LiveStreamCategoriesCallbackOneStream.Content>?): Boolean =
        insertAll("categories", categoryRows(list, AppConst.TYPE_ONESTREAM_API, "live"))

    fun addMovieCategoriesOneStream(list: ArrayList<LiveStreamCategoriesCallbackOneStream.Content>?): Boolean? =
        insertAll("categories", categoryRows(list, AppConst.TYPE_ONESTREAM_API, "movie"))

    fun addSeriesCategoriesOneStream(list: ArrayList<LiveStreamCategoriesCallbackOneStream.Content>?): Boolean? =
        insertAll("categories", categoryRows(list, AppConst.TYPE_ONESTREAM_API, "series"))

    /** The current playlist's categories of a kind, with the count of their streams. */
    private fun categories(kind: String, extraWhere: String = ""): ArrayList<LiveStreamCategoryIdDBModel> = query(
        "SELECT c.category_id, c.category_name, (SELECT COUNT(*) FROM streams s WHERE s.user_id = c.user_id AND s.api = c.api AND s.kind = c.kind AND s.category_id = c.category_id) " +
            "FROM categories c WHERE c.user_id = ? AND c.api = ? AND c.kind = ? $extraWhere ORDER BY c.rowid",
        listOf(currentUserID(), currentAppType(), kind)
    ) {
        // Column 2 is the count of streams that share user, api, kind and category id; a live
        // category "5" with three such live streams gets liveStreamCounter 3. Rows come in
        // insertion order, by rowid.
        LiveStreamCategoryIdDBModel().apply { liveStreamCategoryID = it.getString(0); liveStreamCategoryName = it.getString(1); liveStreamCounter = it.getInt(2) }
    }

    /**
     * Each of these reads the current playlist's rows for the current app type, and several names
     * run the very same query.
     */
    fun getAllLiveCategories(): ArrayList<LiveStreamCategoryIdDBModel>? = categories("live")
    fun getAllliveCategoriesForParental(): ArrayList<LiveStreamCategoryIdDBModel>? = categories("live")
    fun getAllSeriesCategoriesForParental(): ArrayList<LiveStreamCategoryIdDBModel> = categories("series")
    /**
     * extraWhere is pasted into the SQL after the fixed filters, so it has to begin with AND.
     * IFNULL counts a NULL parent id as "0", so movie categories with no parent are included.
     */
    fun getAllMovieCategoriesHavingParentIdZeroForParental(): ArrayList<LiveStreamCategoryIdDBModel> =
        categories("movie", "AND IFNULL(c.parent_id, '0') = '0'")
    fun getAllLiveCategoriesFromMainTable(): ArrayList<LiveStreamCategoryIdDBModel> = categories("live")
    fun getAllMovieCategoriesFromMainTable(): ArrayList<LiveStreamCategoryIdDBModel> = categories("movie")
    fun getAllSeriesCategoriesFromMainTable(): ArrayList<LiveStreamCategoryIdDBModel> = categories("series")

    /**
     * Deletes the playlist's live categories for every api; neither currentUserLoginType nor
     * updatedFrom narrows the delete.
     */
    fun makeEmptyLiveCategory(userID: Int, currentUserLoginType: String, updatedFrom: String) =
        delete("categories", "user_id = ? AND kind = 'live'", userID)

    /**
     * Like the live case, this removes movie categories of every api for the user.
     */
    fun makeEmptyMovieCategory(userID: Int, currentUserLoginType: String, updatedFrom: String) =
        delete("categories", "user_id = ? AND kind = 'movie'", userID)

    fun makeEmptySeriesCategories(userID: Int, currentUserLoginType: String, updatedFrom: String) =
        delete("categories", "user_id = ? AND kind = 'series'", userID)

    // Streams

    private fun streamRows(list: List<Any>?, api: String, kind: String): List<ContentValues> = list.orEmpty().map {
        // StreamCallback items get an epg channel id only when they are also a
        // LiveStreamsCallback. GetSeriesStreamCallback items use their series id and cover.
        // Everything else is cast to OneStreamContent, the only shape that carries a stream URL.
        // The added text becomes a number, or 0 when null or not numeric: "12345" gives 12345 and
        // "" gives 0.
        when (it) {
            is StreamCallback -> values(
                "stream_id" to it.streamId, "name" to it.name, "icon" to it.streamIcon, "category_id" to it.categoryId,
                "epg_channel_id" to (it as? LiveStreamsCallback)?.epgChannelId, "added" to (it.added?.toLongOrNull() ?: 0L)
            )
            is GetSeriesStreamCallback -> values(
                "stream_id" to it.seriesId, "name" to it.name, "icon" to it.cover, "category_id" to it.categoryId,
                "added" to (it.lastModified?.toLongOrNull() ?: 0L)
            )
            else -> (it as OneStreamContent).let { c ->
                values(
                    "stream_id" to c.id, "name" to c.name, "icon" to c.icon, "category_id" to c.categoryId,
                    "epg_channel_id" to c.epgChannelId, "stream_url" to c.streamUrl, "added" to (c.added?.toLongOrNull() ?: 0L)
                )
            }
        }.apply { put("user_id", currentUserID()); put("api", api); put("kind", kind) }
    }

    /**
     * Classic API rows; the boolean is insertAll's result, false when any insert failed and all
     * were rolled back.
     */
    fun addAllAvailableChannel(list: List<LiveStreamsCallback>, updatedFrom: String): Boolean? =
        insertAll("streams", streamRows(list, AppConst.TYPE_API, "live"))

    fun addAllAvailableMovies(list: List<VodStreamsCallback>, updatedFrom: String): Boolean? =
        insertAll("streams", streamRows(list, AppConst.TYPE_API, "movie"))

    fun addAllSeriesStreams(list: ArrayList<GetSeriesStreamCallback>?, updatedFrom: String): Boolean? =
        insertAll("streams", streamRows(list, AppConst.TYPE_API, "series"))

    /**
     * OneStream rows go under TYPE_ONESTREAM_API with the same kinds as the classic ones.
     */
    fun addAllAvailableChannelOneStreamAPI(list: ArrayList<LiveStreamsCallbackOneStreamAPI.Content>?): Boolean? =
        insertAll("streams", streamRows(list, AppConst.TYPE_ONESTREAM_API, "live"))

    fun addAllAvailableMoviesOneStreamAPI(list: ArrayList<VodStreamsCallbackOneStream.Content>?): Boolean? =
        insertAll("streams", streamRows(list, AppConst.TYPE_ONESTREAM_API, "movie"))

    fun addAllSeriesStreamsOneStreamAPI(list: ArrayList<GetSeriesStreamCallbackOneStream.Content>?): Boolean? =
        insertAll("streams", streamRows(list, AppConst.TYPE_ONESTREAM_API, "series"))

    /**
     * Maps the fixed column list by index onto whatever LiveStreamsDBModel subtype make creates;
     * where may end in ORDER BY, since it is appended last.
     */
    private fun <T : LiveStreamsDBModel> streams(where: String, args: List<Any>, make: () -> T): ArrayList<T> = query(
        "SELECT stream_id, name, icon, category_id, epg_channel_id, stream_url, added FROM streams WHERE $where", args
    ) {
        make().apply {
            streamId = it.getString(0); name = it.getString(1); streamIcon = it.getString(2); categoryId = it.getString(3)
            epgChannelId = it.getString(4); streamUrl = it.getString(5); added = it.getLong(6)
        }
    }

    /**
     * Newest added first; rows with equal added values, including all those stored as 0, fall back
     * to the latest insert first.
     */
    private fun <T : LiveStreamsDBModel> lastAdded(kind: String, api: String, userID: Int, make: () -> T) =
        streams("user_id = ? AND api = ? AND kind = ? ORDER BY added DESC, rowid DESC", listOf(userID, api, kind), make)

    /**
     * Reads the playlist given by userID, not the current one; calledFrom has no effect on the
     * query.
     */
    fun getLastAddedMovies(calledFrom: String, userID: Int): ArrayList<LiveStreamsDBModel>? =
        lastAdded("movie", AppConst.TYPE_API, userID, ::LiveStreamsDBModel)

    fun getLastAddedMoviesOneStreamAPI(calledFrom: String, userID: Int): ArrayList<VodStreamDBModelOneStream>? =
        lastAdded("movie", AppConst.TYPE_ONESTREAM_API, userID, ::VodStreamDBModelOneStream)

    fun getLastAddedSeries(calledFrom: String, userID: Int): ArrayList<SeriesDBModel>? =
        lastAdded("series", AppConst.TYPE_API, userID, ::SeriesDBModel)

    fun getLastAddedSeriesOneStream(calledFrom: String, userID: Int): ArrayList<SeriesDBModelOneStream>? =
        lastAdded("series", AppConst.TYPE_ONESTREAM_API, userID, ::SeriesDBModelOneStream)

    /** The current playlist's live channels: all for "0", the favourites for "-1", else one category's. */
    fun getLiveStreams(categoryID: String?): ArrayList<LiveStreamsDBModel> {
        // Loads every live row of the current playlist and API, then filters in memory.
        val all = streams("user_id = ? AND api = ? AND kind = 'live' ORDER BY rowid", listOf(currentUserID(), currentAppType()), ::LiveStreamsDBModel)
        // "-1" keeps only ids held in AppConst.liveFavouritesList at call time; a null categoryID
        // falls to the else branch and keeps only streams whose category id is null.
        return when (categoryID) {
            "0" -> all
            "-1" -> all.filterTo(ArrayList()) { AppConst.liveFavouritesList.contains(it.streamId) }
            else -> all.filterTo(ArrayList()) { it.categoryId == categoryID }
        }
    }

    /**
     * type must be "live", "movie" or "series", the kinds streamRows writes, to match any rows.
     */
    fun getStreamsCount(type: String): Int? = count("streams", "user_id = ? AND api = ? AND kind = ?", currentUserID(), currentAppType(), type)

    /**
     * With shouldClearAllData the api filter is dropped, and the kind goes for every API;
     * otherwise only rows whose api equals currentUserLoginType are removed.
     */
    private fun deleteStreams(kind: String, userID: Int, currentUserLoginType: String, shouldClearAllData: Boolean) =
        if (shouldClearAllData) delete("streams", "user_id = ? AND kind = ?", userID, kind)
        else delete("streams", "user_id = ? AND kind = ? AND api = ?", userID, kind, currentUserLoginType)

    fun makeEmptyLiveStreams(userID: Int, currentUserLoginType: String, updatedFrom: String, shouldClearAllData: Boolean) =
        deleteStreams("live", userID, currentUserLoginType, shouldClearAllData)

    fun makeEmptyVODStreams(userID: Int, currentUserLoginType: String, updatedFrom: String, shouldClearAllData: Boolean) =
        deleteStreams("movie", userID, currentUserLoginType, shouldClearAllData)

    fun makeEmptySeriesStreams(userID: Int, currentUserLoginType: String, updatedFrom: String, shouldClearAllData: Boolean) =
        deleteStreams("series", userID, currentUserLoginType, shouldClearAllData)

    // Import status

    fun importDataStatusArrayList(list: ArrayList<ImportStatusModel>, type: String) {
        // Every row takes the current user id. The method's type parameter goes to the api column,
        // while each model's own type goes to the type column.
        insertAll("import_status", list.map {
            values("user_id" to currentUserID(), "api" to type, "type" to it.type, "status" to it.status, "date" to it.date)
        })
    }

    /**
     * Matches on user and type but not api, so rows of every api with that type are updated. The
     * date becomes the current time in milliseconds, and when no row matches nothing is written.
     */
    fun updateImportStatus(type: String, status: String) {
        writableDatabase.update(
            "import_status", values("status" to status, "date" to System.currentTimeMillis()),
            "user_id = ? AND type = ?", arrayOf(currentUserID().toString(), type)
        )
    }

    /**
     * Returns the user's rows of every api, with no ORDER BY, so their order is not set.
     */
    fun getImportStatus(userID: Int): ArrayList<ImportStatusModel> =
        query("SELECT type, status, date FROM import_status WHERE user_id = ?", listOf(userID)) {
            ImportStatusModel(it.getString(0), it.getString(1), it.getLong(2))
        }

    /**
     * type is compared with the api column, which importDataStatusArrayList filled from its own
     * type parameter.
     */
    fun getImportTableCount(type: String): Int? = count("import_status", "user_id = ? AND api = ?", currentUserID(), type)

    /**
     * Clears every import status row of the user; currentUserLoginType does not narrow it.
     */
    fun deleteImportStatusForUser(userID: Int, currentUserLoginType: String) = delete("import_status", "user_id = ?", userID)

    // Category sorting

    fun addSortingCategories(list: ArrayList<SortingModelClass>) {
        // Each sorting row is tied to the current playlist.
        insertAll("sorting", list.map {
            values("user_id" to currentUserID(), "stream_type" to it.streamType, "category_id" to it.categoryId, "position" to it.position)
        })
    }

    fun sortingTableCount(): Int? = count("sorting", "user_id = ?", currentUserID())

    /** categoryIDs: the ids to remove, separated by commas. */
    fun deleteUnavailableCategoriesFromSortingTable(categoryIDs: String) {
        // " 3, 7,,9" becomes ["3", "7", "9"] and the clause category_id IN (?,?,?), with the user
        // id bound first.
        val ids = categoryIDs.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // Nothing is removed when only commas or blanks are given; returning here also avoids the
        // invalid SQL "IN ()".
        if (ids.isEmpty()) return
        delete("sorting", "user_id = ? AND category_id IN (${ids.joinToString(",") { "?" }})", currentUserID(), *ids.toTypedArray())
    }

    /**
     * With shouldClearFullTable false and the default filter, only rows whose stream_type is the
     * empty string are removed.
     */
    fun makeEmptySortingTable(shouldClearFullTable: Boolean, streamTypeFilter: String = "") =
        if (shouldClearFullTable) delete("sorting", "user_id = ?", currentUserID())
        else delete("sorting", "user_id = ? AND stream_type = ?", currentUserID(), streamTypeFilter)

    // Parental control, passwords and recently watched

    fun deleteFromParentalPasswordSkipStatus(userID: Int) = delete("parental_skip_status", "user_id = ?", userID)

    /**
     * Removes all stored category passwords of the user, whatever their api.
     */
    fun deletePasswordDataForUser(userID: Int, currentUserLoginType: String) = delete("password_data", "user_id = ?", userID)

    /** The playlist's own data beside its content: its recently watched rows. */
    fun deleteDataForUser(userID: Int) = delete("recent_watched", "user_id = ?", userID)

    /**
     * Clears live history for every playlist, not only the current one.
     */
    fun deleteALLLiveRecentlyWatched() = delete("recent_watched", "kind = 'live'")

    /**
     * Clears movie and series history for every playlist.
     */
    fun deleteALLRecentwatchMoviesSeries() = delete("recent_watched", "kind IN ('movie', 'series')")

    // Recent movie and series info

    private fun addRecentInfo(model: RecentMoviesInfoModel, oneStream: Int, updatedFrom: String, userID: Int) {
        // one_stream is 1 for rows added through the OneStream variant and 0 otherwise, so the two
        // delete methods below can remove one kind without touching the other.
        insertAll("recent_info", listOf(values(
            "user_id" to userID, "one_stream" to oneStream, "updated_from" to updatedFrom,
            "stream_id" to model.streamId, "name" to model.name, "stream_type" to model.streamType
        )))
    }

    fun addToRecentMoviesSeriesInfoTable(model: RecentMoviesInfoModel, updatedFrom: String, userID: Int) =
        addRecentInfo(model, 0, updatedFrom, userID)

    /**
     * OneStream rows use the current playlist and an empty updated_from, so
     * clearRecentMoviesInfoTable("") removes them.
     */
    fun addToRecentMoviesSeriesInfoTableOneStream(model: RecentMoviesInfoModel) =
        addRecentInfo(model, 1, "", currentUserID())

    /**
     * Only rows of the current playlist with exactly this updated_from text are removed.
     */
    fun clearRecentMoviesInfoTable(updatedFrom: String) = delete("recent_info", "user_id = ? AND updated_from = ?", currentUserID(), updatedFrom)

    fun deleteFromRecentMoviesSeriesInfoTable(userID: Int) = delete("recent_info", "user_id = ? AND one_stream = 0", userID)

    fun deleteFromRecentMoviesSeriesInfoTableOneStream(userID: Int) = delete("recent_info", "user_id = ? AND one_stream = 1", userID)

    // Guide

    fun addEPGSource(playlistName: String?, epgSourceType: String, sourceUrl: String, defaultSource: String) {
        // Stored for the current playlist, and is_default keeps whatever text the caller passes.
        insertAll("epg_sources", listOf(values(
            "user_id" to currentUserID(), "name" to playlistName, "source_type" to epgSourceType, "url" to sourceUrl, "is_default" to defaultSource
        )))
    }

    /** How many guide sources of the panel type the playlist has. */
    fun getPanelEPGSource(userID: Int): Int = count("epg_sources", "user_id = ? AND source_type = ?", userID, EPG_SOURCE_TYPE_PANEL)

    /**
     * Removes every guide source of the user; currentUserLoginType does not narrow it.
     */
    fun deleteAllEPGSources(userID: Int, currentUserLoginType: String) = delete("epg_sources", "user_id = ?", userID)

    fun addProgrammes(programmes: List<EPGProgrammeModel>): Boolean =
        insertAll("programmes", programmes.map {
            values("user_id" to currentUserID(), "channel_id" to it.channelId, "start" to it.start, "stop" to it.stop, "title" to it.title)
        })

    /** A channel's programmes of the current playlist that overlap the span [from, to). */
    fun getProgrammes(channelID: String?, from: Long, to: Long): ArrayList<EPGProgrammeModel> = query(
        "SELECT channel_id, title, start, stop FROM programmes WHERE user_id = ? AND channel_id = ? AND stop > ? AND start < ? ORDER BY start",
        listOf(currentUserID(), channelID ?: "", from, to)
    ) { EPGProgrammeModel(it.getString(0), it.getString(1), it.getLong(2), it.getLong(3)) }

    /**
     * Removes every programme of the playlist, while its guide sources stay.
     */
    fun makeEmptyEPGWithUserID(userID: Int, currentUserLoginType: String) = delete("programmes", "user_id = ?", userID)

    companion object {
        // The source_type value that getPanelEPGSource counts.
        const val EPG_SOURCE_TYPE_PANEL = "panel"
    }
}
