package com.pelvinor.kingthreesixfivetvboxapp.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.pelvinor.kingthreesixfivetvboxapp.R
import com.pelvinor.kingthreesixfivetvboxapp.repository.CustomNetworkRepositoryClass
import com.pelvinor.kingthreesixfivetvboxapp.repository.ImportDataRepository
import com.pelvinor.kingthreesixfivetvboxapp.utils.Common
import kotlinx.coroutines.launch

/** Imports the current playlist's content, then opens the guide. */
class ImportActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        showMessage(getString(R.string.importing))
        val importer = ImportDataRepository(CustomNetworkRepositoryClass.getAuthRepository(this), Common.repo!!, applicationContext)
        lifecycleScope.launch {
            if (importer.importCurrentPlaylist()) {
                proceedTo(TVGuideActivity::class.java)
            } else {
                findViewById<View>(R.id.progress)?.visibility = View.GONE
                showMessage(getString(R.string.import_failed))
            }
        }
    }
}
