/*
 * Calls single request classes directly against a local server: the panel DNS lookup, the player
 * API login check, the OneStream token request and its movie list. Each request writes its
 * Retrofit Response into a Ref.ObjectRef passed in. The test then casts element to the expected
 * body type; those casts are unchecked, hence the suppression. setUp makes playlist 1 current on
 * the player API before each test.
 */
package com.pelvinor.kingthreesixfivetvboxapp

import com.google.gson.JsonObject
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.repo
import com.pelvinor.kingthreesixfivetvboxapp.callback.LoginCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.OneStreamAuthTokenCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.SBPPanelDNSCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodStreamsCallbackOneStream
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import com.pelvinor.kingthreesixfivetvboxapp.repository.CustomNetworkRepositoryClass
import com.pelvinor.kingthreesixfivetvboxapp.repository.FetchDNSFromSBPPanel
import com.pelvinor.kingthreesixfivetvboxapp.repository.ImportDataRepository
import com.pelvinor.kingthreesixfivetvboxapp.repository.LoginValidationRepository
import com.pelvinor.kingthreesixfivetvboxapp.repository.ValidateAndGetAuthTokenOneStream
import com.pelvinor.kingthreesixfivetvboxapp.repository.ValidateLogin
import com.pelvinor.kingthreesixfivetvboxapp.repository.VodStreamsOneStreamApiCall
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import standin.StandInServer

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val server = StandInServer().start()
    private val authRepo get() = CustomNetworkRepositoryClass.getAuthRepository(TestSupport.context)
    private val login get() = LoginValidationRepository(authRepo, repo, TestSupport.context)

    @Before
    fun setUp() = TestSupport.setCurrent(1, AppConst.TYPE_API, server.address)

    @After
    fun tearDown() = server.stop()

    /**
     * A bare playlist model carrying just a username and a password.
     */
    private fun playlist(username: String, password: String) = MultiUserDBModel().apply { this.username = username; this.password = password }

    @Test
    fun thePanelAnswersAKnownDeviceAndRefusesAnUnknownOne() = runBlocking {
        TestSupport.setPanel(server.address, "tv-box-multi")
        // Each call runs its own request and returns the raw Response, so both the body and the
        // HTTP code can be checked.
        val dns = { device: String ->
            val response = Ref.ObjectRef<Any?>()
            runBlocking { FetchDNSFromSBPPanel(response, login, JsonObject().apply { addProperty("device_id", device) }).execute() }
            response.element as Response<SBPPanelDNSCallback>
        }
        // The known device's DNS is a comma-and-space separated list whose last entry is this
        // server.
        assertEquals("http://127.0.0.1:9, ${server.address}", dns("tv-box-multi").body()!!.dns)
        // An unknown device gets HTTP 404 rather than an empty list.
        assertEquals(404, dns("stranger").code())
    }

    @Test
    fun thePlayerAPIChecksTheAccount() = runBlocking {
        val check = { username: String, password: String ->
            val response = Ref.ObjectRef<Any?>()
            runBlocking { ValidateLogin(response, login, playlist(username, password)).execute() }
            (response.element as Response<LoginCallback>).body()!!.userInfo!!
        }
        val alice = check("alice", "secret")
        // auth is the Int 1, while status and the expiry date come back as strings.
        assertEquals(listOf(1, "Active", "4102444800"), listOf(alice.auth, alice.status, alice.expDate))
        // A wrong password still yields a body with userInfo, but auth is 0.
        assertEquals(0, check("alice", "wrong").auth)
    }

    @Test
    fun oneStreamGivesATokenAndServesContentOnlyForIt() = runBlocking {
        // One Ref is reused for every call below, and each call overwrites element.
        val response = Ref.ObjectRef<Any?>()
        ValidateAndGetAuthTokenOneStream(response, login, playlist("bob", "hunter2")).execute()
        // The token from the valid request is read before the same Ref is overwritten by the 401
        // answer.
        val token = (response.element as Response<OneStreamAuthTokenCallback>).body()!!.authTokenOneStream!!
        ValidateAndGetAuthTokenOneStream(response, login, playlist("bob", "wrong")).execute()
        assertEquals(401, (response.element as Response<*>).code())

        val importer = ImportDataRepository(authRepo, repo, TestSupport.context)
        // The movies come back in the API's own order, which differs from the order
        // getLastAddedMovies gave in ImportTest.
        VodStreamsOneStreamApiCall(response, importer, token).fetch()
        val movies = (response.element as Response<VodStreamsCallbackOneStream>).body()!!.data!!
        assertEquals(listOf("The Long Road", "Harbour Lights"), movies.map { it.name })
        // A forged token is refused with 401 and no body.
        VodStreamsOneStreamApiCall(response, importer, "forged").fetch()
        assertEquals(401, (response.element as Response<*>).code())
        assertNull((response.element as Response<*>).body())
    }
}
