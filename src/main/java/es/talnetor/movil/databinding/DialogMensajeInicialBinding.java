/*
 * Gives typed access to the dialog_mensaje_inicial layout, a ScrollView root with a checkbox, a
 * text view and a title text view. inflate creates the view tree and defers to bind. bind checks
 * the three ids in field order and builds the holder only if all are found, and getRoot returns
 * the same ScrollView that bind was given.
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
public final class DialogMensajeInicialBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox mensajeInicialCheckbox;

  @NonNull
  public final TextView mensajeInicialTexto;

  @NonNull
  public final TextView mensajeInicialTitulo;

  /**
   * Private, and every argument comes from bind after its null check, so no field is ever null.
   */
  private DialogMensajeInicialBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox mensajeInicialCheckbox, @NonNull TextView mensajeInicialTexto,
      @NonNull TextView mensajeInicialTitulo) {
    this.rootView = rootView;
    this.mensajeInicialCheckbox = mensajeInicialCheckbox;
    this.mensajeInicialTexto = mensajeInicialTexto;
    this.mensajeInicialTitulo = mensajeInicialTitulo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMensajeInicialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @SuppressLint("Recycle")
  @NonNull
  public static DialogMensajeInicialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the return value the inflated root. Attaching happens afterwards
    // through addView, and only when requested.
    View root = inflater.inflate(R.layout.dialog_mensaje_inicial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMensajeInicialBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be reported by its resource name.
    int id;
    // If the title is the only view missing, the checkbox and text lookups succeed and the block
    // exits with id equal to mensaje_inicial_titulo.
    missingId: {
      id = R.id.mensaje_inicial_checkbox;
      CheckBox mensajeInicialCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (mensajeInicialCheckbox == null) {
        break missingId;
      }

      id = R.id.mensaje_inicial_texto;
      TextView mensajeInicialTexto = ViewBindings.findChildViewById(rootView, id);
      if (mensajeInicialTexto == null) {
        break missingId;
      }

      id = R.id.mensaje_inicial_titulo;
      TextView mensajeInicialTitulo = ViewBindings.findChildViewById(rootView, id);
      if (mensajeInicialTitulo == null) {
        break missingId;
      }

      return new DialogMensajeInicialBinding((ScrollView) rootView, mensajeInicialCheckbox,
          mensajeInicialTexto, mensajeInicialTitulo);
    }
    // The id left over from the failed lookup is turned into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
