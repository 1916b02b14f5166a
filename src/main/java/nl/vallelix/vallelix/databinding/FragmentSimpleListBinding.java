/*
 * Gives typed access to the fragment_simple_list layout: its refresh layout, list, empty-state
 * scroll view and two included sub-layouts. Both inflate overloads pass into bind. bind looks up
 * each required child under the root and builds a holder whose fields never change after that. A
 * missing child makes bind throw a NullPointerException naming its id, so the private constructor
 * runs only after every lookup has succeeded.
 */
package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import nl.vallelix.candid.R;

public final class FragmentSimpleListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final NestedScrollView emptyLayout;

  /**
   * Holds the binding of an included layout, not a view; bind builds it from the view found at
   * R.id.groupListEmptyView.
   */
  @NonNull
  public final GroupListEmptyViewBinding groupListEmptyView;

  @NonNull
  public final ViewMergedHorizontalProgressBarBinding horizontalProgressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  private FragmentSimpleListBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout content,
      @NonNull NestedScrollView emptyLayout, @NonNull GroupListEmptyViewBinding groupListEmptyView,
      @NonNull ViewMergedHorizontalProgressBarBinding horizontalProgressBar,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout refreshLayout) {
    this.rootView = rootView;
    this.content = content;
    this.emptyLayout = emptyLayout;
    this.groupListEmptyView = groupListEmptyView;
    this.horizontalProgressBar = horizontalProgressBar;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSimpleListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSimpleListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can give the root the parent's layout parameters;
    // attaching stays false here and is done by addView below when asked, so bind always gets the
    // inflated root itself.
    View root = inflater.inflate(R.layout.fragment_simple_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSimpleListBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      // The root itself is the content view, so it needs no lookup or null check; a root that is
      // not a LinearLayout fails here with a ClassCastException.
      LinearLayout content = (LinearLayout) rootView;

      id = R.id.emptyLayout;
      NestedScrollView emptyLayout = rootView.findViewById(id);
      if (emptyLayout == null) {
        // For example, if emptyLayout is found but groupListEmptyView is not, id is
        // R.id.groupListEmptyView when this break fires, the later views are never looked up, and
        // that name goes into the exception.
        break missingId;
      }

      id = R.id.groupListEmptyView;
      View groupListEmptyView = rootView.findViewById(id);
      if (groupListEmptyView == null) {
        break missingId;
      }
      GroupListEmptyViewBinding binding_groupListEmptyView = GroupListEmptyViewBinding.bind(groupListEmptyView);

      id = R.id.horizontalProgressBar;
      View horizontalProgressBar = rootView.findViewById(id);
      if (horizontalProgressBar == null) {
        break missingId;
      }
      ViewMergedHorizontalProgressBarBinding binding_horizontalProgressBar = ViewMergedHorizontalProgressBarBinding.bind(horizontalProgressBar);

      id = R.id.recyclerView;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = rootView.findViewById(id);
      if (refreshLayout == null) {
        break missingId;
      }

      return new FragmentSimpleListBinding((LinearLayout) rootView, content, emptyLayout,
          binding_groupListEmptyView, binding_horizontalProgressBar, recyclerView, refreshLayout);
    }
    // Reached only through a break, so id names the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
