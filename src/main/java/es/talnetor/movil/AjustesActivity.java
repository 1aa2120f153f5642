/*
 * Shows the settings screen by inflating its layout, building the navigation drawer and placing a
 * new AjustesFragment in its container.
 */
package es.talnetor.movil;

import android.os.Bundle;

import es.talnetor.movil.fragments.AjustesFragment;

public class AjustesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes);
        configurarDrawer();
        // Must come after configurarDrawer, because that call fills the drawer titles this lookup
        // indexes.
        setTitle(this.getTituloVentana(OPCION_AJUSTES));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_ajustes, new AjustesFragment()).commit();
    }

}
