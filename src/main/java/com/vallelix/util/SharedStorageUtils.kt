/*
 * Reads and writes app settings in one private SharedPreferences file. It holds the network and
 * account ids as nullable strings and a Mixpanel tracking switch; each setter writes through
 * apply.
 */
package com.vallelix.util

import android.content.Context

/** App settings kept in the "shared_storage" SharedPreferences; with no sign-in, the ids are set here. */
class SharedStorageUtils(context: Context) {
    private val prefs = context.getSharedPreferences("shared_storage", Context.MODE_PRIVATE)

    /**
     * Setting null is the same as removing the key in SharedPreferences, so the getter then
     * returns null again.
     */
    var networkEid: String?
        get() = prefs.getString(KEY_NETWORK_EID, null)
        set(value) = prefs.edit().putString(KEY_NETWORK_EID, value).apply()

    var accountId: String?
        get() = prefs.getString(KEY_ACCOUNT_ID, null)
        set(value) = prefs.edit().putString(KEY_ACCOUNT_ID, value).apply()

    /**
     * Defaults to true, so tracking stays on until storeMixpanelTrackingEnabled(false) has been
     * called.
     */
    fun isMixpanelTrackingEnabled(): Boolean = prefs.getBoolean(KEY_MIXPANEL_TRACKING, true)

    fun storeMixpanelTrackingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_MIXPANEL_TRACKING, enabled).apply()
    }

    private companion object {
        const val KEY_NETWORK_EID = "network_eid"
        const val KEY_ACCOUNT_ID = "account_id"
        const val KEY_MIXPANEL_TRACKING = "mixpanel_tracking_enabled"
    }
}
