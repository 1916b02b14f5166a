/*
 * Holds typed references to the views of the task detail layout, so the screen never looks them up
 * itself. inflate creates the layout and hands its root to bind. bind finds every view by id,
 * wraps the included message body in its own binding, and passes the results to the private
 * constructor. The constructor is called only from bind, so the checks there are what back the
 * non-null fields.
 */
package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import nl.vallelix.candid.R;

/**
 * View binding for fragment_task_detail; every field is non-null once bind returns, since bind
 * throws instead of leaving any view unset.
 */
public final class FragmentTaskDetailBinding implements ViewBinding {
  /**
   * getRoot returns this field. It is the layout root itself, cast to FrameLayout in bind.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The fields are public and final: the screen reads them directly, and each keeps pointing to
   * the same view for the life of the binding.
   */
  @NonNull
  public final ImageView assigneeChevronImageView;

  @NonNull
  public final LinearLayout assigneeClickContainer;

  @NonNull
  public final ImageView assigneeImageView;

  @NonNull
  public final TextView assigneeNameTextView;

  @NonNull
  public final LinearLayout assigneesClickContainer;

  @NonNull
  public final TextView assigneesCompletedByTextView;

  @NonNull
  public final RecyclerView attachmentsRecyclerView;

  @NonNull
  public final TextView authorTextView;

  /**
   * bind checks only that this view exists and is a FrameLayout, not what it holds.
   */
  @NonNull
  public final FrameLayout commentListFrameLayout;

  @NonNull
  public final LinearLayout completedByClickContainer;

  @NonNull
  public final ImageView completedByImageView;

  @NonNull
  public final TextView completedByLabelTextView;

  @NonNull
  public final TextView completedByNameTextView;

  @NonNull
  public final FrameLayout composeCommentContainer;

  @NonNull
  public final LinearLayout containerLayout;

  @NonNull
  public final TextView dateCreatedTextView;

  @NonNull
  public final ImageView dueDateImageView;

  @NonNull
  public final TextView dueDateLabelTextView;

  @NonNull
  public final TextView dueDateTextView;

  /**
   * Nested binding for the included message body layout; bind wraps the found view with
   * ViewMessageBodyBinding.bind.
   */
  @NonNull
  public final ViewMessageBodyBinding messageBodyView;

  @NonNull
  public final ContentLoadingProgressBar progressBar;

  /**
   * This layout is found by id under the root; it is not the root itself.
   */
  @NonNull
  public final SwipeRefreshLayout pullToRefreshLayout;

  @NonNull
  public final AppCompatCheckBox taskStatusCheckBox;

  /**
   * bind calls this only after every lookup has succeeded, so no argument arrives null. The
   * constructor stores them and does no checks of its own.
   */
  private FragmentTaskDetailBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView assigneeChevronImageView, @NonNull LinearLayout assigneeClickContainer,
      @NonNull ImageView assigneeImageView, @NonNull TextView assigneeNameTextView,
      @NonNull LinearLayout assigneesClickContainer, @NonNull TextView assigneesCompletedByTextView,
      @NonNull RecyclerView attachmentsRecyclerView, @NonNull TextView authorTextView,
      @NonNull FrameLayout commentListFrameLayout, @NonNull LinearLayout completedByClickContainer,
      @NonNull ImageView completedByImageView, @NonNull TextView completedByLabelTextView,
      @NonNull TextView completedByNameTextView, @NonNull FrameLayout composeCommentContainer,
      @NonNull LinearLayout containerLayout, @NonNull TextView dateCreatedTextView,
      @NonNull ImageView dueDateImageView, @NonNull TextView dueDateLabelTextView,
      @NonNull TextView dueDateTextView, @NonNull ViewMessageBodyBinding messageBodyView,
      @NonNull ContentLoadingProgressBar progressBar,
      @NonNull SwipeRefreshLayout pullToRefreshLayout,
      @NonNull AppCompatCheckBox taskStatusCheckBox) {
    this.rootView = rootView;
    this.assigneeChevronImageView = assigneeChevronImageView;
    this.assigneeClickContainer = assigneeClickContainer;
    this.assigneeImageView = assigneeImageView;
    this.assigneeNameTextView = assigneeNameTextView;
    this.assigneesClickContainer = assigneesClickContainer;
    this.assigneesCompletedByTextView = assigneesCompletedByTextView;
    this.attachmentsRecyclerView = attachmentsRecyclerView;
    this.authorTextView = authorTextView;
    this.commentListFrameLayout = commentListFrameLayout;
    this.completedByClickContainer = completedByClickContainer;
    this.completedByImageView = completedByImageView;
    this.completedByLabelTextView = completedByLabelTextView;
    this.completedByNameTextView = completedByNameTextView;
    this.composeCommentContainer = composeCommentContainer;
    this.containerLayout = containerLayout;
    this.dateCreatedTextView = dateCreatedTextView;
    this.dueDateImageView = dueDateImageView;
    this.dueDateLabelTextView = dueDateLabelTextView;
    this.dueDateTextView = dueDateTextView;
    this.messageBodyView = messageBodyView;
    this.progressBar = progressBar;
    this.pullToRefreshLayout = pullToRefreshLayout;
    this.taskStatusCheckBox = taskStatusCheckBox;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, so callers get the root's own type
   * without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTaskDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes have nothing to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTaskDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned root is the layout's own root; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_task_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view throws after the root has already been added to
    // parent.
    return bind(root);
  }

  /**
   * Looks up each required view under rootView in a fixed order and fails on the first missing
   * one; rootView must be the FrameLayout root of this layout, or the cast throws
   * ClassCastException.
   */
  @NonNull
  public static FragmentTaskDetailBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error.
    int id;
    // Each failed lookup breaks out of this labeled block to the shared error code after it. The
    // block ends only through the return inside it or through a break.
    missingId: {
      // findViewById casts to the declared type, so a view of another class under this id throws
      // ClassCastException here rather than returning null.
      id = R.id.assigneeChevronImageView;
      ImageView assigneeChevronImageView = rootView.findViewById(id);
      if (assigneeChevronImageView == null) {
        break missingId;
      }

      id = R.id.assigneeClickContainer;
      LinearLayout assigneeClickContainer = rootView.findViewById(id);
      if (assigneeClickContainer == null) {
        break missingId;
      }

      id = R.id.assigneeImageView;
      ImageView assigneeImageView = rootView.findViewById(id);
      if (assigneeImageView == null) {
        break missingId;
      }

      id = R.id.assigneeNameTextView;
      TextView assigneeNameTextView = rootView.findViewById(id);
      if (assigneeNameTextView == null) {
        break missingId;
      }

      id = R.id.assigneesClickContainer;
      LinearLayout assigneesClickContainer = rootView.findViewById(id);
      if (assigneesClickContainer == null) {
        break missingId;
      }

      id = R.id.assigneesCompletedByTextView;
      TextView assigneesCompletedByTextView = rootView.findViewById(id);
      if (assigneesCompletedByTextView == null) {
        break missingId;
      }

      id = R.id.attachmentsRecyclerView;
      RecyclerView attachmentsRecyclerView = rootView.findViewById(id);
      if (attachmentsRecyclerView == null) {
        break missingId;
      }

      id = R.id.authorTextView;
      TextView authorTextView = rootView.findViewById(id);
      if (authorTextView == null) {
        break missingId;
      }

      id = R.id.commentListFrameLayout;
      FrameLayout commentListFrameLayout = rootView.findViewById(id);
      if (commentListFrameLayout == null) {
        break missingId;
      }

      id = R.id.completedByClickContainer;
      LinearLayout completedByClickContainer = rootView.findViewById(id);
      if (completedByClickContainer == null) {
        break missingId;
      }

      id = R.id.completedByImageView;
      ImageView completedByImageView = rootView.findViewById(id);
      if (completedByImageView == null) {
        break missingId;
      }

      id = R.id.completedByLabelTextView;
      TextView completedByLabelTextView = rootView.findViewById(id);
      if (completedByLabelTextView == null) {
        break missingId;
      }

      id = R.id.completedByNameTextView;
      TextView completedByNameTextView = rootView.findViewById(id);
      if (completedByNameTextView == null) {
        break missingId;
      }

      id = R.id.composeCommentContainer;
      FrameLayout composeCommentContainer = rootView.findViewById(id);
      if (composeCommentContainer == null) {
        break missingId;
      }

      id = R.id.containerLayout;
      LinearLayout containerLayout = rootView.findViewById(id);
      if (containerLayout == null) {
        break missingId;
      }

      id = R.id.dateCreatedTextView;
      TextView dateCreatedTextView = rootView.findViewById(id);
      if (dateCreatedTextView == null) {
        break missingId;
      }

      id = R.id.dueDateImageView;
      ImageView dueDateImageView = rootView.findViewById(id);
      if (dueDateImageView == null) {
        break missingId;
      }

      id = R.id.dueDateLabelTextView;
      TextView dueDateLabelTextView = rootView.findViewById(id);
      if (dueDateLabelTextView == null) {
        break missingId;
      }

      id = R.id.dueDateTextView;
      TextView dueDateTextView = rootView.findViewById(id);
      if (dueDateTextView == null) {
        break missingId;
      }

      // Looked up as a plain View because it is an include; the nested binding made from it covers
      // the views inside.
      id = R.id.messageBodyView;
      View messageBodyView = rootView.findViewById(id);
      if (messageBodyView == null) {
        break missingId;
      }
      // The nested binding becomes the messageBodyView field. Anything thrown by this call leaves
      // bind directly, without passing through the missing-id message.
      ViewMessageBodyBinding binding_messageBodyView = ViewMessageBodyBinding.bind(messageBodyView);

      id = R.id.progressBar;
      ContentLoadingProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.pullToRefreshLayout;
      SwipeRefreshLayout pullToRefreshLayout = rootView.findViewById(id);
      if (pullToRefreshLayout == null) {
        break missingId;
      }

      id = R.id.taskStatusCheckBox;
      AppCompatCheckBox taskStatusCheckBox = rootView.findViewById(id);
      if (taskStatusCheckBox == null) {
        break missingId;
      }

      // Reached only when all 23 lookups found a view. The root is cast last, so a missing child
      // is reported before a wrong root type.
      return new FragmentTaskDetailBinding((FrameLayout) rootView, assigneeChevronImageView,
          assigneeClickContainer, assigneeImageView, assigneeNameTextView, assigneesClickContainer,
          assigneesCompletedByTextView, attachmentsRecyclerView, authorTextView,
          commentListFrameLayout, completedByClickContainer, completedByImageView,
          completedByLabelTextView, completedByNameTextView, composeCommentContainer,
          containerLayout, dateCreatedTextView, dueDateImageView, dueDateLabelTextView,
          dueDateTextView, binding_messageBodyView, progressBar, pullToRefreshLayout,
          taskStatusCheckBox);
    }
    // id is always assigned here, since every break follows an assignment. getResourceName turns
    // it into the package:type/name form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The lookups run in a fixed order, so a layout lacking both the author and the date views
    // reports only the author view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
