/*
 * Wraps an already inflated empty-tasks view and exposes its Lottie animation child; there is no
 * inflate method, so the caller must supply the view to bind.
 */
package nl.vallelix.vallelix.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;

import nl.vallelix.candid.R;

public final class TasksEmptyViewBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final LottieAnimationView emptyTasksAnimationView;

    private TasksEmptyViewBinding(LinearLayout rootView, LottieAnimationView emptyTasksAnimationView) {
        this.rootView = rootView;
        this.emptyTasksAnimationView = emptyTasksAnimationView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Binds the layout to a view in a view hierarchy
     *
     * @param rootView the view to bind the layout on
     */
    @NonNull
    public static TasksEmptyViewBinding bind(@NonNull View rootView) {
        // A missing animation view throws NullPointerException with the resource name of its id. A
        // root that is not a LinearLayout fails at the cast below with ClassCastException, but
        // only after the child is found.
        int id = R.id.emptyTasksAnimationView;
        LottieAnimationView emptyTasksAnimationView = rootView.findViewById(id);
        if (emptyTasksAnimationView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: " + missingId);
        }

        return new TasksEmptyViewBinding((LinearLayout) rootView, emptyTasksAnimationView);
    }
}
