package com.vallelix.feature.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import nl.vallelix.candid.R

/** The new-features screen the about screen opens; its content is outside this app. */
class NewFeaturesFragment : Fragment() {
    /**
     * A plain TextView built in code with no layout file; its context comes from the inflater so
     * the theme applies.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setText(R.string.NEW_FEATURES_TEXT) }
}
