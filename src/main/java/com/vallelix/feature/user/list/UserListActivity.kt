package com.vallelix.feature.user.list

import android.content.Context
import android.content.Intent
import com.vallelix.ui.activities.ExtrasActivity

class UserListActivity : ExtrasActivity() {
    /**
     * The two counts travel as Int extras beside taskEid under literal keys, which the reading
     * side must match exactly.
     */
    companion object {
        /** The assignees of a split task, with how many completed it and how many did not. */
        fun getTaskAssigneesIntent(context: Context, taskEid: String, completedByCount: Int, notCompletedByCount: Int): Intent =
            Intent(context, UserListActivity::class.java).putExtra("taskEid", taskEid)
                .putExtra("completedByCount", completedByCount).putExtra("notCompletedByCount", notCompletedByCount)
    }
}
