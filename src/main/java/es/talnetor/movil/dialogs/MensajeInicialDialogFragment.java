/*
 * Builds a message dialog from an inflated layout whose text has tappable links, a checkbox and an
 * Accept button. Pressing Accept with the box ticked stores "MensajeInicial" as false in the
 * "es.talnetor.movil.appSPAyuda" preferences, and an unticked box writes nothing. Once shown, the
 * Accept button is recoloured, and the window gets a rounded background and no title bar.
 */
package es.talnetor.movil.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import es.talnetor.movil.R;

public class MensajeInicialDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes such as rotation, so the same
        // object rebuilds the dialog.
        setRetainInstance(true);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = getContext();
        if(context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View mView = View.inflate(context, R.layout.dialog_mensaje_inicial, null);
            TextView mensaje = mView.findViewById(R.id.mensaje_inicial_texto);
            // Without a movement method the links in the message text would be drawn but would
            // ignore taps.
            mensaje.setMovementMethod(LinkMovementMethod.getInstance());
            mensaje.setLinkTextColor(getResources().getColor(R.color.darkPrimaryColor, null));

            builder.setView(mView)
                    // Añadir botón de acción positiva (Aceptar)
                    .setPositiveButton(R.string.boton_aceptar, (dialog, id) -> {
                        CheckBox check = mView.findViewById(R.id.mensaje_inicial_checkbox);
                        Context context1 = getContext();
                        // The fragment may already be detached when the click arrives, so the
                        // context is read again and checked; apply() queues the write and returns
                        // without waiting for it to finish.
                        if(context1 != null && check.isChecked()) {
                            SharedPreferences sharedPrefAyuda = context1.getSharedPreferences(
                                    "es.talnetor.movil.appSPAyuda", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorSharedPrefAyuda = sharedPrefAyuda.edit();
                            editorSharedPrefAyuda.putBoolean("MensajeInicial", false);
                            editorSharedPrefAyuda.apply();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(dialogInterface -> {
                // The buttons can only be reached once the dialog is shown, which is why the
                // colour is set here and not on the builder.
                AlertDialog aD = (AlertDialog) dialogInterface;
                Context context1 = getContext();
                if(context1 != null) {
                    aD.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context1, R.color.veryDarkPrimaryColor));
                }
            });
            Window window = dialog.getWindow();
            if(window!=null){
                window.setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }
        // Reached only when there is no context; the base dialog has none of this layout or button
        // handling.
        return super.onCreateDialog(savedInstanceState);
    }

}
