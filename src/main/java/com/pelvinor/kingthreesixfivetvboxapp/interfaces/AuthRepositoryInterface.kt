/*
 * Declares the server calls as Retrofit suspend functions that each return the raw Response, so
 * callers check the status code and body themselves. There are two families. The player_api.php
 * and xmltv.php calls send username and password as query parameters. The onestream/ calls send a
 * token in the Authorization header; that token comes from onestream/token, which is called with
 * the same credentials. Relative paths resolve against the base URL of the Retrofit instance. The
 * two guide endpoints return ResponseBody, so the XML can be read as a stream instead of being
 * mapped to objects.
 */
package com.pelvinor.kingthreesixfivetvboxapp.interfaces

import com.google.gson.JsonObject
import com.pelvinor.kingthreesixfivetvboxapp.callback.GetSeriesStreamCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.GetSeriesStreamCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.callback.GetSeriesStreamCategoriesCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamCategoriesCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamCategoriesCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamsCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.LiveStreamsCallbackOneStreamAPI
import com.pelvinor.kingthreesixfivetvboxapp.callback.LoginCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.OneStreamAuthTokenCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.SBPPanelDNSCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.SeriesInfoCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodCategoriesCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodStreamsCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodStreamsCallbackOneStream
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every server call of the app. The panel call goes to the panel's address; the others go to the
 * current playlist's server (see CustomNetworkRepositoryClass).
 */
interface AuthRepositoryInterface {
    /**
     * The annotation fixes the header value "panel" on every request. The body is whatever JSON
     * object the caller builds; LoginValidationRepository sends a single device_id property.
     */
    @Headers("${SERVER_HEADER}: panel")
    @POST("panel/dns")
    suspend fun getDNSFromPanel(@Body body: JsonObject): Response<SBPPanelDNSCallback>

    /**
     * With no action parameter the reply is read as LoginCallback. Its userInfo carries auth,
     * status and expDate, and checkAccount checks all three.
     */
    @GET("player_api.php")
    suspend fun validateLogin(@Query("username") username: String, @Query("password") password: String): Response<LoginCallback>

    /**
     * The action stays in the path's query string and Retrofit appends the credentials after it,
     * e.g. player_api.php?action=get_live_categories&username=u&password=p. The same holds for the
     * action calls that follow.
     */
    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(@Query("username") username: String, @Query("password") password: String): Response<ArrayList<LiveStreamCategoriesCallback>>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(@Query("username") username: String, @Query("password") password: String): Response<ArrayList<LiveStreamsCallback>>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(@Query("username") username: String, @Query("password") password: String): Response<ArrayList<VodCategoriesCallback>>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(@Query("username") username: String, @Query("password") password: String): Response<ArrayList<VodStreamsCallback>>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(@Query("username") username: String, @Query("password") password: String): Response<ArrayList<GetSeriesStreamCategoriesCallback>>

    @GET("player_api.php?action=get_series")
    suspend fun getSeriesStreams(@Query("username") username: String, @Query("password") password: String): Response<ArrayList<GetSeriesStreamCallback>>

    /**
     * series_id is added as a third query parameter, after the credentials.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun seasonsEpisode(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: String
    ): Response<SeriesInfoCallback>

    /**
     * The body is left unread; the caller must close it, which ImportDataRepository does with use.
     */
    @GET("xmltv.php")
    suspend fun getXMLTV(@Query("username") username: String, @Query("password") password: String): Response<ResponseBody>

    /**
     * This is the only OneStream call that takes credentials. Its authTokenOneStream is passed
     * unchanged as the Authorization value of the calls below, and no prefix is added here.
     */
    @GET("onestream/token")
    suspend fun validateAndGetAuthTokenOneStream(@Query("username") username: String, @Query("password") password: String): Response<OneStreamAuthTokenCallback>

    /**
     * The reply reuses LoginCallback, so the OneStream account goes through the same auth, status
     * and expiry checks as the player API.
     */
    @GET("onestream/account")
    suspend fun getAccountOneStream(@Header("Authorization") token: String): Response<LoginCallback>

    @GET("onestream/live/categories")
    suspend fun getLiveCategoriesOneStreamAPI(@Header("Authorization") token: String): Response<LiveStreamCategoriesCallbackOneStream>

    @GET("onestream/live/streams")
    suspend fun getLiveStreamsOneStreamAPI(@Header("Authorization") token: String): Response<LiveStreamsCallbackOneStreamAPI>

    /**
     * Movie and series categories share the live category reply type; importOneStream reads only
     * its data field.
     */
    @GET("onestream/movies/categories")
    suspend fun getVodCategoriesOneStreamAPI(@Header("Authorization") token: String): Response<LiveStreamCategoriesCallbackOneStream>

    @GET("onestream/movies/streams")
    suspend fun getVodStreamsOneStreamAPI(@Header("Authorization") token: String): Response<VodStreamsCallbackOneStream>

    @GET("onestream/series/categories")
    suspend fun getSeriesCategoriesOneStreamAPI(@Header("Authorization") token: String): Response<LiveStreamCategoriesCallbackOneStream>

    @GET("onestream/series/streams")
    suspend fun getSeriesStreamsOneStreamAPI(@Header("Authorization") token: String): Response<GetSeriesStreamCallbackOneStream>

    /**
     * The id goes into the path, e.g. onestream/series/42, and the reply has the same shape as the
     * player API's series info.
     */
    @GET("onestream/series/{id}")
    suspend fun seasonEpisodeOneStream(@Path("id") seriesId: String, @Header("Authorization") token: String): Response<SeriesInfoCallback>

    @GET("onestream/epg")
    suspend fun getXMLTVOneStream(@Header("Authorization") token: String): Response<ResponseBody>

    companion object {
        /** Names the server a request goes to; only the panel call sets it. */
        const val SERVER_HEADER = "X-Server"
    }
}
