/*
 * Wraps the activity_main_favoritos layout, a DrawerLayout root holding a side ListView, two
 * RecyclerViews, a TabLayout and a Toolbar. inflate creates the tree detached, optionally attaches
 * it to the parent, and hands the root to bind. bind looks up five children in a fixed order,
 * recording each ID before its lookup, and constructs the binding only if every one is present.
 * Otherwise the recorded ID is turned into a resource name for the thrown NullPointerException.
 * Unlike ActivityMainBinding, the toolbar here is a plain Toolbar field, not a nested binding.
 */
package es.talnetor.movil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import es.talnetor.movil.R;

/**
 * A view binding for the activity_main_favoritos.xml layout.
 */
public final class ActivityMainFavoritosBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ListView leftDrawer;

  /**
   * Separate from mainListaParadasFavoritas. Each is its own RecyclerView, so each needs its own
   * adapter and layout manager from the caller before it shows items.
   */
  @NonNull
  public final RecyclerView mainListaLineasFavoritas;

  @NonNull
  public final RecyclerView mainListaParadasFavoritas;

  @NonNull
  public final TabLayout mainSlidingTabs;

  @NonNull
  public final Toolbar mainToolbar;

  private ActivityMainFavoritosBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout, @NonNull ListView leftDrawer,
      @NonNull RecyclerView mainListaLineasFavoritas,
      @NonNull RecyclerView mainListaParadasFavoritas, @NonNull TabLayout mainSlidingTabs,
      @NonNull Toolbar mainToolbar) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.leftDrawer = leftDrawer;
    this.mainListaLineasFavoritas = mainListaLineasFavoritas;
    this.mainListaParadasFavoritas = mainListaParadasFavoritas;
    this.mainSlidingTabs = mainSlidingTabs;
    this.mainToolbar = mainToolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainFavoritosBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot build layout parameters from the root element's layout
    // attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainFavoritosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main_favoritos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainFavoritosBinding bind(@NonNull View rootView) {
    int id;
    // With five lookups, only the first missing ID in order is reported. If both RecyclerViews
    // were absent, only main_lista_lineas_favoritas would be named.
    missingId: {
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.left_drawer;
      ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }

      id = R.id.main_lista_lineas_favoritas;
      RecyclerView mainListaLineasFavoritas = ViewBindings.findChildViewById(rootView, id);
      if (mainListaLineasFavoritas == null) {
        break missingId;
      }

      id = R.id.main_lista_paradas_favoritas;
      RecyclerView mainListaParadasFavoritas = ViewBindings.findChildViewById(rootView, id);
      if (mainListaParadasFavoritas == null) {
        break missingId;
      }

      id = R.id.main_sliding_tabs;
      TabLayout mainSlidingTabs = ViewBindings.findChildViewById(rootView, id);
      if (mainSlidingTabs == null) {
        break missingId;
      }

      id = R.id.main_toolbar;
      // Found directly as a Toolbar, so a view of another class under this ID would fail the cast
      // on assignment.
      Toolbar mainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mainToolbar == null) {
        break missingId;
      }

      return new ActivityMainFavoritosBinding((DrawerLayout) rootView, drawerLayout, leftDrawer,
          mainListaLineasFavoritas, mainListaParadasFavoritas, mainSlidingTabs, mainToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
