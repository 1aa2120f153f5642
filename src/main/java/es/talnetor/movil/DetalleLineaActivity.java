package es.talnetor.movil;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Linea;

/**
 * Detalle de una línea (extras "modo" e "idlinea"). Versión provisional: muestra la línea en el
 * título; las pestañas de horarios, ruta, mapa y avisos son de la incidencia del detalle de línea.
 */
public class DetalleLineaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comprobarDatos();
        setContentView(R.layout.activity_detalle_linea);
        setSupportActionBar((Toolbar) findViewById(R.id.detalle_linea_toolbar));
        Linea linea = ApplicationData.getInstance().getLinea(getIntent().getStringExtra("modo"),
                getIntent().getIntExtra("idlinea", 0));
        setTitle(linea.getCodigo() + " " + linea.getDescripcion());
    }
}
