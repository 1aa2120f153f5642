/*
 * Wraps the main_toolbar layout, whose root view is itself the Toolbar, so getRoot returns that
 * Toolbar directly. Both inflate overloads end in bind, which only casts the root view; a root of
 * another type fails with ClassCastException.
 */
package es.talnetor.movil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import es.talnetor.movil.R;

/**
 * A view binding for the main_toolbar.xml layout, included by activity_main as main_toolbar.
 */
public final class MainToolbarBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  private MainToolbarBinding(@NonNull Toolbar rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static MainToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout parameters are resolved, with attach false; adding to
    // the parent is a separate step taken only when attachToParent is true.
    View root = inflater.inflate(R.layout.main_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainToolbarBinding bind(@NonNull View rootView) {
    // The NonNull annotation is not enforced at runtime, hence this explicit check naming the
    // argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new MainToolbarBinding((Toolbar) rootView);
  }
}
