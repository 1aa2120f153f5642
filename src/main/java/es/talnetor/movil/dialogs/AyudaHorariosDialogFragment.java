/*
 * Builds the timetable help dialog from dialog_ayuda_horarios, with a checkbox and an accept
 * button. Pressing accept with the box ticked stores false under "AyudaHorarios" in the
 * "es.talnetor.movil.appSPAyuda" preferences. Other ways of closing the dialog skip that write.
 * The accept button is recoloured when the dialog is shown, and the window gets a rounded
 * background with no title.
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

public class AyudaHorariosDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept through configuration changes instead of being recreated.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Context context = getContext();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final View ayudaView = View.inflate(context, R.layout.dialog_ayuda_horarios, null);

            builder.setView(ayudaView)
                    .setPositiveButton(R.string.boton_aceptar, (dialogInterface, i) -> {
                        // The checkbox is read inside the click handler, so the state it has when
                        // accept is pressed is what gets saved.
                        CheckBox checkBox = ayudaView.findViewById(R.id.ayuda_horarios_checkbox);

                        // The fragment may be detached by the time the click arrives; in that case
                        // getContext() is null and no preference is written.
                        Context ctx = getContext();
                        if (ctx != null && checkBox.isChecked()) {
                            SharedPreferences sharedPreferences = ctx.getSharedPreferences("es.talnetor.movil.appSPAyuda",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // No volver a mostrar mas este dialogo
                            editor.putBoolean("AyudaHorarios", false);
                            // apply() does not block the UI thread; the disk write happens in the
                            // background.
                            editor.apply();
                        }
                    });

            AlertDialog alertDialog = builder.create();

            // The dialog's buttons only exist after creation on show, so the colour is applied in
            // the show listener.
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
        // Without a context, the default dialog from the base class is used.
        return super.onCreateDialog(savedInstanceState);
    }
}
