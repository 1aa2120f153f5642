package es.talnetor.movil;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;

import es.talnetor.movil.adapters.AutobusFragmentPageAdapter;
import es.talnetor.movil.adapters.BiciFragmentPageAdapter;
import es.talnetor.movil.adapters.ContactoFragmentPageAdapter;
import es.talnetor.movil.adapters.MetroFragmentPageAdapter;
import es.talnetor.movil.adapters.PuntosDeVentaFragmentPageAdapter;
import es.talnetor.movil.adapters.TrenFragmentPageAdapter;
import es.talnetor.movil.data.PuntoDeVenta;
import es.talnetor.movil.utils.LockableViewPager;

/**
 * Pantallas de información del drawer (autobús, metro, tren, bici, puntos de venta, contacto),
 * según el extra "opcion": las pestañas del adaptador de esa opción.
 */
public class InfoActivity extends BaseActivity {

    private LockableViewPager mViewPager;
    private PuntosDeVentaFragmentPageAdapter mAdapterPuntosDeVenta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comprobarDatos();
        setContentView(R.layout.activity_info);
        configurarDrawer();
        // A missing "opcion" extra falls back to the bus screen, as does any unknown option in
        // crearAdapter.
        int opcion = getIntent().getIntExtra("opcion", OPCION_BUS);
        setTitle(getTituloVentana(opcion));

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(crearAdapter(opcion));
        // En los mapas el deslizamiento mueve el mapa, no la pestaña
        mViewPager.setDeslizable(opcion != OPCION_BICI && opcion != OPCION_PUNTOS_VENTA);
        TabLayout tabs = findViewById(R.id.sliding_tabs);
        tabs.setupWithViewPager(mViewPager);
    }

    private PagerAdapter crearAdapter(int opcion) {
        FragmentManager fm = getSupportFragmentManager();
        switch (opcion) {
            case OPCION_METRO:
                return new MetroFragmentPageAdapter(fm, this);
            case OPCION_TREN:
                return new TrenFragmentPageAdapter(fm, this);
            case OPCION_BICI:
                return new BiciFragmentPageAdapter(fm, this);
            case OPCION_PUNTOS_VENTA:
                // Kept only for the points-of-sale option, because mostrarPuntoDeVentaEnMapa needs
                // it.
                mAdapterPuntosDeVenta = new PuntosDeVentaFragmentPageAdapter(fm, this);
                return mAdapterPuntosDeVenta;
            case OPCION_CONTACTO:
                return new ContactoFragmentPageAdapter(fm, this);
            default:
                return new AutobusFragmentPageAdapter(fm, this);
        }
    }

    /**
     * Lleva a la pestaña del mapa de puntos de venta, centrado en el punto elegido en el listado.
     */
    public void mostrarPuntoDeVentaEnMapa(PuntoDeVenta puntoDeVenta) {
        // Call only when opened with OPCION_PUNTOS_VENTA, since mAdapterPuntosDeVenta is null
        // otherwise.
        mViewPager.setCurrentItem(PuntosDeVentaFragmentPageAdapter.POSICION_MAPA);
        mAdapterPuntosDeVenta.getFragmentMapa().mostrarPuntoDeVenta(puntoDeVenta);
    }
}
