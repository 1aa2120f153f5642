package es.talnetor.movil;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.dialogs.MensajeInicialDialogFragment;
import es.talnetor.movil.interfaces.ActividadRecargable;

/**
 * Pantalla principal: activity_main sin favoritos, activity_main_favoritos con las listas de
 * líneas y paradas favoritas.
 */
public class MainActivity extends BaseActivity implements ActividadRecargable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comprobarDatos();
        mostrarVentana();
        if (savedInstanceState == null && getSharedPreferences("es.talnetor.movil.appSPAyuda",
                Context.MODE_PRIVATE).getBoolean("MensajeInicial", true)) {
            new MensajeInicialDialogFragment().show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void actualizarLayout() {
        mostrarVentana();
    }

    @Override
    public void mostrarVentana() {
        ApplicationData datos = ApplicationData.getInstance();
        datos.cargarLineasFavoritas(this);
        datos.cargarParadaFavoritas(this);
        boolean hayFavoritos = datos.hayFavoritos();
        setContentView(hayFavoritos ? R.layout.activity_main_favoritos : R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        configurarDrawer();
        setTitle(R.string.app_name);
        if (hayFavoritos) {
            RecyclerView lineas = findViewById(R.id.main_lista_lineas_favoritas);
            lineas.setLayoutManager(new LinearLayoutManager(this));
            RecyclerView paradas = findViewById(R.id.main_lista_paradas_favoritas);
            paradas.setLayoutManager(new LinearLayoutManager(this));
        }
    }
}
