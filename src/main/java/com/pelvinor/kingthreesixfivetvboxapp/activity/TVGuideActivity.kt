/*
 * Hosts one EpgFragment under the tag "epg_fragment" and acts mostly as a relay between callers
 * and that fragment. On creation it loads live categories from the repository on the IO
 * dispatcher, puts "All" and "Favourites" entries at the front, picks a starting category and
 * attaches the fragment. Key events go straight to the fragment while its player is full screen.
 * Otherwise the activity throttles up/down D-pad presses, moves focus from the filters into the
 * grid and closes the sidebar on left/right. Some relay methods catch a missing or wrong fragment
 * and return a default such as false or 0, while the others assume the fragment is attached.
 */
package com.pelvinor.kingthreesixfivetvboxapp.activity

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.lifecycleScope
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.pelvinor.kingthreesixfivetvboxapp.R
import com.pelvinor.kingthreesixfivetvboxapp.databinding.ActivityTvguideBinding
import com.pelvinor.kingthreesixfivetvboxapp.fragment.EpgFragment
import com.pelvinor.kingthreesixfivetvboxapp.model.LiveStreamCategoryIdDBModel
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import com.pelvinor.kingthreesixfivetvboxapp.utils.Common
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TVGuideActivity : BaseActivity() {

    private var binding: ActivityTvguideBinding? = null
    private var loginSharedPreferences: SharedPreferences? = null
    var ref: DatabaseReference? = null
    /**
     * Cleared in onCreate and on every category change.
     */
    var isChannelPlaying = false
    /**
     * After a load this holds the repository list with the two entries added at the front;
     * liveListDetailAvailable is then pointed at this same list object, not a copy.
     */
    var liveListDetail: ArrayList<LiveStreamCategoryIdDBModel>? = null
    var liveListDetailAvailable: ArrayList<LiveStreamCategoryIdDBModel>? = null
    /**
     * Time in milliseconds of the last up/down press that was let through, compared against
     * DpadPauseTime (250 ms).
     */
    private var DPADLastPressTime: Long = 0
    private val DpadPauseTime = 250
    private var liveStreamSelectedCategoryID: String? = null
    private var liveStreamSelectedCategoryName: String? = null
    /**
     * Written only through shouldBlockLeftRightDPADEvent(...).
     */
    var shouldBlockLeftRightDPADEvent = false


    /**
     * Back is handled in layers: an open sidebar closes first, then focus returns to the top, and
     * only then does the activity finish. With no fragment attached, the activity finishes at once.
     */
    private fun backPressed() {
        try {
            // The tag lookup is repeated for each call; an exception from the cast or from the
            // fragment is swallowed, so back then does nothing.
            if (supportFragmentManager != null && supportFragmentManager.findFragmentByTag("epg_fragment") != null) {
                if ((supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).checkSidebarIsOpen()) {
                    (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideOptionsSidebar(
                        true
                    )
                } else if ((supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).shouldResetFocusToTop()) {
                    resetFocusToTop()
                } else {
                    finish()
                }
            } else {
                finish()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * On API 33 and later the dispatcher callback handles back: full screen goes to the fragment's
     * own onBackPress, otherwise to the layered backPressed. Older versions get no callback and
     * depend on the KEYCODE_BACK branch of onKeyDown.
     */
    private fun handleBackPress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) {
                if (fullScreen()) {
                    onBackPressInActivity()
                } else {
                    backPressed()
                }
            }
        }
    }

    private fun loadCategoriesFromDB() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Repository reads and list building run off the main thread, and the selection and
            // fragment transaction below run back on Main once they finish.
            withContext(Dispatchers.IO) {
                try {
                    // Because liveListDetailAvailable shares its list with liveListDetail after an
                    // earlier load, this clear empties that earlier list.
                    liveListDetailAvailable?.clear()
                    liveListDetail = Common.repo?.getAllLiveCategories()
                    val getLiveTotalItemCount =
                        Common.repo?.getStreamsCount("live")
                    val categoryModel = LiveStreamCategoryIdDBModel()
                    val categoryModelFav = LiveStreamCategoryIdDBModel()

                    // Pseudo-categories "All" and "Favourites" are prepended to the list
                    categoryModel.liveStreamCategoryID = "0"
                    categoryModel.liveStreamCategoryName = resources.getString(R.string.all)
                    // If Common.repo is null, the count is null and this !! throws. The catch then
                    // leaves liveListDetailAvailable empty or null, so no fragment is loaded.
                    categoryModel.liveStreamCounter = getLiveTotalItemCount!!

                    categoryModelFav.liveStreamCategoryID = "-1"
                    categoryModelFav.liveStreamCategoryName = resources.getString(R.string.favourites)
                    categoryModelFav.liveStreamCounter = AppConst.liveFavouritesList.size


                    // Example: the repository returns [News, Sports], giving [All "0", Favourites
                    // "-1", News, Sports].
                    liveListDetail?.add(0, categoryModel)
                    liveListDetail?.add(1, categoryModelFav)

                    liveListDetailAvailable = liveListDetail

                } catch (_: Exception) {}
            }
            // In M3U mode this method attaches no fragment at all.
            if (Common.getCurrentAPPType(this@TVGuideActivity) != AppConst.TYPE_M3U) {
                if (liveListDetailAvailable != null && liveListDetailAvailable!!.isNotEmpty()) {
                    // Index 2 is the first real category, past the two added entries. With [All,
                    // Favourites, News, Sports] the size is 4, so News is chosen. With no real
                    // categories the size is 2, so All is chosen.
                    if (liveListDetailAvailable!!.size > 2) {
                        liveStreamSelectedCategoryID =
                            liveListDetailAvailable!![2]?.liveStreamCategoryID
                        liveStreamSelectedCategoryName =
                            liveListDetailAvailable!![2]?.liveStreamCategoryName

                    } else {
                        liveStreamSelectedCategoryID =
                            liveListDetailAvailable!![0]?.liveStreamCategoryID
                        liveStreamSelectedCategoryName =
                            liveListDetailAvailable!![0]?.liveStreamCategoryName
                    }

                    loadEPGFragment()
                }
            }
        }
    }

    private fun loadEPGFragment() {
        // The tag given here is the one every other lookup in this activity uses. commit()
        // schedules the transaction, so the fragment cannot be found by tag until it has run.
        supportFragmentManager.beginTransaction().replace(
            R.id.fragment_container,
            EpgFragment.newInstance(liveStreamSelectedCategoryID, liveStreamSelectedCategoryName),
            "epg_fragment"
        )
            .commit()
    }

    private fun resetFocusToTop() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).resetFocusToTop()
    }

    /**
     * No try block here, so a missing fragment makes the cast throw. The sidebar is hidden before
     * the scroll.
     */
    fun autoScrollToCurrentProgram() {

        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideOptionsSidebar(
            false
        )
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).autoScrollToBestProgramme()

    }

    fun checkLoaderisVisible(): Boolean {
        return try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).checkLoaderisVisible()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Drives key and back routing: when the fragment is missing this returns false, so the
     * activity's own handling applies.
     */
    fun fullScreen(): Boolean {
        return try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).isPlayerInFullScreen()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns 0 when the fragment is missing or throws; the time-of-day getter below does the
     * same.
     */
    fun getCurrentlySelectedEPGDaysFilterIndex(): Int {
        return try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).getCurrentlySelectedEPGDaysFilterIndex()
        } catch (e: Exception) {
            0
        }
    }

    fun getCurrentlySelectedEPGTimeOfDayFilterIndex(): Int {
        return try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).getCurrentlySelectedEPGTimeOfDayFilterIndex()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Unlike the index getters, this and the next getter are not wrapped, so they throw when no
     * fragment is attached.
     */
    fun getProgramGuideSelectedDate(): String {
        return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).programGuideSelectedDate
    }

    fun getProgramGuideSelectedTimeOfDay(): String {
        return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).programGuideSelectedTimeOfDay
    }

    fun handleCategoryClick(liveStreamCategoryID: String?, liveStreamCategoryName: String?) {
        // The new selection is stored even if the fragment call below fails, so a later
        // loadEPGFragment would start from it.
        liveStreamSelectedCategoryID = liveStreamCategoryID
        liveStreamSelectedCategoryName = liveStreamCategoryName
        isChannelPlaying = false
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).userChangedCategory(
                liveStreamSelectedCategoryID,
                liveStreamSelectedCategoryName,
                false
            )
        } catch (_: Exception) {
        }
    }

    fun hideShadowBehindDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideShadowBehindDialog()
    }

    fun onBackPressInActivity() {
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).onBackPress()
        } catch (_: Exception) {
        }
    }

    /**
     * The layout must be set before loadCategoriesFromDB, because the fragment transaction needs
     * R.id.fragment_container.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvguideBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        loginSharedPreferences =
            getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, MODE_PRIVATE)

        isChannelPlaying = false
        // A database reference is obtained only in Firebase storage mode; any failure leaves ref
        // null.
        if (Common.getAppStoragePreferenceMode(this) == AppConst.APP_STORAGE_PREF_MODE_FIREBASE) {
            try {
                ref = FirebaseDatabase.getInstance().reference
            } catch (_: Exception) {
            }
        }
        // Set before the fragment is attached by the asynchronous category load.
        AppConst.shouldAnimateFragmentOnResume = false
        loadCategoriesFromDB()
        handleBackPress()
    }

    @SuppressLint("GestureBackNavigation")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // In full screen the fragment's result is returned as is. If that call throws, control
        // falls through to super.onKeyDown.
        if (fullScreen()) {
            try {
                return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).onKeyDown(
                    keyCode,
                    event
                )
            } catch (_: Exception) {
            }
        } else {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {

                    // Throttle: a press at t=1000 is let through and recorded, one at t=1200 (200
                    // < 250) is consumed, and one at t=1300 (300 ms later) is let through.
                    // Consumed presses do not update the time, so a held key passes at most about
                    // once per 250 ms.
                    return if ((System.currentTimeMillis() - DPADLastPressTime) < DpadPauseTime) {
                        true
                    } else {
                        DPADLastPressTime = System.currentTimeMillis()
                        // Returning false lets the framework move focus normally.
                        false
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    return if ((System.currentTimeMillis() - DPADLastPressTime) < DpadPauseTime) {
                        true
                    } else {
                        DPADLastPressTime = System.currentTimeMillis()
                        try {
                            // && binds tighter than ||, so this checks whether focus is on either
                            // the day filter or the time-of-day filter.
                            if (currentFocus != null && currentFocus!!.id == R.id.programguide_day_filter || currentFocus != null && currentFocus!!.id == R.id.programguide_time_of_day_filter) {
                                if ((supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).programGuideGrid != null) {
                                    (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).programGuideGrid?.requestFocus()
                                }
                                // The press is consumed whenever focus was on a filter, even if
                                // the grid was null and got no focus.
                                return true
                            }
                        } catch (_: Exception) {

                        }
                        false
                    }

                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    try {

                        // When focus is on jump-to-live, the day filter or the time-of-day filter,
                        // left is always consumed, so focus never leaves these views leftward. In
                        // left-to-right locales it also closes an open sidebar.
                        if (currentFocus != null && currentFocus!!.id == R.id.cl_jump_to_live || currentFocus != null && currentFocus!!.id == R.id.cl_day_filter || currentFocus != null && currentFocus!!.id == R.id.cl_time_of_day) {

                            if (!Common.isSelectedLocaleRTL(this)) {
                                if ((supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).checkSidebarIsOpen()) {
                                    (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideOptionsSidebar(
                                        true
                                    )
                                }
                            }
                            return true
                        }
                    } catch (e: java.lang.Exception) {

                    }
                    return false

                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    try {

                        // Mirror of the left branch: for right-to-left locales, right closes an
                        // open sidebar, and it is consumed on those three views in every locale.
                        if (currentFocus != null && currentFocus!!.id == R.id.cl_jump_to_live || currentFocus != null && currentFocus!!.id == R.id.cl_day_filter || currentFocus != null && currentFocus!!.id == R.id.cl_time_of_day) {

                            if (Common.isSelectedLocaleRTL(this)) {
                                if ((supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).checkSidebarIsOpen()) {
                                    (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideOptionsSidebar(
                                        true
                                    )
                                }
                            }
                            return true

                        }
                    } catch (_: Exception) {

                    }
                    return false
                }

                KeyEvent.KEYCODE_BACK -> {
                    // The layered back logic runs first, then the default key handling still gets
                    // the event.
                    backPressed()
                    return super.onKeyDown(keyCode, event)
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Outside full screen, and when the fragment call throws, every key-up is reported as handled
     * and super.onKeyUp is never called.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return try {
            if (fullScreen()) {
                (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).onKeyUp(
                    keyCode,
                    event
                )
            } else true
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Silently does nothing when the fragment is missing; the time-of-day setter below behaves the
     * same way.
     */
    fun setCurrentlySelectedEPGDaysFilterIndex(position: Int) {
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).setCurrentlySelectedEPGDaysFilterIndex(
                position
            )
        } catch (_: Exception) {
        }
    }

    fun setCurrentlySelectedEPGTimeOfDayFilterIndex(position: Int) {
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).setCurrentlySelectedEPGTimeOfDayFilterIndex(
                position
            )
        } catch (_: Exception) {
        }
    }

    fun shouldBlockLeftRightDPADEvent(shouldBlockLeftRightEvent: Boolean) {
        shouldBlockLeftRightDPADEvent = shouldBlockLeftRightEvent
    }

    /**
     * This and the next two methods are not wrapped, so they throw when no fragment is attached.
     */
    fun showProgramGuideDateDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).showEPGDaysDialog()
    }

    fun showProgramGuideTimeOfDayDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).showEPGTimeOfDayDialog()
    }

    fun showShadowBehindDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).showShadowBehindDialog()
    }


    companion object {
        const val SELECTED_CATEGORY_ID = "SELECTED_CATEGORY_ID"
        const val SELECTED_CATEGORY_NAME = "SELECTED_CATEGORY_NAME"
    }

}
