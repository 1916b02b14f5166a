/*
 * Checks under Robolectric that the generated view binding classes inflate or bind their layouts
 * under the app theme and expose each view under its resource id. The first test covers inflating
 * without a parent, with a parent and attached, and with a parent but not attached, as well as
 * binding views inflated by the helper. The second test checks that binding a view without the
 * expected child fails and names that child's id.
 */
package nl.vallelix.vallelix.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import nl.vallelix.candid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /**
     * The layouts are inflated with the app theme, so the theme attributes they use resolve.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val inflater = LayoutInflater.from(context)
    private val parent = FrameLayout(context)

    /**
     * Inflating with attachToRoot false gives the view layout params from parent without adding
     * it.
     */
    private fun inflate(layout: Int) = inflater.inflate(layout, parent, false)

    @Test
    fun everyBindingFindsItsViews() {
        FragmentSimpleListBinding.inflate(inflater).run {
            // In this layout the root view itself has the content id.
            assertSame(root, content)
            // horizontalProgressBar is the binding of an included layout, and the id sits on its
            // own view field.
            assertEquals(R.id.horizontalProgressBar, horizontalProgressBar.horizontalProgressBar.id)
            assertEquals(R.id.refreshLayout, refreshLayout.id)
        }
        assertEquals(R.id.usersViewPager, FragmentTabbedUserListBinding.inflate(inflater).usersViewPager.id)
        FragmentTaskCreateBinding.inflate(inflater).run {
            assertEquals(R.id.taskTitleEditText, taskTitleEditText.id)
            assertEquals(R.id.divider2, divider2.root.id)
        }
        RowTaskBinding.inflate(inflater, parent, true).run {
            // The parent is new for each test instance and nothing else is added, so the attached
            // row is child 0.
            assertSame(root, parent.getChildAt(0))
            assertEquals(R.id.titleTextView, titleTextView.id)
            assertTrue(assigneeAvatar.target.view === assigneeAvatar)
        }
        assertEquals(R.id.titleTextView, RowTitleBinding.inflate(inflater, parent, false).titleTextView.id)
        assertEquals(R.id.searchSectionTextView, SectionSearchResultBinding.inflate(inflater, parent, false).searchSectionTextView.id)
        assertEquals(R.id.invitee_image, ViewEventAvatarTileBinding.inflate(inflater, parent, false).inviteeImage.id)
        assertEquals(R.id.membership_action_button, ViewGroupMembershipTileBinding.inflate(inflater, parent, false).membershipActionButton.id)
        assertEquals(R.id.emptyTasksAnimationView, TasksEmptyViewBinding.bind(inflate(R.layout.tasks_empty_view)).emptyTasksAnimationView.id)
        assertEquals(R.id.imageView, TimelineEmptyViewBinding.bind(inflate(R.layout.timeline_empty_view)).imageView.id)
        assertEquals(R.id.emptyDescriptionTextView, UserListEmptyViewBinding.bind(inflate(R.layout.user_list_empty_view)).emptyDescriptionTextView.id)
        assertEquals(R.id.author_header, ViewChildNewsAuthorBinding.bind(inflate(R.layout.view_child_news_author)).authorHeader.id)
        assertEquals(R.id.headerOptionsCompatImageButton, ViewChildNewsCoverBinding.bind(inflate(R.layout.view_child_news_cover)).headerOptionsCompatImageButton.id)
    }

    @Test
    fun bindFailsNamingTheMissingView() {
        // An empty LinearLayout has no child with the id, so bind cannot find the view.
        val error = runCatching { UserListEmptyViewBinding.bind(LinearLayout(context)) }.exceptionOrNull()
        assertTrue(error is NullPointerException)
        // The message ends with the resource name of the view that is missing.
        assertTrue(error!!.message!!.endsWith("id/emptyDescriptionTextView"))
    }
}
