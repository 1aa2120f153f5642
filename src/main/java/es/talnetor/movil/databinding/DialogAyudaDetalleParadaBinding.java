/*
 * Binds the dialog_ayuda_detalle_parada layout, a ScrollView root with one required checkbox, to a
 * typed holder. inflate creates the tree and defers to bind, which finds the checkbox by id and
 * either returns the holder or throws naming the missing id.
 */
package es.talnetor.movil.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.talnetor.movil.R;

@SuppressWarnings("CanBeFinal")
public final class DialogAyudaDetalleParadaBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox ayudaDetalleParadaCheckbox;

  private DialogAyudaDetalleParadaBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox ayudaDetalleParadaCheckbox) {
    this.rootView = rootView;
    this.ayudaDetalleParadaCheckbox = ayudaDetalleParadaCheckbox;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAyudaDetalleParadaBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root is inflated on its own and gets no layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @SuppressLint("Recycle")
  @NonNull
  public static DialogAyudaDetalleParadaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_ayuda_detalle_parada, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAyudaDetalleParadaBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be reported by its resource name.
    int id;
    // There is only one lookup, so when the block is left id can only hold
    // ayuda_detalle_parada_checkbox, and that is the only name the exception can report.
    missingId: {
      id = R.id.ayuda_detalle_parada_checkbox;
      CheckBox ayudaDetalleParadaCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (ayudaDetalleParadaCheckbox == null) {
        break missingId;
      }

      // A found checkbox is not enough on its own: the cast also requires the root itself to be a
      // ScrollView.
      return new DialogAyudaDetalleParadaBinding((ScrollView) rootView, ayudaDetalleParadaCheckbox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
