/*
 * Holds typed references to the task row's child views so callers reach each one without repeated
 * lookups. inflate builds the row from its layout resource, adds it to a parent when asked, and
 * hands it to bind. bind finds each required child by id, throws a NullPointerException naming the
 * first id it cannot find, and otherwise builds the immutable holder. The root view is both the
 * result of getRoot and taskContainerLayout, so both refer to one object.
 */
package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import com.vallelix.ui.view.imageView.AvatarImageView;

import nl.vallelix.candid.R;

public final class RowTaskBinding implements ViewBinding {
    /**
     * Same object as taskContainerLayout once built through bind; the field is final, so getRoot
     * always returns that one view.
     */
    private final LinearLayoutCompat rootView;

    public final AvatarImageView assigneeAvatar;

    public final TextView assignmentTextView;

    public final ImageView attachmentsImageView;

    public final ImageView attachmentsImageViewNew;

    public final TextView completedByTextView;

    public final AppCompatCheckBox completedCheckBox;

    public final FrameLayout completedCheckBoxContainer;

    public final TextView dueDateTextView;

    public final ImageView sharedTaskIcon;

    public final ImageView splitTaskIcon;

    /**
     * Not looked up by id: bind stores the root itself here, so changes made through this field
     * act on the whole row.
     */
    public final LinearLayoutCompat taskContainerLayout;

    public final LinearLayoutCompat taskContentLayout;

    public final ImageView taskMoreIcon;

    public final TextView titleTextView;

    /**
     * Private, so instances come only from bind, which passes a non-null value for every view
     * argument.
     */
    private RowTaskBinding(LinearLayoutCompat rootView, AvatarImageView assigneeAvatar, TextView assignmentTextView,
            ImageView attachmentsImageView, ImageView attachmentsImageViewNew, TextView completedByTextView,
            AppCompatCheckBox completedCheckBox, FrameLayout completedCheckBoxContainer, TextView dueDateTextView,
            ImageView sharedTaskIcon, ImageView splitTaskIcon, LinearLayoutCompat taskContainerLayout,
            LinearLayoutCompat taskContentLayout, ImageView taskMoreIcon, TextView titleTextView) {
        this.rootView = rootView;
        this.assigneeAvatar = assigneeAvatar;
        this.assignmentTextView = assignmentTextView;
        this.attachmentsImageView = attachmentsImageView;
        this.attachmentsImageViewNew = attachmentsImageViewNew;
        this.completedByTextView = completedByTextView;
        this.completedCheckBox = completedCheckBox;
        this.completedCheckBoxContainer = completedCheckBoxContainer;
        this.dueDateTextView = dueDateTextView;
        this.sharedTaskIcon = sharedTaskIcon;
        this.splitTaskIcon = splitTaskIcon;
        this.taskContainerLayout = taskContainerLayout;
        this.taskContentLayout = taskContentLayout;
        this.taskMoreIcon = taskMoreIcon;
        this.titleTextView = titleTextView;
    }

    @NonNull
    @Override
    public LinearLayoutCompat getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout using the provided inflater and parent
     *
     * @param inflater the layout inflater
     * @param parent the parent view group
     * @param attachToParent whether to attach to parent
     */
    @NonNull
    public static RowTaskBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attachToParent false lets the inflater use parent only to build the
        // root's layout parameters; the view is added by hand below, and parent is dereferenced
        // only when attachToParent is true.
        View root = inflater.inflate(R.layout.row_task, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after any addView, so if a child is missing the exception is thrown with
        // the row already added to parent.
        return bind(root);
    }

    /**
     * Binds the layout to a view in a view hierarchy
     *
     * @param rootView the view to bind the layout on
     */
    @NonNull
    public static RowTaskBinding bind(@NonNull View rootView) {
        // Set before each lookup, so after a break it still names the view that was not found,
        // which the code after the block reports.
        int id;
        // Each failed lookup breaks out of this labelled block, skipping the return and falling
        // through to the throw. Checks run in a fixed order and stop at the first miss, so later
        // views are not checked. For example, if assigneeAvatar is found but assignmentTextView is
        // not, id stays R.id.assignmentTextView and the message names that entry.
        missingId: {
            id = R.id.assigneeAvatar;
            // findViewById searches the root and its descendants and casts its generic result to
            // the declared type on assignment, so a view with this id but an unrelated class fails
            // with ClassCastException rather than the missing-view error.
            AvatarImageView assigneeAvatar = rootView.findViewById(id);
            if (assigneeAvatar == null) {
                break missingId;
            }

            id = R.id.assignmentTextView;
            TextView assignmentTextView = rootView.findViewById(id);
            if (assignmentTextView == null) {
                break missingId;
            }

            id = R.id.attachmentsImageView;
            ImageView attachmentsImageView = rootView.findViewById(id);
            if (attachmentsImageView == null) {
                break missingId;
            }

            id = R.id.attachmentsImageViewNew;
            ImageView attachmentsImageViewNew = rootView.findViewById(id);
            if (attachmentsImageViewNew == null) {
                break missingId;
            }

            id = R.id.completedByTextView;
            TextView completedByTextView = rootView.findViewById(id);
            if (completedByTextView == null) {
                break missingId;
            }

            id = R.id.completedCheckBox;
            AppCompatCheckBox completedCheckBox = rootView.findViewById(id);
            if (completedCheckBox == null) {
                break missingId;
            }

            id = R.id.completedCheckBoxContainer;
            FrameLayout completedCheckBoxContainer = rootView.findViewById(id);
            if (completedCheckBoxContainer == null) {
                break missingId;
            }

            id = R.id.dueDateTextView;
            TextView dueDateTextView = rootView.findViewById(id);
            if (dueDateTextView == null) {
                break missingId;
            }

            id = R.id.sharedTaskIcon;
            ImageView sharedTaskIcon = rootView.findViewById(id);
            if (sharedTaskIcon == null) {
                break missingId;
            }

            id = R.id.splitTaskIcon;
            ImageView splitTaskIcon = rootView.findViewById(id);
            if (splitTaskIcon == null) {
                break missingId;
            }

            // The root itself serves as the task container layout
            LinearLayoutCompat taskContainerLayout = (LinearLayoutCompat) rootView;

            // By this point the root has already been cast, so a root that is not a
            // LinearLayoutCompat fails with ClassCastException before these last three views are
            // checked.
            id = R.id.taskContentLayout;
            LinearLayoutCompat taskContentLayout = rootView.findViewById(id);
            if (taskContentLayout == null) {
                break missingId;
            }

            id = R.id.taskMoreIcon;
            ImageView taskMoreIcon = rootView.findViewById(id);
            if (taskMoreIcon == null) {
                break missingId;
            }

            id = R.id.titleTextView;
            TextView titleTextView = rootView.findViewById(id);
            if (titleTextView == null) {
                break missingId;
            }

            // The root is passed twice, once as the root and once as taskContainerLayout.
            return new RowTaskBinding(taskContainerLayout, assigneeAvatar, assignmentTextView,
                    attachmentsImageView, attachmentsImageViewNew, completedByTextView, completedCheckBox,
                    completedCheckBoxContainer, dueDateTextView, sharedTaskIcon, splitTaskIcon,
                    taskContainerLayout, taskContentLayout, taskMoreIcon, titleTextView);
        }
        // getResourceName turns the numeric id into its package:type/entry name so the message is
        // readable; the error is a NullPointerException even though nothing was dereferenced.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
