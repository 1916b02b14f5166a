/*
 * Builds the intent that opens the group screen, with the network and group eids as its extras.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent

class GroupActivity : ExtrasActivity() {
    companion object {
        fun getStartIntent(context: Context, networkEid: String, groupEid: String): Intent =
            Intent(context, GroupActivity::class.java).putExtra(EXTRA_NETWORK_EID, networkEid).putExtra("groupEid", groupEid)
    }
}
