package com.vallelix.api

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/** The app's entry to Glide, in the shape of Glide's generated API. */
object GlideApp {
    /**
     * Requests follow the lifecycle of the fragment or activity that holds the view.
     */
    fun with(view: View): RequestManager = Glide.with(view)
}
