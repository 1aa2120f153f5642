/*
 * Gives typed access to the dialog_ayuda_horarios layout, a ScrollView root holding a checkbox and
 * four text views for zones A to D. inflate builds the tree and hands it to bind. bind resolves
 * the five views by id in field order and constructs the holder only if none is missing. The final
 * fields tie each holder to one view tree for its whole life.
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
public final class DialogAyudaHorariosBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox ayudaHorariosCheckbox;

  @NonNull
  public final TextView ayudaHorariosZonaA;

  @NonNull
  public final TextView ayudaHorariosZonaB;

  @NonNull
  public final TextView ayudaHorariosZonaC;

  @NonNull
  public final TextView ayudaHorariosZonaD;

  private DialogAyudaHorariosBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox ayudaHorariosCheckbox, @NonNull TextView ayudaHorariosZonaA,
      @NonNull TextView ayudaHorariosZonaB, @NonNull TextView ayudaHorariosZonaC,
      @NonNull TextView ayudaHorariosZonaD) {
    this.rootView = rootView;
    this.ayudaHorariosCheckbox = ayudaHorariosCheckbox;
    this.ayudaHorariosZonaA = ayudaHorariosZonaA;
    this.ayudaHorariosZonaB = ayudaHorariosZonaB;
    this.ayudaHorariosZonaC = ayudaHorariosZonaC;
    this.ayudaHorariosZonaD = ayudaHorariosZonaD;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAyudaHorariosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @SuppressLint("Recycle")
  @NonNull
  public static DialogAyudaHorariosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. The returned root is the layout's ScrollView,
    // which addView then places into parent when asked.
    View root = inflater.inflate(R.layout.dialog_ayuda_horarios, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAyudaHorariosBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be reported by its resource name.
    int id;
    // Checks stop at the first null. If zona A and zona B exist but zona C does not, the block
    // exits with id equal to ayuda_horarios_zonaC, and the zona D lookup never runs.
    missingId: {
      id = R.id.ayuda_horarios_checkbox;
      CheckBox ayudaHorariosCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (ayudaHorariosCheckbox == null) {
        break missingId;
      }

      id = R.id.ayuda_horarios_zonaA;
      TextView ayudaHorariosZonaA = ViewBindings.findChildViewById(rootView, id);
      if (ayudaHorariosZonaA == null) {
        break missingId;
      }

      id = R.id.ayuda_horarios_zonaB;
      TextView ayudaHorariosZonaB = ViewBindings.findChildViewById(rootView, id);
      if (ayudaHorariosZonaB == null) {
        break missingId;
      }

      id = R.id.ayuda_horarios_zonaC;
      TextView ayudaHorariosZonaC = ViewBindings.findChildViewById(rootView, id);
      if (ayudaHorariosZonaC == null) {
        break missingId;
      }

      id = R.id.ayuda_horarios_zonaD;
      TextView ayudaHorariosZonaD = ViewBindings.findChildViewById(rootView, id);
      if (ayudaHorariosZonaD == null) {
        break missingId;
      }

      return new DialogAyudaHorariosBinding((ScrollView) rootView, ayudaHorariosCheckbox,
          ayudaHorariosZonaA, ayudaHorariosZonaB, ayudaHorariosZonaC, ayudaHorariosZonaD);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message shows
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
