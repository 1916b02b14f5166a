/*
 * Builds the intent that opens the video screen, with the video's url and file name as its extras.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent

class VideoActivity : ExtrasActivity() {
    companion object {
        fun getStartIntentForVideo(context: Context, url: String, fileName: String): Intent =
            Intent(context, VideoActivity::class.java).putExtra("url", url).putExtra("fileName", fileName)
    }
}
