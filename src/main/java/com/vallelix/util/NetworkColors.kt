package com.vallelix.util

import android.graphics.Color
import android.view.Menu

/** The colours the screens take from the network's branding: the one the app ships with. */
class NetworkColors(val toolbarBgColor: Int, val toolbarTextColor: Int) {
    companion object {
        val instance = NetworkColors(Color.rgb(0x1E, 0x5A, 0xA8), Color.WHITE)
    }
}

object NetworkColorUtils {
    /** Tints the icons of [menu] with the toolbar's text colour, so they show on its background. */
    fun setMenuIconsTint(menu: Menu) {
        for (i in 0 until menu.size()) {
            // mutate() keeps the tint off the drawable state that other users of the same resource
            // share.
            menu.getItem(i).icon?.mutate()?.setTint(NetworkColors.instance.toolbarTextColor)
        }
    }
}
