/*
 * Builds the stop-detail help dialog from dialog_ayuda_detalle_parada, with a checkbox and an
 * accept button. If the box is ticked when accept is pressed, false is written under
 * "AyudaDetalleParada" in the "es.talnetor.movil.appSPAyuda" preferences. Closing the dialog any
 * other way writes nothing. A show listener recolours the button, and the window is given a
 * rounded background with no title.
 */
package es.talnetor.movil.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import es.talnetor.movil.R;

public class AyudaDetalleParadaDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes rather than recreated.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Context context = getContext();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final View ayudaView = View.inflate(context,
                    R.layout.dialog_ayuda_detalle_parada, null);

            builder.setView(ayudaView)
                    .setPositiveButton(R.string.boton_aceptar, (dialogInterface, i) -> {
                        // The checkbox is looked up only when accept is pressed, so the state it
                        // has at that moment is what counts.
                        CheckBox checkBox = ayudaView.findViewById(R.id.ayuda_detalle_parada_checkbox);

                        // Re-reads the context because the fragment may have been detached by
                        // click time; if it is null, nothing is saved.
                        Context ctx = getContext();
                        if (ctx != null && checkBox.isChecked()) {
                            SharedPreferences sharedPreferences = ctx.getSharedPreferences("es.talnetor.movil.appSPAyuda",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // No volver a mostrar mas este dialogo
                            editor.putBoolean("AyudaDetalleParada", false);
                            // The change is committed to memory immediately and written to disk
                            // asynchronously.
                            editor.apply();
                        }
                    });

            AlertDialog alertDialog = builder.create();

            // getButton is only valid after the dialog has been created, which is why the button
            // is coloured when the dialog is shown.
            alertDialog.setOnShowListener(dialogInterface -> {
                // El color del boton de Aceptar del dialog
                Context c = getContext();
                if (c != null) {
                    Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setTextColor(ContextCompat.getColor(c, R.color.veryDarkPrimaryColor));
                }
            });

            dialog = alertDialog;

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }
        // Without a context, the base class builds a default dialog with none of this content.
        return super.onCreateDialog(savedInstanceState);
    }
}
