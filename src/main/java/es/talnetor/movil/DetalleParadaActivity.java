/*
 * Builds a stop's detail screen in code. TextViews are appended to one vertical list: code, zone,
 * optional notes, and the lines serving the stop as clickable rows. A container is then reserved
 * for real-time passing times, which an asynchronous task fills through mostrarTiemposDePaso. A
 * map fragment, reused or created, shows a marker for the stop when it has coordinates. The menu
 * reuses the line-detail menu without its direction item and toggles the stop as a favourite.
 */
package es.talnetor.movil;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import es.talnetor.movil.adapters.ParadaInfoWindowAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Linea;
import es.talnetor.movil.data.LineaReducida;
import es.talnetor.movil.data.Parada;
import es.talnetor.movil.data.TiempoDePaso;
import es.talnetor.movil.dialogs.AyudaDetalleParadaDialogFragment;
import es.talnetor.movil.dialogs.InfoTiempoRealDialogFragment;
import es.talnetor.movil.tasks.CargarTiemposDePasoTask;
import es.talnetor.movil.utils.Utils;

import java.util.List;

/**
 * Detalle de una parada (extra "idParada"): código, zona, observaciones, las líneas que pasan por
 * ella (al pulsar una se abre su detalle), los tiempos de paso en tiempo real y su marcador en el
 * mapa; el menú la añade o quita de favoritas.
 */
public class DetalleParadaActivity extends BaseActivity {

    /**
     * Resolved once in onCreate from the "idParada" extra, which defaults to 0.
     */
    private Parada mParada;
    /**
     * Every row added by anadirTexto goes here, in order.
     */
    private LinearLayout mLista;
    /**
     * Holds only the passing-time rows, so they can be replaced without touching the rest of the
     * list.
     */
    private LinearLayout mTiemposDePaso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comprobarDatos();
        setContentView(R.layout.activity_detalle_parada);
        ApplicationData datos = ApplicationData.getInstance();
        mParada = datos.getParada(getIntent().getIntExtra("idParada", 0));
        // Loads favourites before onPrepareOptionsMenu asks esParadaFavorita.
        datos.cargarParadaFavoritas(this);
        setTitle(mParada.getNombre());

        mLista = findViewById(R.id.dp_lista);
        anadirTexto(getString(R.string.codigo_parada, mParada.getId()));
        anadirTexto(getString(R.string.txt_zona, mParada.getZona()));
        // getObservaciones must be non-null; an empty string adds no row.
        if (!mParada.getObservaciones().isEmpty()) {
            anadirTexto(mParada.getObservaciones());
        }
        // A null line list omits the whole connections section, heading included.
        if (mParada.getLineas() != null) {
            anadirTexto(getString(R.string.txt_Conexion_con_lineas));
            for (String codigo : mParada.getLineas()) {
                LineaReducida reducida = datos.getLinea(codigo);
                // Each code maps to a reduced entry whose mode and id fetch the full line.
                Linea linea = datos.getLinea(reducida.getModo(), reducida.getId());
                // The click passes "modo" and "idlinea", the extras DetalleLineaActivity reads.
                anadirTexto(linea.getCodigo() + "  " + linea.getDescripcion()).setOnClickListener(v -> {
                    Intent intent = new Intent(this, DetalleLineaActivity.class);
                    intent.putExtra("modo", linea.getModo());
                    intent.putExtra("idlinea", linea.getId());
                    startActivity(intent);
                });
            }
        }
        anadirTexto(getString(R.string.txt_tiempos_de_paso));
        // Adds the container now, so times arriving later appear below the line list and not at
        // the end.
        mTiemposDePaso = new LinearLayout(this);
        mTiemposDePaso.setOrientation(LinearLayout.VERTICAL);
        mLista.addView(mTiemposDePaso);
        // The task reports back through mostrarTiemposDePaso.
        new CargarTiemposDePasoTask(mParada, this::mostrarTiemposDePaso).execute();

        SupportMapFragment mapa = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.dp_mapa);
        // Reuses a fragment already in the container, for example after recreation. Otherwise it
        // creates one and commits synchronously so getMapAsync runs on an attached fragment.
        if (mapa == null) {
            mapa = new SupportMapFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.dp_mapa, mapa).commitNow();
        }
        mapa.getMapAsync(googleMap -> {
            // Without a position the map is left without a marker and the camera is not moved.
            if (mParada.tienePosicion()) {
                LatLng posicion = new LatLng(mParada.getLatitud(), mParada.getLongitud());
                googleMap.setInfoWindowAdapter(new ParadaInfoWindowAdapter(this));
                // The marker title is the stop id as text.
                googleMap.addMarker(new MarkerOptions().position(posicion).title(String.valueOf(mParada.getId())));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posicion, 16));
            }
        });
        // Shows the help only on first creation, not when the activity is restored.
        if (savedInstanceState == null) {
            Utils.mostrarAyuda(getSupportFragmentManager(), this, "AyudaDetalleParada", new AyudaDetalleParadaDialogFragment());
        }
    }

    private TextView anadirTexto(String texto) {
        TextView tv = new TextView(this);
        tv.setText(texto);
        tv.setPadding(16, 8, 16, 8);
        mLista.addView(tv);
        return tv;
    }

    /** Una fila por vehículo (línea, sentido, minutos), o "no disponible". */
    private void mostrarTiemposDePaso(List<TiempoDePaso> tiempos) {
        // Clears earlier results, so repeated calls do not stack rows.
        mTiemposDePaso.removeAllViews();
        // A null or empty list gives a single "not available" row.
        if (tiempos == null || tiempos.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText(R.string.txt_no_disponible);
            mTiemposDePaso.addView(tv);
            return;
        }
        for (TiempoDePaso tp : tiempos) {
            // Inflated with no parent and then added to the container.
            View fila = View.inflate(this, R.layout.linea_tiempo_de_paso_favoritas, null);
            ((TextView) fila.findViewById(R.id.tp_codigo_linea)).setText(tp.getCodigoLinea());
            ((TextView) fila.findViewById(R.id.tp_direccion)).setText(getString(R.string.txt_direccion_a, tp.getNombreSentido()));
            ((TextView) fila.findViewById(R.id.tp_tiempo)).setText(getString(R.string.txt_tiempo_paso, tp.getTiempo()));
            mTiemposDePaso.addView(fila);
        }
        // The real-time help appears only when at least one time was shown.
        Utils.mostrarAyuda(getSupportFragmentManager(), this, "AyudaTiempoReal", new InfoTiempoRealDialogFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detalle_linea, menu);
        // Drops the direction item from the shared line menu, since a stop has no direction.
        menu.removeItem(R.id.action_sentido);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title flips depending on whether the stop is currently a favourite.
        menu.findItem(R.id.action_favorito).setTitle(ApplicationData.getInstance().esParadaFavorita(mParada.getId())
                ? R.string.txt_quitar_favorito : R.string.txt_agregar_favorito);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_favorito) {
            ApplicationData datos = ApplicationData.getInstance();
            if (datos.esParadaFavorita(mParada.getId())) {
                datos.eliminarParadaFavorita(this, mParada);
            } else {
                datos.agregarParadaFavorita(this, mParada);
            }
            // Makes onPrepareOptionsMenu run again so the favourite title matches the new state.
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
