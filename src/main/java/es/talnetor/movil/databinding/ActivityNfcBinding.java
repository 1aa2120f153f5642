/*
 * Wraps the activity_nfc layout, a DrawerLayout root with a side ListView and three TextViews:
 * tv_mensaje, tv_numero and tv_saldo. The inflate overloads end in bind, which casts the root to
 * the drawer and then resolves the four children in order. The first child not found stops bind
 * with a NullPointerException naming that ID, so a binding never holds a null view.
 */
package es.talnetor.movil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.talnetor.movil.R;

/**
 * A view binding for the activity_nfc.xml layout.
 */
public final class ActivityNfcBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ListView leftDrawer;

  /**
   * The text views are only referenced here; setting their text is up to the code holding the
   * binding.
   */
  @NonNull
  public final TextView tvMensaje;

  @NonNull
  public final TextView tvNumero;

  @NonNull
  public final TextView tvSaldo;

  private ActivityNfcBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull ListView leftDrawer, @NonNull TextView tvMensaje, @NonNull TextView tvNumero,
      @NonNull TextView tvSaldo) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.leftDrawer = leftDrawer;
    this.tvMensaje = tvMensaje;
    this.tvNumero = tvNumero;
    this.tvSaldo = tvSaldo;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNfcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNfcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_nfc, parent, false);
    // Calling with attachToParent true and a null parent throws a NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNfcBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.left_drawer;
      ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }

      id = R.id.tv_mensaje;
      TextView tvMensaje = ViewBindings.findChildViewById(rootView, id);
      if (tvMensaje == null) {
        break missingId;
      }

      id = R.id.tv_numero;
      TextView tvNumero = ViewBindings.findChildViewById(rootView, id);
      if (tvNumero == null) {
        break missingId;
      }

      id = R.id.tv_saldo;
      TextView tvSaldo = ViewBindings.findChildViewById(rootView, id);
      if (tvSaldo == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded. getRoot then returns the same drawer as
      // drawerLayout.
      return new ActivityNfcBinding((DrawerLayout) rootView, drawerLayout, leftDrawer, tvMensaje,
          tvNumero, tvSaldo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
