// Stand-in for the DpadRecyclerView library (com.rubensousa.dpadrecyclerview), which no registry
// here serves: a RecyclerView with a vertical LinearLayoutManager that tells its layout listeners
// when a layout completes and lets a smooth-scroll config choose each scroll's duration and
// interpolator.
package com.rubensousa.dpadrecyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class DpadRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    /** Told when a layout pass has completed. */
    interface OnLayoutCompletedListener {
        fun onLayoutCompleted(state: RecyclerView.State)
    }

    /** Chooses the interpolator and the duration of a smooth scroll. */
    interface SmoothScrollByBehavior {
        fun configSmoothScrollByInterpolator(position: Int, distance: Int): Interpolator
        fun configSmoothScrollByDuration(position: Int, distance: Int): Int
    }

    private val layoutListeners = ArrayList<OnLayoutCompletedListener>()
    private var smoothScrollConfig: SmoothScrollByBehavior? = null

    init {
        layoutManager = object : LinearLayoutManager(context) {
            override fun onLayoutCompleted(state: State) {
                super.onLayoutCompleted(state)
                layoutListeners.forEach { it.onLayoutCompleted(state) }
            }
        }
    }

    fun addOnLayoutCompletedListener(listener: OnLayoutCompletedListener) {
        layoutListeners.add(listener)
    }

    fun setSmoothScrollBehavior(config: SmoothScrollByBehavior?) {
        smoothScrollConfig = config
    }

    /** Scrolls so that the row at position comes to the top, as the config says. */
    override fun smoothScrollToPosition(position: Int) {
        val child = layoutManager?.findViewByPosition(position)
        val config = smoothScrollConfig
        if (child == null || config == null) {
            scrollToPosition(position)
            return
        }
        val distance = child.top - paddingTop
        smoothScrollBy(
            0, distance,
            config.configSmoothScrollByInterpolator(position, distance),
            config.configSmoothScrollByDuration(position, distance)
        )
    }
}
