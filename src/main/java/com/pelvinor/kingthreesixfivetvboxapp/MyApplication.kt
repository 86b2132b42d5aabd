package com.pelvinor.kingthreesixfivetvboxapp

import android.app.Application
import com.pelvinor.kingthreesixfivetvboxapp.repository.MyCustomRepositoryClass
import com.pelvinor.kingthreesixfivetvboxapp.utils.Common

/** Makes the app's one store when the app starts. */
class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Common.repo = MyCustomRepositoryClass(this)
    }
}
