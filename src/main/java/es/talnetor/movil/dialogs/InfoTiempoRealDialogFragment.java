package es.talnetor.movil.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import es.talnetor.movil.utils.CustomTypefaceSpan;

/**
 * Help dialog explaining real-time arrivals; ticking the checkbox and pressing Accept stores
 * "AyudaTiempoReal" as false in the "es.talnetor.movil.appSPAyuda" preferences.
 */
public class InfoTiempoRealDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = getContext();
        if(context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View mView = View.inflate(context, R.layout.dialog_info_tiempo_real, null);
            Typeface TALNETOR_font = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.TALNETOR_fonts));
            String texto_1 = getString(R.string.texto_info_tiempo_real_1);
            // Marca el carácter que se debe reemplazar y lo sustituye por su código en la fuente TALNETOR
            int index_char = texto_1.indexOf("#");
            // replace() swaps every "#", but only the first one found gets the font and colour
            // spans.
            texto_1 = texto_1.replace("#", getString(R.string.icono_info_parada));
            // Creamos un Spannable con el icono de punto de información en la fuente TALNETOR y el color de alarma
            SpannableString parada_string = new SpannableString(texto_1);
            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(TALNETOR_font);
            // Both spans cover the single character at index_char, so the icon is drawn in the
            // TALNETOR font and the alarm colour while the rest of the text keeps the default style.
            parada_string.setSpan(typefaceSpan, index_char, index_char + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            parada_string.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.alarm, null)), index_char, index_char + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            TextView userMsg = mView.findViewById(R.id.info_tiempo_real_texto_1);
            userMsg.setText(parada_string, TextView.BufferType.SPANNABLE);

            builder.setView(mView)
                    // Añadir botón de acción positiva (Aceptar)
                    .setPositiveButton(R.string.boton_aceptar, (dialog, id) -> {
                        // The checkbox is read when the button is pressed, not when the dialog is
                        // built, so it reflects the user's final choice.
                        CheckBox check = mView.findViewById(R.id.info_tiempo_real_checkbox);
                        Context context1 = getContext();
						if(context1!=null && check.isChecked()) {
							SharedPreferences sharedPrefAyuda = context1.getSharedPreferences(
                                    "es.talnetor.movil.appSPAyuda", Context.MODE_PRIVATE);
							SharedPreferences.Editor editorSharedPrefAyuda = sharedPrefAyuda.edit();
							editorSharedPrefAyuda.putBoolean("AyudaTiempoReal", false);
							editorSharedPrefAyuda.apply();
						}
                    });
            AlertDialog dialog = builder.create();
            // Button colour is set on show because getButton() returns null until the dialog has
            // been shown.
            dialog.setOnShowListener(dialogInterface -> {
                AlertDialog aD = (AlertDialog) dialogInterface;
                Context context1 = getContext();
                if(context1 != null) {
                    aD.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context1, R.color.veryDarkPrimaryColor));
                }
            });
            Window window = dialog.getWindow();
            if(window!=null){
                window.setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
                // requestFeature must run before the window content is set, which is why it is
                // called here, before the dialog is shown.
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }
        // With no context the default dialog from the superclass is returned, so the method never
        // returns null.
        return super.onCreateDialog(savedInstanceState);
    }

}
