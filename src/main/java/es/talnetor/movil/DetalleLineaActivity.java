/*
 * Shows one transit line and keeps the current direction, which the ViewPager fragments read back
 * through the TermometroListener getters. onCreate resolves the line from the intent, picks its
 * first direction and sets the subtitle. It then attaches DetalleLineaFragmentPageAdapter with
 * this activity as listener. The direction menu item cycles through the line's directions and
 * reloads the visible tab. The favourite item toggles the line in ApplicationData and redraws the
 * menu. Selecting a stop in the list opens DetalleParadaActivity for it.
 */
package es.talnetor.movil;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import es.talnetor.movil.adapters.DetalleLineaFragmentPageAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Linea;
import es.talnetor.movil.data.Parada;
import es.talnetor.movil.data.ParadaTermometro;
import es.talnetor.movil.listeners.TermometroListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Detalle de una línea (extras "modo" e "idlinea"): las pestañas de DetalleLineaFragmentPageAdapter
 * en el sentido elegido, que el menú cambia; el menú también la añade o quita de favoritas.
 */
public class DetalleLineaActivity extends BaseActivity implements TermometroListener {

    private Linea mLinea;
    /**
     * Stays null until a stop is chosen in onParadaTermometroSelected.
     */
    private Parada mParada;
    /**
     * Always one of the values in the line thermometer's getSentidos().
     */
    private int mSentido;
    private TabLayout mTabs;
    private DetalleLineaFragmentPageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comprobarDatos();
        setContentView(R.layout.activity_detalle_linea);
        setSupportActionBar((Toolbar) findViewById(R.id.detalle_linea_toolbar));
        ApplicationData datos = ApplicationData.getInstance();
        // Uses 0 when the "idlinea" extra is missing.
        mLinea = datos.getLinea(getModo(), getIntent().getIntExtra("idlinea", 0));
        // Loads favourites before onPrepareOptionsMenu asks esLineaFavorita.
        datos.cargarLineasFavoritas(this);
        // The starting direction is the first one the collection yields, so the line needs at
        // least one direction.
        mSentido = datos.getTermometro(mLinea.getId()).getSentidos().iterator().next();
        setTitle(mLinea.getCodigo() + " " + mLinea.getDescripcion());
        // Must come after setSupportActionBar and after mSentido is set, because it writes the
        // subtitle for that direction.
        mostrarSentido();

        mTabs = findViewById(R.id.dl_sliding_tabs);
        mAdapter = new DetalleLineaFragmentPageAdapter(getSupportFragmentManager(), this);
        ViewPager paginas = findViewById(R.id.dl_viewpager);
        paginas.setAdapter(mAdapter);
        mTabs.setupWithViewPager(paginas);
    }

    /** El sentido, como subtítulo: hacia la última parada de la ruta. */
    private void mostrarSentido() {
        List<ParadaTermometro> paradas = getParadasSentido();
        // The last stop of the direction's list is the destination shown.
        Parada destino = ApplicationData.getInstance().getParada(paradas.get(paradas.size() - 1).getIdParada());
        getSupportActionBar().setSubtitle(getString(R.string.txt_direccion_a, destino.getNombre()));
    }

    private List<ParadaTermometro> getParadasSentido() {
        return ApplicationData.getInstance().getTermometro(mLinea.getId()).getParadas(mSentido);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detalle_linea, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible salvo en la pestaña de avisos, que lo oculta después
        menu.findItem(R.id.action_sentido).setVisible(true);
        // The title flips between remove and add depending on whether the line is currently a
        // favourite.
        menu.findItem(R.id.action_favorito).setTitle(ApplicationData.getInstance().esLineaFavorita(mLinea.getId())
                ? R.string.txt_quitar_favorito : R.string.txt_agregar_favorito);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ApplicationData datos = ApplicationData.getInstance();
        if (item.getItemId() == R.id.action_sentido) {
            List<Integer> sentidos = new ArrayList<>(datos.getTermometro(mLinea.getId()).getSentidos());
            // Moves to the next direction, wrapping around. With directions [1, 2] and current 2,
            // (1 + 1) % 2 = 0 gives 1. An unknown current value gives index -1 + 1 = 0, the first
            // direction.
            mSentido = sentidos.get((sentidos.indexOf(mSentido) + 1) % sentidos.size());
            mostrarSentido();
            // La pestaña visible se recarga ya; las demás al volver a ser la visible
            mAdapter.recargarFragmento();
            return true;
        }
        if (item.getItemId() == R.id.action_favorito) {
            if (datos.esLineaFavorita(mLinea.getId())) {
                datos.eliminarLineaFavorita(this, mLinea);
            } else {
                datos.agregarLineaFavorita(this, mLinea);
            }
            // Makes onPrepareOptionsMenu run again so the favourite title matches the new state.
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** 0 = pestañas desplazables, 1 = fijas. */
    public void setTabMode(int modo) {
        mTabs.setTabMode(modo);
    }

    @Override
    public Linea getLinea() {
        // These getters are how the tab fragments get the line, the chosen stop and the current
        // direction.
        return mLinea;
    }

    @Override
    public Parada getParada() {
        return mParada;
    }

    @Override
    public int getSentido() {
        return mSentido;
    }

    @Override
    public String getModo() {
        // Read from the intent on every call, not cached.
        return getIntent().getStringExtra("modo");
    }

    @Override
    public void onParadaTermometroSelected(int position) {
        // position indexes the current direction's stop list. The stop id is passed as "idParada",
        // the extra DetalleParadaActivity reads.
        mParada = ApplicationData.getInstance().getParada(getParadasSentido().get(position).getIdParada());
        Intent intent = new Intent(this, DetalleParadaActivity.class);
        intent.putExtra("idParada", mParada.getId());
        startActivity(intent);
    }
}
