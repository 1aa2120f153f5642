package es.talnetor.movil;

import android.os.Bundle;

/**
 * Pantallas de información del drawer (autobús, metro, tren, bici, puntos de venta, contacto),
 * según el extra "opcion".
 */
public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        configurarDrawer();
        setTitle(getTituloVentana(getIntent().getIntExtra("opcion", OPCION_BUS)));
    }
}
