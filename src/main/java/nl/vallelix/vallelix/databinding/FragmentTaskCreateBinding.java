/*
 * Gives typed access to the fragment_task_create layout under a FrameLayout root. It exposes the
 * title and description inputs, the assignee and group selection views, the due-date views, the
 * attachment button and lists, and two included divider layouts. inflate builds the views without
 * attaching them, adds them to the parent if asked, then calls bind. bind looks up every child in
 * a fixed order. It either builds the holder with all of them or throws a NullPointerException
 * naming the first one not found. Fields are final and set once, so a holder always refers to the
 * views of a single inflation.
 */
package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.vallelix.ui.view.imageView.AvatarImageView;

import nl.vallelix.candid.R;

public final class FragmentTaskCreateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A ConstraintLayout Group: setting its visibility applies to the views it references, so the
   * Group fields here switch sets of views on or off together.
   */
  @NonNull
  public final Group assignToGroup;

  @NonNull
  public final Group assignToIdGroup;

  @NonNull
  public final TextView assignToTextView;

  @NonNull
  public final TextView assignedToNameTextView;

  @NonNull
  public final ImageButton attachImageButton;

  @NonNull
  public final ScrollView attachmentContainer;

  /**
   * Typed as plain View, so any widget class at this id is accepted; descriptionDivider and
   * recipientSelectionContainer work the same way.
   */
  @NonNull
  public final View attachmentDivider;

  /**
   * The view at this id must be an AvatarImageView, or the typed lookup in bind fails with a
   * ClassCastException.
   */
  @NonNull
  public final AvatarImageView avatarImageView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ImageButton dateSelectionClearButton;

  @NonNull
  public final View descriptionDivider;

  @NonNull
  public final EditText descriptionEditText;

  @NonNull
  public final Group descriptionGroup;

  @NonNull
  public final TextView descriptionLabelTextView;

  /**
   * Holds the binding of an included divider layout, not the view; divider2 is a second binding of
   * the same type built from a different id.
   */
  @NonNull
  public final DividerBlack10Binding divider;

  @NonNull
  public final DividerBlack10Binding divider2;

  @NonNull
  public final TextView dueDateDateTextView;

  @NonNull
  public final TextView dueDateSelectionTextView;

  @NonNull
  public final TextView dueDateTextView;

  @NonNull
  public final TextView dueDateTimeTextView;

  @NonNull
  public final RecyclerView filesRecyclerView;

  @NonNull
  public final TextView iconTextView;

  @NonNull
  public final RecyclerView imagesRecyclerView;

  @NonNull
  public final TextView maxAttachmentTextView;

  @NonNull
  public final View recipientSelectionContainer;

  @NonNull
  public final TextView selectGroupTextView;

  @NonNull
  public final EditText taskTitleEditText;

  /**
   * Only bind calls this, and only after every lookup in it has succeeded.
   */
  private FragmentTaskCreateBinding(@NonNull FrameLayout rootView, @NonNull Group assignToGroup,
      @NonNull Group assignToIdGroup, @NonNull TextView assignToTextView,
      @NonNull TextView assignedToNameTextView, @NonNull ImageButton attachImageButton,
      @NonNull ScrollView attachmentContainer, @NonNull View attachmentDivider,
      @NonNull AvatarImageView avatarImageView, @NonNull CheckBox checkBox,
      @NonNull ImageButton dateSelectionClearButton, @NonNull View descriptionDivider,
      @NonNull EditText descriptionEditText, @NonNull Group descriptionGroup,
      @NonNull TextView descriptionLabelTextView, @NonNull DividerBlack10Binding divider,
      @NonNull DividerBlack10Binding divider2, @NonNull TextView dueDateDateTextView,
      @NonNull TextView dueDateSelectionTextView, @NonNull TextView dueDateTextView,
      @NonNull TextView dueDateTimeTextView, @NonNull RecyclerView filesRecyclerView,
      @NonNull TextView iconTextView, @NonNull RecyclerView imagesRecyclerView,
      @NonNull TextView maxAttachmentTextView, @NonNull View recipientSelectionContainer,
      @NonNull TextView selectGroupTextView, @NonNull EditText taskTitleEditText) {
    this.rootView = rootView;
    this.assignToGroup = assignToGroup;
    this.assignToIdGroup = assignToIdGroup;
    this.assignToTextView = assignToTextView;
    this.assignedToNameTextView = assignedToNameTextView;
    this.attachImageButton = attachImageButton;
    this.attachmentContainer = attachmentContainer;
    this.attachmentDivider = attachmentDivider;
    this.avatarImageView = avatarImageView;
    this.checkBox = checkBox;
    this.dateSelectionClearButton = dateSelectionClearButton;
    this.descriptionDivider = descriptionDivider;
    this.descriptionEditText = descriptionEditText;
    this.descriptionGroup = descriptionGroup;
    this.descriptionLabelTextView = descriptionLabelTextView;
    this.divider = divider;
    this.divider2 = divider2;
    this.dueDateDateTextView = dueDateDateTextView;
    this.dueDateSelectionTextView = dueDateSelectionTextView;
    this.dueDateTextView = dueDateTextView;
    this.dueDateTimeTextView = dueDateTimeTextView;
    this.filesRecyclerView = filesRecyclerView;
    this.iconTextView = iconTextView;
    this.imagesRecyclerView = imagesRecyclerView;
    this.maxAttachmentTextView = maxAttachmentTextView;
    this.recipientSelectionContainer = recipientSelectionContainer;
    this.selectGroupTextView = selectGroupTextView;
    this.taskTitleEditText = taskTitleEditText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The narrowed FrameLayout return type spares callers a cast.
    return rootView;
  }

  @NonNull
  public static FragmentTaskCreateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTaskCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters for the root here; attaching happens through
    // addView below when attachToParent is true, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.fragment_task_create, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTaskCreateBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      // Lookups run one id at a time in the listed order; id is updated before each search, so a
      // break reports exactly the view that was missing.
      id = R.id.assignToGroup;
      Group assignToGroup = rootView.findViewById(id);
      if (assignToGroup == null) {
        break missingId;
      }

      id = R.id.assignToIdGroup;
      Group assignToIdGroup = rootView.findViewById(id);
      if (assignToIdGroup == null) {
        break missingId;
      }

      id = R.id.assignToTextView;
      TextView assignToTextView = rootView.findViewById(id);
      if (assignToTextView == null) {
        break missingId;
      }

      id = R.id.assignedToNameTextView;
      TextView assignedToNameTextView = rootView.findViewById(id);
      if (assignedToNameTextView == null) {
        break missingId;
      }

      id = R.id.attachImageButton;
      ImageButton attachImageButton = rootView.findViewById(id);
      if (attachImageButton == null) {
        break missingId;
      }

      id = R.id.attachmentContainer;
      ScrollView attachmentContainer = rootView.findViewById(id);
      if (attachmentContainer == null) {
        break missingId;
      }

      id = R.id.attachmentDivider;
      View attachmentDivider = rootView.findViewById(id);
      if (attachmentDivider == null) {
        break missingId;
      }

      id = R.id.avatarImageView;
      // findViewById takes its type from the assignment, so a view of another class at this id
      // throws ClassCastException here instead of breaking to the error path.
      AvatarImageView avatarImageView = rootView.findViewById(id);
      if (avatarImageView == null) {
        break missingId;
      }

      id = R.id.checkBox;
      CheckBox checkBox = rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.dateSelectionClearButton;
      ImageButton dateSelectionClearButton = rootView.findViewById(id);
      if (dateSelectionClearButton == null) {
        break missingId;
      }

      id = R.id.descriptionDivider;
      View descriptionDivider = rootView.findViewById(id);
      if (descriptionDivider == null) {
        break missingId;
      }

      id = R.id.descriptionEditText;
      EditText descriptionEditText = rootView.findViewById(id);
      if (descriptionEditText == null) {
        break missingId;
      }

      id = R.id.descriptionGroup;
      Group descriptionGroup = rootView.findViewById(id);
      if (descriptionGroup == null) {
        break missingId;
      }

      id = R.id.descriptionLabelTextView;
      TextView descriptionLabelTextView = rootView.findViewById(id);
      if (descriptionLabelTextView == null) {
        break missingId;
      }

      id = R.id.divider;
      // The included layout's root is found as a plain View and only then wrapped by
      // DividerBlack10Binding.bind; a missing view breaks out before the wrap is attempted.
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }
      DividerBlack10Binding binding_divider = DividerBlack10Binding.bind(divider);

      id = R.id.divider2;
      // The second divider follows the same pattern, built from its own view, so the two bindings
      // never share a root.
      View divider2 = rootView.findViewById(id);
      if (divider2 == null) {
        break missingId;
      }
      DividerBlack10Binding binding_divider2 = DividerBlack10Binding.bind(divider2);

      id = R.id.dueDateDateTextView;
      TextView dueDateDateTextView = rootView.findViewById(id);
      if (dueDateDateTextView == null) {
        break missingId;
      }

      id = R.id.dueDateSelectionTextView;
      TextView dueDateSelectionTextView = rootView.findViewById(id);
      if (dueDateSelectionTextView == null) {
        break missingId;
      }

      id = R.id.dueDateTextView;
      TextView dueDateTextView = rootView.findViewById(id);
      if (dueDateTextView == null) {
        break missingId;
      }

      id = R.id.dueDateTimeTextView;
      TextView dueDateTimeTextView = rootView.findViewById(id);
      if (dueDateTimeTextView == null) {
        break missingId;
      }

      id = R.id.filesRecyclerView;
      RecyclerView filesRecyclerView = rootView.findViewById(id);
      if (filesRecyclerView == null) {
        break missingId;
      }

      id = R.id.iconTextView;
      TextView iconTextView = rootView.findViewById(id);
      if (iconTextView == null) {
        break missingId;
      }

      id = R.id.imagesRecyclerView;
      RecyclerView imagesRecyclerView = rootView.findViewById(id);
      if (imagesRecyclerView == null) {
        break missingId;
      }

      id = R.id.maxAttachmentTextView;
      TextView maxAttachmentTextView = rootView.findViewById(id);
      if (maxAttachmentTextView == null) {
        break missingId;
      }

      id = R.id.recipientSelectionContainer;
      // As a plain View lookup, any class at this id satisfies it, so only an absent view stops
      // bind here.
      View recipientSelectionContainer = rootView.findViewById(id);
      if (recipientSelectionContainer == null) {
        break missingId;
      }

      id = R.id.selectGroupTextView;
      TextView selectGroupTextView = rootView.findViewById(id);
      if (selectGroupTextView == null) {
        break missingId;
      }

      // Last lookup. For example, if every earlier view is present and only taskTitleEditText is
      // absent, id is R.id.taskTitleEditText when the break fires, and the exception names it even
      // though all other views were found.
      id = R.id.taskTitleEditText;
      EditText taskTitleEditText = rootView.findViewById(id);
      if (taskTitleEditText == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so it has no null check; a root that is not a
      // FrameLayout throws ClassCastException here, after all lookups succeed.
      return new FragmentTaskCreateBinding((FrameLayout) rootView, assignToGroup, assignToIdGroup,
          assignToTextView, assignedToNameTextView, attachImageButton, attachmentContainer,
          attachmentDivider, avatarImageView, checkBox, dateSelectionClearButton,
          descriptionDivider, descriptionEditText, descriptionGroup, descriptionLabelTextView,
          binding_divider, binding_divider2, dueDateDateTextView, dueDateSelectionTextView,
          dueDateTextView, dueDateTimeTextView, filesRecyclerView, iconTextView, imagesRecyclerView,
          maxAttachmentTextView, recipientSelectionContainer, selectGroupTextView, taskTitleEditText);
    }
    // Reached only through a break. getResourceName turns the id of the first missing view into
    // its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
