/*
 * Builds the help dialog from dialog_ayuda_billete_sencillo_digital, with a link-enabled text, a
 * "do not show again" checkbox and an accept button. If the box is ticked when accept is pressed,
 * false is saved under "AyudaBilleteSencilloDigital" in the "es.talnetor.movil.appSPAyuda"
 * preferences. A show listener recolours the accept button, and the window gets the shared rounded
 * background with no title.
 */
package es.talnetor.movil.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import es.talnetor.movil.R;

public class AyudaBilleteSencilloDigitalDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is retained across configuration changes instead of being
        // destroyed and recreated.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Context context = getContext();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final View ayudaView = View.inflate(context,
                    R.layout.dialog_ayuda_billete_sencillo_digital, null);

            TextView infoBSD = ayudaView.findViewById(R.id.info_BSD_texto);
            // LinkMovementMethod makes links in the text respond to taps; without it they would be
            // drawn but not clickable.
            infoBSD.setMovementMethod(LinkMovementMethod.getInstance());
            // Modifica el color del link
            infoBSD.setLinkTextColor(getResources().getColor(R.color.darkPrimaryColor, null));

            builder.setView(ayudaView)
                    .setPositiveButton(R.string.boton_aceptar, (dialogInterface, i) -> {
                        // The checkbox is read from the inflated view captured by the lambda, so
                        // its state at the moment accept is pressed is what decides.
                        CheckBox checkBox = ayudaView.findViewById(R.id.ayuda_BSD_checkbox);

                        // getContext() is called again because the fragment may have been detached
                        // between creation and the click; with a null context nothing is saved.
                        Context ctx = getContext();
                        if (ctx != null && checkBox.isChecked()) {
                            SharedPreferences sharedPreferences = ctx.getSharedPreferences("es.talnetor.movil.appSPAyuda",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // No volver a mostrar mas este dialogo
                            editor.putBoolean("AyudaBilleteSencilloDigital", false);
                            // apply() commits to memory at once and writes to disk in the
                            // background, so the click handler does not wait on storage.
                            editor.apply();
                        }
                    });

            AlertDialog alertDialog = builder.create();

            // The positive button only exists once the dialog has been created, which happens when
            // it is shown, so its colour is set from the show listener.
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
        // Without a context, the default dialog is returned and no help view is built.
        return super.onCreateDialog(savedInstanceState);
    }
}
