/*
 * Shows images full screen. Its companion builds the start intent with the opening position and
 * the urls and names as two parallel string arrays.
 */
package com.vallelix.feature.file.detail

import android.content.Context
import android.content.Intent
import com.vallelix.ui.activities.ExtrasActivity

class FullscreenImageActivity : ExtrasActivity() {
    /**
     * The lists travel as arrays, so the extras are read back as string arrays, not lists.
     */
    companion object {
        /** The images in order, opened at [position]. */
        fun getStartIntent(context: Context, position: Int, imageUrls: List<String>, imageNames: List<String>): Intent =
            Intent(context, FullscreenImageActivity::class.java).putExtra("position", position)
                .putExtra("imageUrls", imageUrls.toTypedArray()).putExtra("imageNames", imageNames.toTypedArray())
    }
}
