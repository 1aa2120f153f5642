/*
 * Binds the drawer_list_item layout, whose root is a LinearLayout holding two text views, one for
 * an icon and one for the option text. inflate builds the row and calls bind, which finds both
 * text views by id and returns the holder or throws naming the missing one.
 */
package es.talnetor.movil.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.talnetor.movil.R;

@SuppressWarnings("CanBeFinal")
public final class DrawerListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView drawerIconoOpcion;

  @NonNull
  public final TextView drawerTextoOpcion;

  private DrawerListItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView drawerIconoOpcion, @NonNull TextView drawerTextoOpcion) {
    this.rootView = rootView;
    this.drawerIconoOpcion = drawerIconoOpcion;
    this.drawerTextoOpcion = drawerTextoOpcion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the row gets no layout params from a container here.
    return inflate(inflater, null, false);
  }

  @SuppressLint("Recycle")
  @NonNull
  public static DrawerListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed for layout params only. The inflater returns the LinearLayout, and addView
    // attaches it when attachToParent is true.
    View root = inflater.inflate(R.layout.drawer_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerListItemBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be reported by its resource name.
    int id;
    // The icon is checked before the text, so a row lacking both reports drawer_icono_opcion.
    missingId: {
      id = R.id.drawer_icono_opcion;
      TextView drawerIconoOpcion = ViewBindings.findChildViewById(rootView, id);
      if (drawerIconoOpcion == null) {
        break missingId;
      }

      id = R.id.drawer_texto_opcion;
      TextView drawerTextoOpcion = ViewBindings.findChildViewById(rootView, id);
      if (drawerTextoOpcion == null) {
        break missingId;
      }

      // Unlike the dialog holders, the root cast here requires a LinearLayout.
      return new DrawerListItemBinding((LinearLayout) rootView, drawerIconoOpcion,
          drawerTextoOpcion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
