package com.pelvinor.kingthreesixfivetvboxapp.repository

import android.content.Context
import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Makes the app's one AuthRepositoryInterface. Each request is sent, at the time it is made, to
 * the server saved under LOGIN_PREF_SERVER_URL_MAG, or, for the panel call, to the panel address
 * of the panel settings.
 */
class CustomNetworkRepositoryClass {
    companion object {
        /**
         * Holds the repository together with the application context it was built for, so a call
         * with another application context builds and stores a new one.
         */
        private var instance: Pair<Context, AuthRepositoryInterface>? = null

        /** The one instance of the running application. */
        @Synchronized
        fun getAuthRepository(context: Context): AuthRepositoryInterface {
            val application = context.applicationContext
            // Compared by identity, not equals, so only the exact same application object reuses
            // the cached repository.
            instance?.let { if (it.first === application) return it.second }
            return create(application).also { instance = application to it }
        }

        private fun create(context: Context): AuthRepositoryInterface {
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request()
                // Only the exact header value "panel" selects the panel settings; a missing or
                // different value uses the login server address.
                val server = if (request.header(AuthRepositoryInterface.SERVER_HEADER) == "panel") {
                    context.getSharedPreferences(AppConst.PANEL_SHARED_PREFERENCE, Context.MODE_PRIVATE)
                        .getString(AppConst.PANEL_PREF_URL, "")
                } else {
                    context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE)
                        .getString(AppConst.LOGIN_PREF_SERVER_URL_MAG, "")
                }
                val address = server?.trim() ?: ""
                val base = HttpUrl.parse(if (address.contains("://")) address else "http://$address") ?: throw IOException("No server address for ${request.url().encodedPath()}")
                val url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()
                // The header is removed here, so the server never receives it.
                chain.proceed(request.newBuilder().url(url).removeHeader(AuthRepositoryInterface.SERVER_HEADER).build())
            }.build()
            // Endpoint paths resolve against this base's root, and the interceptor above then
            // overwrites its scheme, host and port on every request.
            return Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthRepositoryInterface::class.java)
        }
    }
}
