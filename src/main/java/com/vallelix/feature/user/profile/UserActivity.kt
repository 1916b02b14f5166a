/*
 * Shows a user's profile, opened through an intent that carries the user and their network.
 */
package com.vallelix.feature.user.profile

import android.content.Context
import android.content.Intent
import com.vallelix.ui.activities.ExtrasActivity

class UserActivity : ExtrasActivity() {
    companion object {
        /**
         * The network eid goes under EXTRA_NETWORK_EID, the user eid under the key "userEid".
         */
        fun getStartIntent(context: Context, networkEid: String, userEid: String): Intent =
            Intent(context, UserActivity::class.java).putExtra(EXTRA_NETWORK_EID, networkEid).putExtra("userEid", userEid)
    }
}
