/*
 * Receives the channels DpadRecyclerView's layout-completed callbacks and takes no action on them.
 */
package com.pelvinor.kingthreesixfivetvboxapp.activity

import androidx.recyclerview.widget.RecyclerView

import com.rubensousa.dpadrecyclerview.DpadRecyclerView

class ChannelsLayoutListener : DpadRecyclerView.OnLayoutCompletedListener {
    override fun onLayoutCompleted(state: RecyclerView.State) {
    }
}
