package com.pelvinor.kingthreesixfivetvboxapp.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.pelvinor.kingthreesixfivetvboxapp.R

/** Binding of activity_tvguide.xml, whose root is the guide's fragment container. */
class ActivityTvguideBinding private constructor(val root: FrameLayout) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityTvguideBinding =
            ActivityTvguideBinding(inflater.inflate(R.layout.activity_tvguide, null, false) as FrameLayout)
    }
}
