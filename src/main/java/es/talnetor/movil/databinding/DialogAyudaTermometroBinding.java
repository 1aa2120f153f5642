/*
 * Binds the dialog_ayuda_termometro layout, a ScrollView root with ten required children: four
 * zone text views, a checkbox, and five text views for the normal, subida and bajada stop entries.
 * inflate creates the view tree and passes it to bind. bind resolves the ten ids one by one in a
 * fixed order and builds the holder only after every lookup succeeds. The zone views reuse the
 * ayuda_horarios_zona ids, so their fields carry the same names as in the horarios holder, though
 * they point into a separate view tree.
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
public final class DialogAyudaTermometroBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView ayudaHorariosZonaA;

  @NonNull
  public final TextView ayudaHorariosZonaB;

  @NonNull
  public final TextView ayudaHorariosZonaC;

  @NonNull
  public final TextView ayudaHorariosZonaD;

  @NonNull
  public final CheckBox ayudaTermometroCheckbox;

  /**
   * Each stop kind has separate icon and text TextViews, except the normal kind, which has an icon
   * field and no text field.
   */
  @NonNull
  public final TextView ayudaTermometroParadaBajadaIcono;

  @NonNull
  public final TextView ayudaTermometroParadaBajadaTexto;

  @NonNull
  public final TextView ayudaTermometroParadaNormalIcono;

  @NonNull
  public final TextView ayudaTermometroParadaSubidaIcono;

  @NonNull
  public final TextView ayudaTermometroParadaSubidaTexto;

  /**
   * The constructor takes the views by position, so its argument order must match bind's call.
   * Swapping two TextView arguments would still compile but would bind the wrong views.
   */
  private DialogAyudaTermometroBinding(@NonNull ScrollView rootView,
      @NonNull TextView ayudaHorariosZonaA, @NonNull TextView ayudaHorariosZonaB,
      @NonNull TextView ayudaHorariosZonaC, @NonNull TextView ayudaHorariosZonaD,
      @NonNull CheckBox ayudaTermometroCheckbox,
      @NonNull TextView ayudaTermometroParadaBajadaIcono,
      @NonNull TextView ayudaTermometroParadaBajadaTexto,
      @NonNull TextView ayudaTermometroParadaNormalIcono,
      @NonNull TextView ayudaTermometroParadaSubidaIcono,
      @NonNull TextView ayudaTermometroParadaSubidaTexto) {
    this.rootView = rootView;
    this.ayudaHorariosZonaA = ayudaHorariosZonaA;
    this.ayudaHorariosZonaB = ayudaHorariosZonaB;
    this.ayudaHorariosZonaC = ayudaHorariosZonaC;
    this.ayudaHorariosZonaD = ayudaHorariosZonaD;
    this.ayudaTermometroCheckbox = ayudaTermometroCheckbox;
    this.ayudaTermometroParadaBajadaIcono = ayudaTermometroParadaBajadaIcono;
    this.ayudaTermometroParadaBajadaTexto = ayudaTermometroParadaBajadaTexto;
    this.ayudaTermometroParadaNormalIcono = ayudaTermometroParadaNormalIcono;
    this.ayudaTermometroParadaSubidaIcono = ayudaTermometroParadaSubidaIcono;
    this.ayudaTermometroParadaSubidaTexto = ayudaTermometroParadaSubidaTexto;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAyudaTermometroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @SuppressLint("Recycle")
  @NonNull
  public static DialogAyudaTermometroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only for layout params, with false for attaching, keeps the return value the
    // inflated ScrollView, which bind then requires.
    View root = inflater.inflate(R.layout.dialog_ayuda_termometro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAyudaTermometroBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be reported by its resource name.
    int id;
    // The ten lookups run in the order below. The first null ends the block with id still holding
    // that view's id, so only one missing view is reported per call even if several are absent.
    missingId: {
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

      // A layout that has all four zones but lacks the checkbox fails here, and the exception
      // names ayuda_termometro_checkbox.
      id = R.id.ayuda_termometro_checkbox;
      CheckBox ayudaTermometroCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (ayudaTermometroCheckbox == null) {
        break missingId;
      }

      id = R.id.ayuda_termometro_parada_bajada_icono;
      TextView ayudaTermometroParadaBajadaIcono = ViewBindings.findChildViewById(rootView, id);
      if (ayudaTermometroParadaBajadaIcono == null) {
        break missingId;
      }

      id = R.id.ayuda_termometro_parada_bajada_texto;
      TextView ayudaTermometroParadaBajadaTexto = ViewBindings.findChildViewById(rootView, id);
      if (ayudaTermometroParadaBajadaTexto == null) {
        break missingId;
      }

      id = R.id.ayuda_termometro_parada_normal_icono;
      TextView ayudaTermometroParadaNormalIcono = ViewBindings.findChildViewById(rootView, id);
      if (ayudaTermometroParadaNormalIcono == null) {
        break missingId;
      }

      id = R.id.ayuda_termometro_parada_subida_icono;
      TextView ayudaTermometroParadaSubidaIcono = ViewBindings.findChildViewById(rootView, id);
      if (ayudaTermometroParadaSubidaIcono == null) {
        break missingId;
      }

      id = R.id.ayuda_termometro_parada_subida_texto;
      TextView ayudaTermometroParadaSubidaTexto = ViewBindings.findChildViewById(rootView, id);
      if (ayudaTermometroParadaSubidaTexto == null) {
        break missingId;
      }

      // This is reached only when all ten lookups returned non-null. The ScrollView cast can still
      // fail if the layout root has another type.
      return new DialogAyudaTermometroBinding((ScrollView) rootView, ayudaHorariosZonaA,
          ayudaHorariosZonaB, ayudaHorariosZonaC, ayudaHorariosZonaD, ayudaTermometroCheckbox,
          ayudaTermometroParadaBajadaIcono, ayudaTermometroParadaBajadaTexto,
          ayudaTermometroParadaNormalIcono, ayudaTermometroParadaSubidaIcono,
          ayudaTermometroParadaSubidaTexto);
    }
    // The resource name of the failed id becomes part of the NullPointerException message, in the
    // package:type/entry form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
