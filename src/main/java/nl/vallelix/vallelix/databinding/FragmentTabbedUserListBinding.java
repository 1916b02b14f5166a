/*
 * Gives typed access to the fragment_tabbed_user_list layout's tab strip and view pager under a
 * CoordinatorLayout root. inflate creates the views without attaching them, adds them to the
 * parent if asked, and hands the root to bind. bind looks up both children and throws a
 * NullPointerException naming the first one absent.
 */
package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import nl.vallelix.candid.R;

public final class FragmentTabbedUserListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TabLayout usersTabLayout;

  @NonNull
  public final ViewPager usersViewPager;

  private FragmentTabbedUserListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TabLayout usersTabLayout, @NonNull ViewPager usersViewPager) {
    this.rootView = rootView;
    this.usersTabLayout = usersTabLayout;
    this.usersViewPager = usersViewPager;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabbedUserListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTabbedUserListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_tabbed_user_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTabbedUserListBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      // The tab layout is looked up first, so when both views are absent the error names
      // usersTabLayout.
      id = R.id.usersTabLayout;
      TabLayout usersTabLayout = rootView.findViewById(id);
      if (usersTabLayout == null) {
        break missingId;
      }

      id = R.id.usersViewPager;
      ViewPager usersViewPager = rootView.findViewById(id);
      if (usersViewPager == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a layout whose top view is not a CoordinatorLayout
      // throws ClassCastException here, after both lookups succeed.
      return new FragmentTabbedUserListBinding((CoordinatorLayout) rootView, usersTabLayout,
          usersViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
