/*
 * Binds the fragment_tasks_list layout, whose root is a SwipeRefreshLayout, to typed fields: two
 * RecyclerViews and two included empty views, each wrapped in a TasksEmptyViewBinding. Both
 * inflate overloads end in bind, which looks up every required child by ID in a fixed order. If a
 * child is missing, bind throws a NullPointerException that names the first missing ID. An
 * instance only holds the references it was given and creates no views of its own.
 */
package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import nl.vallelix.candid.R;

/**
 * View binding for fragment_tasks_list: my tasks and other tasks, each with its empty view.
 */
public final class FragmentTasksListBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final RecyclerView myTasksRecyclerView;

  @NonNull
  public final TasksEmptyViewBinding myTasksEmptyView;

  @NonNull
  public final RecyclerView otherTasksRecyclerView;

  @NonNull
  public final TasksEmptyViewBinding otherTasksEmptyView;

  private FragmentTasksListBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull RecyclerView myTasksRecyclerView, @NonNull TasksEmptyViewBinding myTasksEmptyView,
      @NonNull RecyclerView otherTasksRecyclerView, @NonNull TasksEmptyViewBinding otherTasksEmptyView) {
    this.rootView = rootView;
    this.myTasksRecyclerView = myTasksRecyclerView;
    this.myTasksEmptyView = myTasksEmptyView;
    this.otherTasksRecyclerView = otherTasksRecyclerView;
    this.otherTasksEmptyView = otherTasksEmptyView;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTasksListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTasksListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflate call always passes false and the root is added by hand afterwards, so parent
    // here only supplies layout params. When attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.fragment_tasks_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTasksListBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so after a break it still holds the ID that failed. For
    // example, if myTasksRecyclerView is found but myTasksEmptyView is not, id is
    // R.id.myTasksEmptyView and the message names that view.
    int id;
    // Every break jumps past the block to the throw below, so a binding is returned only when all
    // four lookups succeed.
    missingId: {
      id = R.id.myTasksRecyclerView;
      RecyclerView myTasksRecyclerView = rootView.findViewById(id);
      if (myTasksRecyclerView == null) {
        break missingId;
      }

      id = R.id.myTasksEmptyView;
      // The included empty view is fetched as a plain View because its root is handed to
      // TasksEmptyViewBinding.bind, which finds its own children.
      View myTasksEmptyView = rootView.findViewById(id);
      if (myTasksEmptyView == null) {
        break missingId;
      }

      id = R.id.otherTasksRecyclerView;
      RecyclerView otherTasksRecyclerView = rootView.findViewById(id);
      if (otherTasksRecyclerView == null) {
        break missingId;
      }

      id = R.id.otherTasksEmptyView;
      View otherTasksEmptyView = rootView.findViewById(id);
      if (otherTasksEmptyView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is given a root that is not a
      // SwipeRefreshLayout.
      return new FragmentTasksListBinding((SwipeRefreshLayout) rootView, myTasksRecyclerView,
          TasksEmptyViewBinding.bind(myTasksEmptyView), otherTasksRecyclerView,
          TasksEmptyViewBinding.bind(otherTasksEmptyView));
    }
    // getResourceName returns the full package:type/entry name, so the message identifies the view
    // unambiguously.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
