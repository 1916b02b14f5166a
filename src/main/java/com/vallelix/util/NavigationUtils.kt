package com.vallelix.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.vallelix.extensions.startActivityOrInform

object NavigationUtils {
    /** Opens [uri] in the app that handles it; an empty uri opens nothing. */
    fun launchExternalUri(context: Context, uri: String?) {
        if (uri.isNullOrEmpty()) return
        // ACTION_VIEW lets the system choose the handler by the uri's scheme.
        context.startActivityOrInform(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }
}
