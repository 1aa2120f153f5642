/*
 * Builds the thermometer help dialog from dialog_ayuda_termometro. Its three stop icons are drawn
 * with a font loaded from assets. As in the other help dialogs, pressing accept with the checkbox
 * ticked stores false under "AyudaTermometro" in the "es.talnetor.movil.appSPAyuda" preferences.
 * The accept button is recoloured on show, and the window gets a rounded background with no title.
 */
package es.talnetor.movil.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import es.talnetor.movil.R;

public class AyudaTermometroDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes instead of being recreated.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Context context = getContext();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final View ayudaView = View.inflate(context, R.layout.dialog_ayuda_termometro, null);

            // Loads the font file named by the TALNETOR_fonts string from the app's assets;
            // createFromAsset throws if no such asset exists.
            Typeface mTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    getContext().getString(R.string.TALNETOR_fonts));
            TextView paradaSubida = ayudaView.findViewById(R.id.ayuda_termometro_parada_subida_icono);
            TextView paradaBajada = ayudaView.findViewById(R.id.ayuda_termometro_parada_bajada_icono);
            TextView paradaNormal = ayudaView.findViewById(R.id.ayuda_termometro_parada_normal_icono);

            // The icon TextViews show their content using this font, so all three must receive it.
            paradaSubida.setTypeface(mTypeface);
            paradaBajada.setTypeface(mTypeface);
            paradaNormal.setTypeface(mTypeface);

            builder.setView(ayudaView)
                    .setPositiveButton(R.string.boton_aceptar, (dialogInterface, i) -> {
                        // The checkbox is looked up when accept is pressed, so its current state
                        // decides whether the flag is saved.
                        CheckBox checkBox = ayudaView.findViewById(R.id.ayuda_termometro_checkbox);

                        // A detached fragment has a null context here, in which case the
                        // preference is left untouched.
                        Context ctx = getContext();
                        if (ctx != null && checkBox.isChecked()) {
                            SharedPreferences sharedPreferences = ctx.getSharedPreferences("es.talnetor.movil.appSPAyuda",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // No volver a mostrar mas este dialogo
                            editor.putBoolean("AyudaTermometro", false);
                            // The flag is committed in memory at once and written to disk in the
                            // background.
                            editor.apply();
                        }
                    });

            AlertDialog alertDialog = builder.create();

            // Buttons are only available once the dialog has been created on show, so they are
            // coloured here.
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
        // Without a context, the default dialog is returned and no font is loaded.
        return super.onCreateDialog(savedInstanceState);
    }
}
