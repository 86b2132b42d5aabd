/*
 * Both entry points read the active playlist's id and API type from the login preferences, load
 * that stored playlist, and take the OneStream or player-API path by type. importCurrentPlaylist
 * first empties the playlist's stored content, guide sources and statuses. It then fills them type
 * by type, so the status rows show how far the import got. getSeriesEpisodes only reads from the
 * server. Every reply passes through body, which turns a non-2xx or empty reply into an
 * IOException, so any failed step stops the work at that point and the caller gets false or null.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import android.content.Context
import android.util.Xml
import com.pelvinor.kingthreesixfivetvboxapp.callback.GetSeriesStreamCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamCategoriesCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamsCallbackOneStreamAPI
import com.pelvinor.kingthreesixfivetvboxapp.callback.OneStreamAuthTokenCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.SeriesInfoCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodStreamsCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import com.pelvinor.kingthreesixfivetvboxapp.model.EPGProgrammeModel
import com.pelvinor.kingthreesixfivetvboxapp.model.ImportStatusModel
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.xmlpull.v1.XmlPullParser
import retrofit2.Response

/**
 * Fetches the current playlist's content (live, movies, series: categories then streams) and its
 * guide from its server into the store, for either API.
 */
class ImportDataRepository(
    val authRepo: AuthRepositoryInterface,
    private val repo: MyCustomRepositoryClass,
    private val context: Context,
) {
    /**
     * userRepo carries out every store and delete, built from the same repo, authRepo and context.
     */
    private val userRepo = UserRepository(repo, authRepo, context)
    /**
     * A getter, so the preferences are looked up on each use and a playlist selected after
     * construction is picked up.
     */
    private val loginPrefs get() = context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    private fun <T> body(response: Any?): T {
        // The unchecked cast only trusts the caller's T. A failed reply becomes an IOException
        // naming its code and path, e.g. "HTTP 404 from /player_api.php".
        val reply = response as Response<T>
        if (!reply.isSuccessful) throw IOException("HTTP ${reply.code()} from ${reply.raw().request().url().encodedPath()}")
        return reply.body() ?: throw IOException("Empty reply")
    }

    /**
     * Hands a fresh reference to call and returns whatever call left in element. If nothing was
     * stored, the result is null and the cast in body throws, which the callers' catch blocks
     * absorb.
     */
    private suspend fun fetch(call: suspend (Ref.ObjectRef<Any?>) -> Unit): Any? =
        Ref.ObjectRef<Any?>().also { call(it) }.element

    /**
     * A new token is requested each time, so every import or episode request logs in again. A
     * reply without a token throws IOException("No token").
     */
    private suspend fun oneStreamToken(user: MultiUserDBModel): String =
        body<OneStreamAuthTokenCallback>(
            authRepo.validateAndGetAuthTokenOneStream(user.username ?: "", user.password ?: "")
        ).authTokenOneStream ?: throw IOException("No token")

    /**
     * Replaces the current playlist's content. Each type's import status turns to
     * DOWNLOADED_STATUS once it is stored; returns false when a fetch fails.
     */
    suspend fun importCurrentPlaylist(): Boolean = withContext(Dispatchers.IO) {
        // The id is -1 when none is saved. A null user returns false before anything is deleted.
        val userID = loginPrefs.getInt(AppConst.LOGIN_PREF_USER_ID, -1)
        val appType = loginPrefs.getString(AppConst.LOGIN_PREF_CURRENT_APP_TYPE, "") ?: ""
        val user = repo.getUserDetails(userID) ?: return@withContext false
        // Everything for this user and type is cleared before the first fetch. A later failure
        // therefore leaves the playlist empty or partly filled instead of keeping the old content.
        userRepo.makeEmptyLiveCategory(userID, appType, IMPORT)
        userRepo.makeEmptyLiveStreams(userID, appType, IMPORT, true)
        userRepo.makeEmptyMovieCategory(userID, appType, IMPORT)
        userRepo.makeEmptyVODStreams(userID, appType, IMPORT, true)
        userRepo.makeEmptySeriesCategories(userID, appType, IMPORT)
        userRepo.makeEmptySeriesStreams(userID, appType, IMPORT, true)
        userRepo.makeEmptyEPGWithUserID(userID, appType)
        userRepo.deleteAllEPGSources(userID, appType)
        userRepo.deleteImportStatusForUser(userID, appType)
        // All three types start as NOT_DOWNLOADED_STATUS and each turns to DOWNLOADED_STATUS only
        // after its streams are stored. If the movie fetch fails, LIVE stays downloaded while
        // MOVIES and SERIES stay not downloaded.
        userRepo.addImportDataStatusList(
            arrayListOf(ImportStatusModel(LIVE, AppConst.NOT_DOWNLOADED_STATUS), ImportStatusModel(MOVIES, AppConst.NOT_DOWNLOADED_STATUS),
                ImportStatusModel(SERIES, AppConst.NOT_DOWNLOADED_STATUS)), appType
        )
        try {
            // Trailing slashes are stripped so that "$server/xmltv.php" has exactly one slash at
            // the join.
            val server = loginPrefs.getString(AppConst.LOGIN_PREF_SERVER_URL_MAG, "")?.trimEnd('/')
            if (appType == AppConst.TYPE_ONESTREAM_API) importOneStream(user, server) else importPlayerAPI(user, server)
            // Any exception from either path ends the import with false. The cleared data and the
            // statuses already set stay as they are.
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * For each type the categories come first, then the streams, then the status. The guide comes
     * last, so a guide failure still leaves all three types marked downloaded.
     */
    private suspend fun importPlayerAPI(user: MultiUserDBModel, server: String?) {
        val username = user.username ?: ""
        val password = user.password ?: ""
        userRepo.addLiveCategories(body(authRepo.getLiveCategories(username, password)), IMPORT)
        userRepo.addAllAvailableChannel(body(authRepo.getLiveStreams(username, password)), IMPORT)
        userRepo.updateImportStatus(LIVE, AppConst.DOWNLOADED_STATUS)
        userRepo.addMovieCategories(body(authRepo.getVodCategories(username, password)), IMPORT)
        // Movies and series go through fetch, and body reads the stored reply just as it reads the
        // direct calls above.
        userRepo.addAllAvailableMovies(body(fetch { VodStreamsCall(it, this, username, password).fetch() }), IMPORT)
        userRepo.updateImportStatus(MOVIES, AppConst.DOWNLOADED_STATUS)
        userRepo.addSeriesCategories(body(fetch { SeriesCategoriesCall(it, this, username, password).fetch() }), IMPORT)
        userRepo.addAllSeriesStreams(body(fetch { SeriesStreamsCall(it, this, username, password).fetch() }), IMPORT)
        userRepo.updateImportStatus(SERIES, AppConst.DOWNLOADED_STATUS)
        // The guide source is recorded before the guide is downloaded, so it stays stored even if
        // the download fails.
        userRepo.addEPGSource(user.name, MyCustomRepositoryClass.EPG_SOURCE_TYPE_PANEL, "$server/xmltv.php", "1")
        // use closes the body after parsing, and also when storeGuide throws.
        body<ResponseBody>(authRepo.getXMLTV(username, password)).use { storeGuide(it.byteStream()) }
    }

    private suspend fun importOneStream(user: MultiUserDBModel, server: String?) {
        // One token serves every request below. OneStream replies wrap their list in data, which
        // is what gets stored.
        val token = oneStreamToken(user)
        userRepo.addLiveCategoriesOneStream(body<LiveStreamCategoriesCallbackOneStream>(authRepo.getLiveCategoriesOneStreamAPI(token)).data, IMPORT)
        userRepo.addAllAvailableChannelOneStreamAPI(body<LiveStreamsCallbackOneStreamAPI>(authRepo.getLiveStreamsOneStreamAPI(token)).data, IMPORT)
        userRepo.updateImportStatus(LIVE, AppConst.DOWNLOADED_STATUS)
        userRepo.addMovieCategoriesOneStream(body<LiveStreamCategoriesCallbackOneStream>(fetch { MovieCategoriesOneStreamApiCall(it, this, token).fetch() }).data)
        userRepo.addAllAvailableMoviesOneStreamAPI(body<VodStreamsCallbackOneStream>(fetch { VodStreamsOneStreamApiCall(it, this, token).fetch() }).data, IMPORT)
        userRepo.updateImportStatus(MOVIES, AppConst.DOWNLOADED_STATUS)
        userRepo.addSeriesCategoriesOneStream(body<LiveStreamCategoriesCallbackOneStream>(fetch { SeriesCategoriesOneStreamApiCall(it, this, token).fetch() }).data)
        userRepo.addAllSeriesStreamsOneStreamAPI(body<GetSeriesStreamCallbackOneStream>(fetch { SeriesStreamsOneStreamApiCall(it, this, token).fetch() }).data, IMPORT)
        userRepo.updateImportStatus(SERIES, AppConst.DOWNLOADED_STATUS)
        userRepo.addEPGSource(user.name, MyCustomRepositoryClass.EPG_SOURCE_TYPE_PANEL, "$server/onestream/epg", "1")
        body<ResponseBody>(authRepo.getXMLTVOneStream(token)).use { storeGuide(it.byteStream()) }
    }

    /** Reads an XMLTV guide's programmes into the store. */
    private fun storeGuide(xml: InputStream) {
        // XMLTV times are fourteen digits followed by a zone offset such as +0100. Locale.US keeps
        // parsing independent of the device locale.
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val parser = Xml.newPullParser()
        parser.setInput(xml, null)
        val programmes = ArrayList<EPGProgrammeModel>()
        var channel: String? = null
        var start = 0L
        var stop = 0L
        // Only start tags are handled. A programme tag records the channel and times, and the next
        // title tag pairs with them and clears the channel. Further titles inside the same
        // programme, and titles outside any programme, are therefore ignored.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "programme" -> {
                    channel = parser.getAttributeValue(null, "channel")
                    // A missing or malformed start or stop throws here, which aborts the guide and
                    // makes the import return false.
                    start = format.parse(parser.getAttributeValue(null, "start"))!!.time
                    stop = format.parse(parser.getAttributeValue(null, "stop"))!!.time
                }
                "title" -> if (channel != null) {
                    // nextText returns the title's text and leaves the parser on its end tag.
                    programmes.add(EPGProgrammeModel(channel, parser.nextText(), start, stop))
                    channel = null
                }
            }
        }
        // All programmes are stored in one call after the whole document is read, so a parse
        // failure part way through stores none of them.
        repo.addProgrammes(programmes)
    }

    /** One series' seasons and episodes, from the current playlist's server. */
    suspend fun getSeriesEpisodes(seriesId: String): SeriesInfoCallback? = withContext(Dispatchers.IO) {
        // Uses the same playlist lookup as the import; when no playlist is stored the result is
        // null.
        val user = repo.getUserDetails(loginPrefs.getInt(AppConst.LOGIN_PREF_USER_ID, -1)) ?: return@withContext null
        try {
            if (loginPrefs.getString(AppConst.LOGIN_PREF_CURRENT_APP_TYPE, "") == AppConst.TYPE_ONESTREAM_API) {
                val token = oneStreamToken(user)
                body(fetch { SeriesEpisodeRequestOneStreamApiCall(it, this@ImportDataRepository, seriesId, token).fetch() })
            } else {
                body(fetch { SeriesEpisodeRequestCall(it, this@ImportDataRepository, user.username ?: "", user.password ?: "", seriesId).fetch() })
            }
        } catch (e: Exception) {
            // Any HTTP, token or parse failure returns null instead of throwing.
            null
        }
    }

    companion object {
        /**
         * IMPORT tags the stores made by this class. LIVE, MOVIES and SERIES are the type keys of
         * the import status rows.
         */
        const val IMPORT = "import"
        const val LIVE = "live"
        const val MOVIES = "movies"
        const val SERIES = "series"
    }
}
