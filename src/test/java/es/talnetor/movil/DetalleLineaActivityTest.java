/*
 * Drives the line detail screen using the bundled data. The tests cover opening a line by mode and
 * id, its tabs, the timetable and its notes, the route and map in both directions, notices,
 * favorites kept in shared preferences, help dialogs that show only once, and the choice of the
 * day's frequency. abrir builds the activity from an intent and waits for pending work. pagina
 * returns the view of the fragment the pager shows, and textos gives the texts in it for
 * comparison.
 */
package es.talnetor.movil;

import static es.talnetor.movil.Pantalla.esperar;
import static es.talnetor.movil.Pantalla.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import es.talnetor.movil.adapters.DetalleLineaFragmentPageAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Frecuencia;
import es.talnetor.movil.data.Linea;
import es.talnetor.movil.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import servidores.ServidorDatosTransporte;

/** El detalle de una línea: pestañas, horarios, ruta, mapa, avisos, sentido, favorita y ayudas. */
@RunWith(RobolectricTestRunner.class)
public class DetalleLineaActivityTest {

    private final Context contexto = RuntimeEnvironment.getApplication();

    @Before
    public void preparar() throws Exception {
        ServidorDatosTransporte.start();
        // Resets the app to the bundled data so line and stop contents are the same in every test.
        Pantalla.datosIncluidos(contexto);
    }

    /**
     * The line id is passed as an Integer extra under "idlinea", next to the transport mode under
     * "modo".
     */
    private static DetalleLineaActivity abrir(String modo, int idLinea) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetalleLineaActivity.class)
                .putExtra("modo", modo).putExtra("idlinea", Integer.valueOf(idLinea));
        DetalleLineaActivity detalle = Robolectric.buildActivity(DetalleLineaActivity.class, intent).setup().get();
        // Waits for pending work so tabs, pages and help dialogs exist before the test reads them.
        esperar();
        return detalle;
    }

    private static List<String> pestanas(DetalleLineaActivity detalle) {
        TabLayout tabs = detalle.findViewById(R.id.dl_sliding_tabs);
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titulos.add(tabs.getTabAt(i).getText().toString());
        }
        return titulos;
    }

    /** La pestaña que se ve. */
    private static View pagina(DetalleLineaActivity detalle) {
        ViewPager paginas = detalle.findViewById(R.id.dl_viewpager);
        return ((DetalleLineaFragmentPageAdapter) paginas.getAdapter()).getFragmentoActual().getView();
    }

    /**
     * Help dialogs are looked up by fragment tag; null means the dialog was not shown.
     */
    private static DialogFragment dialogo(DetalleLineaActivity detalle, String tag) {
        return (DialogFragment) detalle.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void horariosDeUnaLineaDeAutobusConSuNota() {
        DetalleLineaActivity detalle = abrir("bus", 1);
        assertEquals(Arrays.asList("Horarios", "Ruta", "Mapa", "Avisos"), pestanas(detalle));
        assertEquals("1 Plaza Mayor - Avenida del Puerto", detalle.getSupportActionBar().getTitle());
        assertEquals("Hacia Avenida del Puerto", detalle.getSupportActionBar().getSubtitle());
        // The timetable help opens the first time the screen is entered.
        assertNotNull(dialogo(detalle, "AyudaHorarios"));

        // La frecuencia de hoy, y luego laborables
        Spinner frecuencias = detalle.findViewById(R.id.horario_linea_frecuencias);
        Linea linea = ApplicationData.getInstance().getLinea("bus", 1);
        // hoy is null when no frequency applies to the current day. The spinner must then start on
        // frequency id 1.
        Integer hoy = Utils.getFrecuenciaDiaNormalizada(linea, new Date(), 1);
        assertEquals(hoy != null ? hoy : Integer.valueOf(1), ((Frecuencia) frecuencias.getSelectedItem()).getId());
        // Position 0 shows the weekday table, whose title is Laborables.
        frecuencias.setSelection(0);
        esperar();
        List<String> tabla = textos(pagina(detalle));
        assertTrue(tabla.containsAll(Arrays.asList("Laborables", "Plaza Mayor", "Estación Central", "Avenida del Puerto",
                "Observaciones", "07:00", "07:08", "07:15", "08:00", "-", "08:12", "22:45")));

        // La fila con nota lleva la alerta; al pulsar una de sus horas se lee la nota
        ArrayList<View> alertas = new ArrayList<>();
        pagina(detalle).findViewsWithText(alertas, "⚠", View.FIND_VIEWS_WITH_TEXT);
        // Clicking the parent of the first mark opens the note in a dialog fragment tagged
        // "dialog".
        assertEquals(2, alertas.size());
        ((View) alertas.get(0).getParent()).performClick();
        esperar();
        AlertDialog nota = (AlertDialog) dialogo(detalle, "dialog").getDialog();
        assertEquals("Solo días lectivos", ((TextView) nota.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void rutaMapaYAvisosEnAmbosSentidos() {
        DetalleLineaActivity detalle = abrir("bus", 1);
        ViewPager paginas = detalle.findViewById(R.id.dl_viewpager);
        paginas.setCurrentItem(1);
        esperar();
        assertNotNull(dialogo(detalle, "AyudaTermometro"));
        // The route lists a start mark, a middle mark and an end mark, each followed by its stop's
        // name.
        assertEquals(Arrays.asList("●", "Plaza Mayor", "○", "Estación Central", "■", "Avenida del Puerto"), textos(pagina(detalle)));

        // Changing direction reverses both the subtitle and the order of the stops.
        shadowOf(detalle).clickMenuItem(R.id.action_sentido);
        esperar();
        assertEquals("Hacia Plaza Mayor", detalle.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("●", "Avenida del Puerto", "○", "Estación Central", "■", "Plaza Mayor"), textos(pagina(detalle)));

        // Una parada de la ruta abre su detalle
        ListView ruta = pagina(detalle).findViewById(android.R.id.list);
        // Position 1 is the second stop of the route, so the intent it starts carries stop id 102.
        ruta.performItemClick(ruta.getChildAt(1), 1, 0);
        Intent parada = shadowOf(detalle).getNextStartedActivity();
        assertEquals(DetalleParadaActivity.class.getName(), parada.getComponent().getClassName());
        assertEquals(102, parada.getIntExtra("idParada", 0));

        // El mapa con las paradas; la ventana de una da su nombre y sus líneas
        paginas.setCurrentItem(2);
        esperar();
        ArrayList<View> marcadores = new ArrayList<>();
        for (String id : Arrays.asList("101", "102", "103")) {
            // Map markers are found by a content description equal to the stop id. The three stops
            // of the line give three markers.
            detalle.getWindow().getDecorView().findViewsWithText(marcadores, id, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        assertEquals(3, marcadores.size());
        marcadores.get(1).performClick();
        esperar();
        // The info window shows the stop as id and name, plus its connecting lines. The line break
        // is part of the expected text.
        assertTrue(textos(pagina(detalle)).containsAll(Arrays.asList("102 - Estación Central", "Conexión con líneas: 1, 20, M1, \nC1")));

        // Los avisos ocultan el cambio de sentido
        paginas.setCurrentItem(3);
        esperar();
        assertTrue(textos(pagina(detalle)).contains("Desvío por obras en Avenida del Puerto"));
        Toolbar barra = detalle.findViewById(R.id.detalle_linea_toolbar);
        // While the notices tab is shown, the change of direction item is hidden in the toolbar
        // menu.
        assertFalse(barra.getMenu().findItem(R.id.action_sentido).isVisible());
    }

    @Test
    public void metroConRutaYMapaYAyudaQueNoVuelveASalir() {
        DetalleLineaActivity detalle = abrir("metro", 50);
        // A metro line has only the route and map tabs, and the route tab opens first.
        assertEquals(Arrays.asList("Ruta", "Mapa"), pestanas(detalle));
        assertEquals(Arrays.asList("●", "Plaza Mayor", "○", "Estación Central", "■", "Hospital"),
                textos(pagina(detalle)));
        AlertDialog ayuda = (AlertDialog) dialogo(detalle, "AyudaTermometro").getDialog();
        ((CheckBox) ayuda.findViewById(R.id.ayuda_termometro_checkbox)).setChecked(true);
        ayuda.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After "don't show again" is ticked and accepted, opening the line again shows no route
        // help.
        assertNull(dialogo(abrir("metro", 50), "AyudaTermometro"));
    }

    @Test
    public void elMenuAnadeYQuitaLaLineaDeFavoritas() {
        contexto.getSharedPreferences("appSPLineasFavoritas", Context.MODE_PRIVATE).edit()
                .putString("LineasFavoritas", "20&20&Estación Central - Playa de Villamar#").commit();
        DetalleLineaActivity detalle = abrir("bus", 1);
        Toolbar barra = detalle.findViewById(R.id.detalle_linea_toolbar);
        shadowOf(detalle).clickMenuItem(R.id.action_favorito);
        esperar();
        // Adding appends the new entry after the ones already stored, and the menu title switches
        // to the remove action.
        assertEquals("20&20&Estación Central - Playa de Villamar#1&1&Plaza Mayor - Avenida del Puerto#", favoritas());
        assertEquals("Quitar de favoritos", barra.getMenu().findItem(R.id.action_favorito).getTitle().toString());
        shadowOf(detalle).clickMenuItem(R.id.action_favorito);
        esperar();
        assertEquals("20&20&Estación Central - Playa de Villamar#", favoritas());
        assertEquals("Añadir a favoritos", barra.getMenu().findItem(R.id.action_favorito).getTitle().toString());

        // Añadir sin haber cargado las guardadas no las pierde
        ApplicationData.getInstance().cargarLineasFavoritas(contexto).clear();
        ApplicationData.getInstance().agregarLineaFavorita(contexto, ApplicationData.getInstance().getLinea("tren", 70));
        assertEquals("20&20&Estación Central - Playa de Villamar#70&C1&Estación Central - Playa de Villamar#", favoritas());
        // Ni quitar una
        ApplicationData.getInstance().cargarLineasFavoritas(contexto).clear();
        ApplicationData.getInstance().eliminarLineaFavorita(contexto, ApplicationData.getInstance().getLinea("tren", 70));
        assertEquals("20&20&Estación Central - Playa de Villamar#", favoritas());
    }

    private String favoritas() {
        return contexto.getSharedPreferences("appSPLineasFavoritas", Context.MODE_PRIVATE).getString("LineasFavoritas", null);
    }

    @Test
    public void frecuenciaDelDiaSegunDiaDeLaSemanaFestivoDiaEspecialYHoraDeCorte() throws Exception {
        Linea linea = ApplicationData.getInstance().getLinea("bus", 20);
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String[][] casos = {
                {"2026-03-04 10:00", "1"},  // miércoles
                {"2026-03-07 10:00", "2"},  // sábado
                {"2026-03-07 03:00", "1"},  // antes de la hora de corte (04:00) cuenta el viernes
                {"2026-03-07 04:00", "2"},
                {"2026-12-25 10:00", "2"},  // viernes festivo de la línea
                {"2026-12-26 03:30", "2"},  // madrugada tras el festivo
                {"2026-08-17 10:00", "3"},  // lunes de feria (día especial)
                {"2026-08-23 03:00", "3"},  // domingo de madrugada: aún sábado 22, último día de feria
                {"2026-08-23 05:00", "2"}};
        for (String[] caso : casos) {
            // The case's date text is the assertion message, so a failure names the case.
            assertEquals(caso[0], Integer.valueOf(caso[1]), Utils.getFrecuenciaDiaNormalizada(linea, formato.parse(caso[0]), 1));
        }
    }
}
