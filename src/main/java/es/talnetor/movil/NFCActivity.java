package es.talnetor.movil;

import android.os.Bundle;

/**
 * Consulta del saldo de la tarjeta de transporte por NFC.
 */
public class NFCActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);
        configurarDrawer();
        setTitle(getTituloVentana(OPCION_CONSULTA_TARJETA));
    }
}
