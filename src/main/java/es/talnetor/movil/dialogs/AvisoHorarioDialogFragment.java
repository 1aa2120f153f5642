/*
 * Shows a plain alert with a message passed to newInstance and a single accept button that
 * dismisses it. The message is stored in the fragment arguments under "mensaje", and
 * onCreateDialog reads it back from there. Without a context or arguments, the default
 * DialogFragment dialog is returned instead.
 */
package es.talnetor.movil.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import es.talnetor.movil.R;

public class AvisoHorarioDialogFragment extends DialogFragment {

    public static AvisoHorarioDialogFragment newInstance(String mensaje) {
        AvisoHorarioDialogFragment frag = new AvisoHorarioDialogFragment();

        Bundle args = new Bundle();
        // The message goes into the arguments rather than a field, so it is still there when the
        // framework recreates the fragment.
        args.putString("mensaje", mensaje);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Context context = getContext();
        Bundle args = getArguments();

        // Both a context and arguments are required; otherwise no message or button is built.
        if (context != null && args != null) {
            String mensaje = args.getString("mensaje");

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(mensaje)
                    .setPositiveButton(R.string.boton_aceptar, (dialogInterface, i) -> dialogInterface.dismiss());

            dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                // The rounded background and the title removal are applied to the window the same
                // way by every dialog in this package.
                window.setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        return super.onCreateDialog(savedInstanceState);
    }
}
