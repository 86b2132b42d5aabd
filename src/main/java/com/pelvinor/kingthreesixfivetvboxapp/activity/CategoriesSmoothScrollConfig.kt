/*
 * Sets how the categories DpadRecyclerView smooth-scrolls: every scroll uses the supplied linear
 * interpolator and the same duration, whatever the target position or distance.
 */
package com.pelvinor.kingthreesixfivetvboxapp.activity

import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

import com.rubensousa.dpadrecyclerview.DpadRecyclerView

class CategoriesSmoothScrollConfig(private val linearInterpolator: LinearInterpolator) : DpadRecyclerView.SmoothScrollByBehavior {
    override fun configSmoothScrollByInterpolator(position: Int, distance: Int): Interpolator {
        return linearInterpolator
    }

    override fun configSmoothScrollByDuration(position: Int, distance: Int): Int {
        // With a fixed 150 and linear easing, a longer distance is simply covered at a higher
        // constant speed.
        return 150
    }
}
