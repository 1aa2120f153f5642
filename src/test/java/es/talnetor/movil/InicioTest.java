/*
 * Runs the start screen, the settings screen and the bundled data loader under Robolectric, each
 * test building fresh activities on the application context. Favourites are emptied before every
 * test because ApplicationData is reached through getInstance, so what one test leaves there stays
 * for the next. The data test writes the bundled config.json to app storage and loads it. It then
 * rewrites the file's version string and reloads it, to check that the file no longer counts.
 */
package es.talnetor.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Linea;

/** The start screen, the language setting and the bundled data. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    private final Context contexto = RuntimeEnvironment.getApplication();

    @Before
    public void sinFavoritos() {
        // Emptying both collections makes the start screen be built as for a user with no
        // favourites, which the null check on the favourites list relies on.
        ApplicationData.getInstance().cargarLineasFavoritas(contexto).clear();
        ApplicationData.getInstance().cargarParadaFavoritas(contexto).clear();
    }

    /**
     * Asks the drawer's adapter for a fresh row view instead of reading laid-out children, so any
     * option can be read whether or not it fits on screen.
     */
    private static String textoDrawer(Activity actividad, int posicion) {
        ListView lista = actividad.findViewById(R.id.left_drawer);
        return ((TextView) lista.getAdapter().getView(posicion, null, lista).findViewById(R.id.drawer_texto_opcion)).getText().toString();
    }

    @Test
    public void laPantallaInicialMuestraElDrawerYElLayoutSegunLosFavoritos() {
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lista = inicio.findViewById(R.id.left_drawer);
        assertEquals(11, lista.getAdapter().getCount());
        assertEquals("Monedero virtual", textoDrawer(inicio, BaseActivity.OPCION_MONEDERO_VIRTUAL));
        assertEquals("Contacto", textoDrawer(inicio, BaseActivity.OPCION_CONTACTO));
        assertNull(inicio.findViewById(R.id.main_lista_lineas_favoritas));

        // Stores one favourite line under the preferences file and key the start screen reads,
        // with commit, so it is on disk before the next activity is built.
        contexto.getSharedPreferences("appSPLineasFavoritas", Context.MODE_PRIVATE).edit()
                .putString("LineasFavoritas", "1&1&Centro#").commit();
        MainActivity conFavoritos = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(conFavoritos.findViewById(R.id.main_lista_lineas_favoritas));
    }

    @Test
    public void elegirInglesEnAjustesMuestraElDrawerEnIngles() {
        ActivityController<AjustesActivity> ajustes = Robolectric.buildActivity(AjustesActivity.class).setup();
        assertEquals("Ajustes", textoDrawer(ajustes.get(), BaseActivity.OPCION_AJUSTES));
        ajustes.get().findViewById(R.id.ajustes_idioma_en).performClick();
        // The drawer is read again after recreate rebuilds the activity with the chosen language.
        ajustes.recreate();
        assertEquals("Settings", textoDrawer(ajustes.get(), BaseActivity.OPCION_AJUSTES));
        assertEquals("Virtual wallet", textoDrawer(ajustes.get(), BaseActivity.OPCION_MONEDERO_VIRTUAL));
    }

    @Test
    public void losDatosIncluidosSeCarganYUnaVersionAjenaNoCuenta() throws Exception {
        ApplicationData datos = ApplicationData.getInstance();
        datos.grabarFicheroInicial(contexto);
        datos.cargarFicheroConfiguracion(contexto);
        assertTrue(datos.hayFicheroConfiguracion(contexto));
        assertEquals(2, datos.getLineas("bus").size());
        Linea metro = datos.getLinea("metro", 50);
        assertEquals("M1", metro.getCodigo());
        assertEquals("Plaza Mayor", datos.getParada(101).getNombre());

        // Reads back the config.json that grabarFicheroInicial wrote and swaps its version string
        // for another, keeping the rest of the file as it was.
        String otraVersion = new String(java.nio.file.Files.readAllBytes(contexto.getFileStreamPath("config.json").toPath()), "UTF-8")
                .replace("\"4.4.3.1\"", "\"4.4.2\"");
        try (FileOutputStream salida = contexto.openFileOutput("config.json", Context.MODE_PRIVATE)) {
            salida.write(otraVersion.getBytes("UTF-8"));
        }
        // With the version changed, reloading makes hayFicheroConfiguracion report false.
        datos.cargarFicheroConfiguracion(contexto);
        assertFalse(datos.hayFicheroConfiguracion(contexto));
    }
}
