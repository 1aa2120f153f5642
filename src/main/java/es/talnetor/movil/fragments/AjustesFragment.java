/*
 * Shows a two-option language selector and preselects English only when the saved language is
 * exactly en. A change writes ajustes_idioma to the default SharedPreferences and recreates the
 * host activity so the new language applies.
 */
package es.talnetor.movil.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import es.talnetor.movil.R;
import es.talnetor.movil.utils.Utils;

/**
 * Ajustes: idioma de la aplicación ("ajustes_idioma", "es" o "en"). Al cambiarlo se recrea la
 * actividad para mostrarla en el nuevo idioma.
 */
public class AjustesFragment extends Fragment {

    public AjustesFragment() {
        super(R.layout.fragment_ajustes);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();
        RadioGroup grupo = view.findViewById(R.id.ajustes_idioma);
        // Any saved value other than en, including none, selects the Spanish option.
        grupo.check("en".equals(Utils.getSavedLanguage(context)) ? R.id.ajustes_idioma_en : R.id.ajustes_idioma_es);
        grupo.setOnCheckedChangeListener((group, checkedId) -> {
            String idioma = (checkedId == R.id.ajustes_idioma_en) ? "en" : "es";
            // Comparing with the saved value skips writing and recreating when nothing changed.
            // apply updates the in-memory preferences at once, so the recreated activity already
            // reads the new value.
            if (!idioma.equals(Utils.getSavedLanguage(context))) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ajustes_idioma", idioma).apply();
                requireActivity().recreate();
            }
        });
    }
}
