/*
 * Wraps the activity_info layout, a DrawerLayout root with a side ListView, a TabLayout and a
 * LockableViewPager. inflate builds the tree and passes its root to bind, which casts the root to
 * the drawer and then looks up the three children in order. The labelled block gives a single
 * failure exit. Whichever lookup returns null breaks out, and the ID recorded just before it
 * becomes the name in the thrown NullPointerException.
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
import es.talnetor.movil.utils.LockableViewPager;

/**
 * A view binding for the activity_info.xml layout.
 */
public final class ActivityInfoBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Refers to the same view as the private root, since the layout's root is the drawer.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ListView leftDrawer;

  @NonNull
  public final TabLayout slidingTabs;

  @NonNull
  public final LockableViewPager viewpager;

  private ActivityInfoBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull ListView leftDrawer, @NonNull TabLayout slidingTabs,
      @NonNull LockableViewPager viewpager) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.leftDrawer = leftDrawer;
    this.slidingTabs = slidingTabs;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only shapes layout parameters here. Passing attachToParent true with a null
    // parent fails at addView below.
    View root = inflater.inflate(R.layout.activity_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a drawer throws a
      // ClassCastException before any missing-ID check.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.left_drawer;
      ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }

      id = R.id.sliding_tabs;
      TabLayout slidingTabs = ViewBindings.findChildViewById(rootView, id);
      if (slidingTabs == null) {
        break missingId;
      }

      // The result is typed as LockableViewPager, so the view with this ID must be that class or a
      // subclass. Otherwise the generic lookup fails with a ClassCastException at this assignment.
      id = R.id.viewpager;
      LockableViewPager viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      return new ActivityInfoBinding((DrawerLayout) rootView, drawerLayout, leftDrawer, slidingTabs,
          viewpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
