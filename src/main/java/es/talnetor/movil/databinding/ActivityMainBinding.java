/*
 * Wraps the activity_main layout, a DrawerLayout root with a side ListView, a TabLayout and an
 * included toolbar. bind resolves the plain children by ID, then hands the toolbar's view to
 * MainToolbarBinding.bind so the nested layout gets its own binding, stored as mainToolbar. Both
 * inflate overloads route through bind, and any missing view ends in a NullPointerException that
 * names its resource.
 */
package es.talnetor.movil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import es.talnetor.movil.R;

/**
 * A view binding for the activity_main.xml layout.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ListView leftDrawer;

  @NonNull
  public final TabLayout mainSlidingTabs;

  /**
   * This is a nested binding rather than a view, so the toolbar's inner views are reached through
   * it and not through this class.
   */
  @NonNull
  public final MainToolbarBinding mainToolbar;

  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout, @NonNull ListView leftDrawer,
      @NonNull TabLayout mainSlidingTabs, @NonNull MainToolbarBinding mainToolbar) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.leftDrawer = leftDrawer;
    this.mainSlidingTabs = mainSlidingTabs;
    this.mainToolbar = mainToolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.left_drawer;
      ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }

      id = R.id.main_sliding_tabs;
      TabLayout mainSlidingTabs = ViewBindings.findChildViewById(rootView, id);
      if (mainSlidingTabs == null) {
        break missingId;
      }

      id = R.id.main_toolbar;
      // Looked up as a plain View because only its ID is needed here; its typed children come from
      // the nested binding.
      View mainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mainToolbar == null) {
        break missingId;
      }
      // Runs only once the toolbar view exists, so any failure raised inside comes from
      // MainToolbarBinding and not from this block's exit.
      MainToolbarBinding binding_mainToolbar = MainToolbarBinding.bind(mainToolbar);

      // drawerLayout and the cast root are the same object.
      return new ActivityMainBinding((DrawerLayout) rootView, drawerLayout, leftDrawer,
          mainSlidingTabs, binding_mainToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
