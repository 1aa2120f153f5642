package es.talnetor.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import es.talnetor.movil.fragments.ListadoLineasFragment;
import es.talnetor.movil.fragments.MapaRedCiclistaFragment;
import es.talnetor.movil.fragments.MapaRedDeVentaFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servidores.ServidorDatosTransporte;

/**
 * Las pantallas de información del drawer (InfoActivity) con los datos incluidos y el servidor de
 * datos de transporte.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * Started before every test so that requests made while the screens are set up find the
     * transport data server running.
     */
    @Before
    public void arrancarServidor() throws Exception {
        ServidorDatosTransporte.start();
    }

    @Test
    public void cadaOpcionDelDrawerAbreSusPestanas() {
        MainActivity principal = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = principal.findViewById(R.id.left_drawer);
        // Each row holds the drawer position to click, the expected action bar title, and then the
        // tab titles in order. The positions must follow the drawer adapter's order.
        Object[][] opciones = {
                {2, "Autobús", "Líneas y horarios", "Mapa zonal", "Tarifas"},
                {3, "Metro", "Líneas", "Horarios", "Tarifas"},
                {4, "Tren", "Líneas y horarios", "Plano", "Tarifas"},
                {5, "Bici", "Red ciclista"},
                {6, "Puntos de venta", "Mapa", "Listado"},
                {10, "Contacto", "Contacto"}};
        for (Object[] opcion : opciones) {
            // The view is null and the id is 0, so only the position chooses the option.
            drawer.performItemClick(null, (Integer) opcion[0], 0);
            // MainActivity does not build the screen itself. It starts InfoActivity, so the
            // started intent is taken from the shadow and used to build a real InfoActivity.
            Intent intent = shadowOf(principal).getNextStartedActivity();
            assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
            InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
            // Lets work posted to the main looper run before the title and tabs are read.
            esperar();
            assertEquals(opcion[1], info.getSupportActionBar().getTitle());
            TabLayout tabs = info.findViewById(R.id.sliding_tabs);
            List<Object> titulos = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titulos.add(tabs.getTabAt(i).getText().toString());
            }
            // Everything from index 2 on is the tab titles, so a missing, extra or reordered tab
            // makes the lists differ.
            assertEquals(Arrays.asList(opcion).subList(2, opcion.length), titulos);
        }
    }

    @Test
    public void listadoDeAutobusesSeFiltraYAbreElDetalle() {
        InfoActivity info = abrir(BaseActivity.OPCION_BUS);
        ListView lista = fragmento(info, ListadoLineasFragment.class).getListView();
        // Visible texts are collected one view at a time, so the clock and warning glyphs are
        // separate entries within each row.
        assertEquals(Arrays.asList("1", "◷", "⚠", "Plaza Mayor - Avenida del Puerto",
                "20", "◷", "Estación Central - Playa de Villamar"), Pantalla.textos(lista));

        // Filtro por municipio: Villamar (Todos, Ciudad Central, Villamar)
        shadowOf(info).clickMenuItem(R.id.action_filtrar);
        esperar();
        // The filter dialog is a DialogFragment tagged "dialog". Its AlertDialog holds the
        // municipality spinner and the buttons.
        AlertDialog dialogo = (AlertDialog) ((DialogFragment) info.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        ((Spinner) dialogo.findViewById(R.id.lista_municipios_filtrado_lineas)).setSelection(2, false);
        esperar();
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar();
        assertEquals(Arrays.asList("20", "◷", "Estación Central - Playa de Villamar"), Pantalla.textos(lista));

        lista.performItemClick(lista.getChildAt(0), 0, 0);
        Intent detalle = shadowOf(info).getNextStartedActivity();
        assertEquals(DetalleLineaActivity.class.getName(), detalle.getComponent().getClassName());
        assertEquals("bus", detalle.getStringExtra("modo"));
        assertEquals(20, detalle.getIntExtra("idlinea", 0));
    }

    @Test
    public void metroEnElIdiomaGuardado() {
        // commit() writes synchronously, so the language is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ajustes_idioma", "en").commit();
        InfoActivity info = abrir(BaseActivity.OPCION_METRO);
        ViewPager paginas = info.findViewById(R.id.viewpager);
        // For the metro, page 1 holds the schedules and page 2 the fares, in the tab order checked
        // in cadaOpcionDelDrawerAbreSusPestanas.
        paginas.setCurrentItem(1);
        esperar();
        List<String> horarios = Pantalla.textos(paginas);
        assertTrue(horarios.containsAll(Arrays.asList("Friday and eves of holidays", "23:00 - 02:00", "15 min",
                "More information on the metro website.")));
        paginas.setCurrentItem(2);
        esperar();
        assertTrue(Pantalla.textos(paginas).containsAll(Arrays.asList("Transport card", "First leg", "0,82 €",
                "With the transport card.", "Single ticket", "1,35 €", "Children under 4 travel free.")));
    }

    @Test
    public void tablasDeTarifasDelAutobus() {
        InfoActivity info = abrir(BaseActivity.OPCION_BUS);
        ViewPager paginas = info.findViewById(R.id.viewpager);
        paginas.setCurrentItem(2);
        esperar();
        List<String> tarifas = Pantalla.textos(paginas);
        // The table is compared as the run of 17 texts that starts at its heading. Text above it
        // on the page does not matter, but any change inside the table does.
        int saltos = tarifas.indexOf("Saltos entre zonas");
        assertEquals(Arrays.asList("Saltos entre zonas", "Zonas", "Tarjeta", "Billete", "1 salto", "0,85 €", "1,55 €",
                "2 saltos", "1,20 €", "2,10 €", "Primera etapa", "Urbano", "0,65 €", "Interurbano", "0,85 €",
                "Transbordo", "Gratis"), tarifas.subList(saltos, saltos + 17));
        assertTrue(tarifas.containsAll(Arrays.asList("Tarifas con la tarjeta de transporte.", "Billete sencillo",
                "1,40 €", "El billete sencillo se compra a bordo.")));
    }

    @Test
    public void mapaDeLaRedCiclistaConLasCapasVisiblesDelServidor() throws Exception {
        InfoActivity info = abrir(BaseActivity.OPCION_BICI);
        // mapa() returns a map only if getMapAsync calls back before it returns.
        GoogleMap mapa = mapa(fragmento(info, MapaRedCiclistaFragment.class));
        // Markers are polled for up to 100 times 50 ms, which is 5 s, while the looper idles. If
        // none arrive, the next assertion fails on an empty list.
        for (int i = 0; i < 100 && mapa.getMarcadores().isEmpty(); i++) {
            Thread.sleep(50);
            esperar();
        }
        // Solo la capa visible (carril bici); la de aparcabicis no se dibuja
        List<String> marcadores = new ArrayList<>();
        for (Marker marcador : mapa.getMarcadores()) {
            marcadores.add(marcador.getTitle());
        }
        assertEquals(Arrays.asList("Estación de préstamo Plaza Mayor", "Estación de préstamo Playa de Villamar"), marcadores);
        assertEquals(2, mapa.getLineas().size());
        // The first line has 3 points.
        assertEquals(3, mapa.getLineas().get(0).getPoints().size());

        ArrayList<View> puntos = new ArrayList<>();
        // The marker is found through the content description of the window's views, not through
        // the map API.
        info.getWindow().getDecorView().findViewsWithText(puntos, "Estación de préstamo Plaza Mayor",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        puntos.get(0).performClick();
        esperar();
        assertTrue(Pantalla.textos(info.findViewById(R.id.viewpager)).containsAll(Arrays.asList(
                "Estación de préstamo Plaza Mayor", "12 anclajes. Abierta de 7:00 a 23:00.")));
    }

    @Test
    public void puntosDeVentaSeBuscanYSeMuestranEnElMapa() {
        InfoActivity info = abrir(BaseActivity.OPCION_PUNTOS_VENTA);
        GoogleMap mapa = mapa(fragmento(info, MapaRedDeVentaFragment.class));
        assertEquals(3, mapa.getMarcadores().size());
        ViewPager paginas = info.findViewById(R.id.viewpager);
        paginas.setCurrentItem(1);
        esperar();
        ExpandableListView listado = info.findViewById(R.id.pv_listado);
        assertEquals(Arrays.asList("Ciudad Central", "Quiosco Plaza Mayor, 1", "Estanco Estación Central, local 4",
                "Villamar", "Librería del Paseo Marítimo, 12"), Pantalla.textos(listado));

        ((EditText) info.findViewById(R.id.pv_buscador)).setText("ESTANCO");
        esperar();
        assertEquals(Arrays.asList("Ciudad Central", "Estanco Estación Central, local 4"), Pantalla.textos(listado));

        // Position 1 is the first point below the only remaining group header.
        listado.performItemClick(listado.getChildAt(1), 1, 0);
        esperar();
        // Choosing a point of sale goes back to page 0, the map.
        assertEquals(0, paginas.getCurrentItem());
        assertTrue(Pantalla.textos(paginas).containsAll(Arrays.asList("Estanco Estación Central, local 4", "Ciudad Central")));
    }

    @Test
    public void contactoMuestraLaVersionYAbreLosEnlaces() {
        InfoActivity info = abrir(BaseActivity.OPCION_CONTACTO);
        assertEquals("Versión de datos 4.4.3.1 (app 470)", ((TextView) info.findViewById(R.id.contacto_version)).getText().toString());
        assertEquals("Datos del 01/01/2026", ((TextView) info.findViewById(R.id.contacto_fecha_datos)).getText().toString());

        info.findViewById(R.id.contacto_facebook).performClick();
        assertEquals("https://www.facebook.com/talnetor", shadowOf(info).getNextStartedActivity().getDataString());
        info.findViewById(R.id.contacto_twitter).performClick();
        assertEquals("https://twitter.com/talnetor", shadowOf(info).getNextStartedActivity().getDataString());

        // Sin aplicación de mapas no se abre nada; con ella, la dirección de las oficinas
        info.findViewById(R.id.cardview_oficinas).performClick();
        // While no activity handles a geo intent, the click starts nothing.
        assertNull(shadowOf(info).getNextStartedActivity());
        ComponentName mapas = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(info.getPackageManager()).addActivityIfNotPresent(mapas);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("geo");
        // Registers an activity with a VIEW filter for the geo scheme, so the second click
        // resolves and starts the intent.
        shadowOf(info.getPackageManager()).addIntentFilterForActivity(mapas, filtro);
        info.findViewById(R.id.cardview_oficinas).performClick();
        assertEquals("geo:36.717515,-4.421922?z=13&q=Oficinas+Centrales+Ejemplo",
                shadowOf(info).getNextStartedActivity().getDataString());
    }

    private static InfoActivity abrir(int opcion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("opcion", opcion);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        esperar();
        return info;
    }

    private static void esperar() {
        // Advances the main looper clock by 100 ms and runs whatever is posted or delayed within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static <T extends Fragment> T fragmento(InfoActivity info, Class<T> clase) {
        for (Fragment fragmento : info.getSupportFragmentManager().getFragments()) {
            if (clase.isInstance(fragmento)) {
                return clase.cast(fragmento);
            }
        }
        // Fails the test instead of returning null when the activity has no fragment of that
        // class.
        throw new AssertionError("Sin " + clase.getSimpleName());
    }

    private static GoogleMap mapa(Fragment fragmento) {
        // A one-element array lets the lambda store the map. It is still null on return if the
        // callback has not run.
        GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) fragmento.getChildFragmentManager().findFragmentById(R.id.mapa)).getMapAsync(m -> mapa[0] = m);
        return mapa[0];
    }

}
