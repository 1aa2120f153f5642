/*
 * Binds the dialog_info_tiempo_real layout, a ScrollView root with a checkbox and one text view.
 * inflate creates the tree and passes it to bind. bind finds both views by id, checkbox first, and
 * builds the holder or throws naming the missing id.
 */
package es.talnetor.movil.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.talnetor.movil.R;

@SuppressWarnings("CanBeFinal")
public final class DialogInfoTiempoRealBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox infoTiempoRealCheckbox;

  @NonNull
  public final TextView infoTiempoRealTexto1;

  /**
   * Private, so instances exist only after bind has found both views.
   */
  private DialogInfoTiempoRealBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox infoTiempoRealCheckbox, @NonNull TextView infoTiempoRealTexto1) {
    this.rootView = rootView;
    this.infoTiempoRealCheckbox = infoTiempoRealCheckbox;
    this.infoTiempoRealTexto1 = infoTiempoRealTexto1;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInfoTiempoRealBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @SuppressLint("Recycle")
  @NonNull
  public static DialogInfoTiempoRealBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // bind receives the inflated root, not parent. parent must be non-null when attachToParent is
    // true, because addView is called on it.
    View root = inflater.inflate(R.layout.dialog_info_tiempo_real, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInfoTiempoRealBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be reported by its resource name.
    int id;
    // If the checkbox is missing, id stays info_tiempo_real_checkbox and the text lookup is never
    // tried. The message then names the checkbox even if the text view is also absent.
    missingId: {
      id = R.id.info_tiempo_real_checkbox;
      CheckBox infoTiempoRealCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (infoTiempoRealCheckbox == null) {
        break missingId;
      }

      id = R.id.info_tiempo_real_texto_1;
      TextView infoTiempoRealTexto1 = ViewBindings.findChildViewById(rootView, id);
      if (infoTiempoRealTexto1 == null) {
        break missingId;
      }

      return new DialogInfoTiempoRealBinding((ScrollView) rootView, infoTiempoRealCheckbox,
          infoTiempoRealTexto1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
