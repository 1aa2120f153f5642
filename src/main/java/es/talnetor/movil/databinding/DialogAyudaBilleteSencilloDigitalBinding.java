/*
 * Holds typed references to the four views of the dialog_ayuda_billete_sencillo_digital layout,
 * whose root is a ScrollView. Both inflate overloads build the view tree and pass it to bind. bind
 * finds the checkbox, the image and two text views by id and calls the private constructor only
 * once all four are present. Every field is final and set once, so a holder always points into one
 * view tree, and getRoot returns that tree's root.
 */
package es.talnetor.movil.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.talnetor.movil.R;

@SuppressWarnings("CanBeFinal")
public final class DialogAyudaBilleteSencilloDigitalBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox ayudaBSDCheckbox;

  @NonNull
  public final ImageView imagen;

  @NonNull
  public final TextView infoBSDTexto;

  @NonNull
  public final TextView titulo;

  private DialogAyudaBilleteSencilloDigitalBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox ayudaBSDCheckbox, @NonNull ImageView imagen,
      @NonNull TextView infoBSDTexto, @NonNull TextView titulo) {
    this.rootView = rootView;
    this.ayudaBSDCheckbox = ayudaBSDCheckbox;
    this.imagen = imagen;
    this.infoBSDTexto = infoBSDTexto;
    this.titulo = titulo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAyudaBilleteSencilloDigitalBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @SuppressLint("Recycle")
  @NonNull
  public static DialogAyudaBilleteSencilloDigitalBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with false lets the inflater take layout params from parent while
    // returning the new root rather than parent. Attaching is then done by addView. A true flag
    // with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.dialog_ayuda_billete_sencillo_digital, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAyudaBilleteSencilloDigitalBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be reported by its resource name.
    int id;
    // The lookups run in declaration order, and the first null leaves the block with id still set
    // to that view's id. For example, if the checkbox is found but imagen is absent, the exception
    // names imagen.
    missingId: {
      id = R.id.ayuda_BSD_checkbox;
      CheckBox ayudaBSDCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (ayudaBSDCheckbox == null) {
        break missingId;
      }

      id = R.id.imagen;
      ImageView imagen = ViewBindings.findChildViewById(rootView, id);
      if (imagen == null) {
        break missingId;
      }

      id = R.id.info_BSD_texto;
      TextView infoBSDTexto = ViewBindings.findChildViewById(rootView, id);
      if (infoBSDTexto == null) {
        break missingId;
      }

      id = R.id.titulo;
      TextView titulo = ViewBindings.findChildViewById(rootView, id);
      if (titulo == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a ScrollView, even after all four
      // children were found.
      return new DialogAyudaBilleteSencilloDigitalBinding((ScrollView) rootView, ayudaBSDCheckbox,
          imagen, infoBSDTexto, titulo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
