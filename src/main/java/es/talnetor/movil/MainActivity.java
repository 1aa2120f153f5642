/*
 * Builds the home screen from the favourite lines and stops loaded through ApplicationData.
 * mostrarVentana reloads both lists and picks one of two layouts depending on whether any
 * favourites exist. When favourites exist, it wires two RecyclerViews whose drag and swipe changes
 * are written back through guardarFavoritos. For each favourite stop that getParada finds, it
 * starts a CargarTiemposDePasoTask and redraws the stop list when times arrive. actualizarLayout
 * just reruns mostrarVentana, so the whole view is rebuilt rather than patched.
 */
package es.talnetor.movil;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.talnetor.movil.adapters.LineasFavoritasAdapter;
import es.talnetor.movil.adapters.ParadasFavoritasAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.LineaFavorita;
import es.talnetor.movil.data.Parada;
import es.talnetor.movil.data.ParadaFavorita;
import es.talnetor.movil.dialogs.MensajeInicialDialogFragment;
import es.talnetor.movil.helpers.ItemTouchHelperAdapter;
import es.talnetor.movil.helpers.ListasTouchHelperCallback;
import es.talnetor.movil.interfaces.ActividadRecargable;
import es.talnetor.movil.tasks.CargarTiemposDePasoTask;

import java.util.List;

/**
 * Pantalla principal: activity_main sin favoritos, activity_main_favoritos con las listas de
 * líneas y paradas favoritas.
 */
public class MainActivity extends BaseActivity implements ActividadRecargable {

    /**
     * Kept as fields so guardarFavoritos can persist both lists whenever either adapter reports a
     * move or removal; these are the list objects passed to the adapters.
     */
    private List<LineaFavorita> mLineasFavoritas;
    private List<ParadaFavorita> mParadasFavoritas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comprobarDatos();
        mostrarVentana();
        // The welcome dialog appears only on a fresh start, with no saved state, so not after a
        // rotation. It also needs the MensajeInicial flag in the appSPAyuda preferences to be true
        // or absent, since it defaults to true.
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
        mLineasFavoritas = datos.cargarLineasFavoritas(this);
        mParadasFavoritas = datos.cargarParadaFavoritas(this);
        // Read after both loads; with no favourites the plain layout is used and none of the list
        // setup below runs.
        boolean hayFavoritos = datos.hayFavoritos();
        setContentView(hayFavoritos ? R.layout.activity_main_favoritos : R.layout.activity_main);
        // Toolbar and drawer are set up again after each setContentView, because that call
        // replaces the whole view hierarchy.
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        configurarDrawer();
        setTitle(R.string.app_name);
        if (hayFavoritos) {
            RecyclerView lineas = findViewById(R.id.main_lista_lineas_favoritas);
            lineas.setLayoutManager(new LinearLayoutManager(this));
            LineasFavoritasAdapter adapterLineas = new LineasFavoritasAdapter(this, mLineasFavoritas);
            configurarLista(lineas, adapterLineas, adapterLineas);
            RecyclerView paradas = findViewById(R.id.main_lista_paradas_favoritas);
            paradas.setLayoutManager(new LinearLayoutManager(this));
            ParadasFavoritasAdapter adapterParadas = new ParadasFavoritasAdapter(this, mParadasFavoritas);
            configurarLista(paradas, adapterParadas, adapterParadas);
            // One task per favourite stop, and each callback updates only its own ParadaFavorita
            // before redrawing the whole stop list. A null result keeps the previous times, and
            // stops that getParada cannot find get no request.
            for (ParadaFavorita favorita : mParadasFavoritas) {
                Parada parada = datos.getParada(favorita.getId());
                if (parada != null) {
                    new CargarTiemposDePasoTask(parada, tiempos -> {
                        if (tiempos != null) {
                            favorita.setTiemposDePaso(tiempos);
                            adapterParadas.notifyDataSetChanged();
                        }
                    }).execute();
                }
            }
        }
    }

    /**
     * Pone el adaptador en la lista, con arrastrar para ordenar y deslizar para borrar; cada cambio
     * se guarda.
     */
    private void configurarLista(RecyclerView lista, RecyclerView.Adapter<?> adapter, ItemTouchHelperAdapter touchAdapter) {
        // Only moves and removals trigger a save; notifyDataSetChanged, used when passing times
        // arrive, reaches neither callback and so saves nothing.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeMoved(int desde, int hasta, int cuantos) {
                guardarFavoritos();
            }

            @Override
            public void onItemRangeRemoved(int desde, int cuantos) {
                guardarFavoritos();
            }
        });
        lista.setAdapter(adapter);
        // The same object acts as both RecyclerView adapter and touch target, which is why callers
        // pass it twice.
        new ItemTouchHelper(new ListasTouchHelperCallback(touchAdapter)).attachToRecyclerView(lista);
    }

    /**
     * Both lists are written on every change, even when only one of them was touched.
     */
    private void guardarFavoritos() {
        ApplicationData.getInstance().grabarLineasFavoritas(this, mLineasFavoritas);
        ApplicationData.getInstance().grabarParadasFavoritas(this, mParadasFavoritas);
    }
}
