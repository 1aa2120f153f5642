package es.talnetor.movil;

import static es.talnetor.movil.Pantalla.esperarA;
import static es.talnetor.movil.Pantalla.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servidores.ServidorDatosTransporte;

/** El detalle de una parada: sus datos, sus líneas, el mapa, los tiempos de paso y la favorita. */
@RunWith(RobolectricTestRunner.class)
public class DetalleParadaActivityTest {

    private final Context contexto = RuntimeEnvironment.getApplication();

    @Before
    public void preparar() throws Exception {
        ServidorDatosTransporte.start();
        Pantalla.datosIncluidos(contexto);
    }

    private static DetalleParadaActivity abrir(int idParada) {
        // The stop id travels boxed as an Integer under "idParada".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetalleParadaActivity.class)
                .putExtra("idParada", Integer.valueOf(idParada));
        // This does not wait. Tests wait with esperarA until the server's times appear.
        return Robolectric.buildActivity(DetalleParadaActivity.class, intent).setup().get();
    }

    @Test
    public void paradaConSusLineasMapaYTiemposDePasoEnTiempoReal() throws Exception {
        DetalleParadaActivity detalle = abrir(102);
        LinearLayout lista = detalle.findViewById(R.id.dp_lista);
        // The first nine texts are fixed stop data. Anything beyond them comes from the server.
        esperarA(() -> textos(lista).size() > 9);
        assertEquals("Estación Central", detalle.getSupportActionBar().getTitle());
        List<String> textos = textos(lista);
        assertEquals(Arrays.asList("Parada nº 102", "Zona A", "Correspondencia con metro y tren", "Conexión con líneas:",
                "1  Plaza Mayor - Avenida del Puerto", "20  Estación Central - Playa de Villamar", "M1  Plaza Mayor - Hospital",
                "C1  Estación Central - Playa de Villamar", "Tiempos de paso"), textos.subList(0, 9));

        // Del servidor: las líneas con tiempo real (1 y 20) en los sentidos que no acaban aquí, por minutos
        List<String> tiempos = textos.subList(9, textos.size());
        // Three vehicles, each given as line, direction and minutes.
        assertEquals(9, tiempos.size());
        List<String> vehiculos = new ArrayList<>();
        // Starting at -1 lets the first vehicle be at 0 minutes.
        int anterior = -1;
        for (int i = 0; i < 9; i += 3) {
            vehiculos.add(tiempos.get(i) + " " + tiempos.get(i + 1));
            int minutos = Integer.parseInt(tiempos.get(i + 2).replace(" min", ""));
            // Times must come sorted ascending, and the server's arrivals are all under 10
            // minutes.
            assertTrue(tiempos.toString(), minutos >= anterior && minutos < 10);
            anterior = minutos;
        }
        assertTrue(vehiculos.containsAll(Arrays.asList("1 Hacia Avenida del Puerto", "1 Hacia Plaza Mayor",
                "20 Hacia Playa de Villamar")));
        DialogFragment tiempoReal = (DialogFragment) detalle.getSupportFragmentManager().findFragmentByTag("AyudaTiempoReal");
        assertTrue(((TextView) tiempoReal.getDialog().findViewById(R.id.info_tiempo_real_texto_1)).getText().toString()
                .startsWith("Las líneas marcadas con ◷ dan"));
        assertNotNull(detalle.getSupportFragmentManager().findFragmentByTag("AyudaDetalleParada"));

        // El marcador de la parada en el mapa
        ArrayList<View> marcador = new ArrayList<>();
        // Exactly one marker, the one for this stop.
        detalle.getWindow().getDecorView().findViewsWithText(marcador, "102", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, marcador.size());

        // Una línea abre su detalle
        ArrayList<View> linea = new ArrayList<>();
        lista.findViewsWithText(linea, "20  Estación Central - Playa de Villamar", View.FIND_VIEWS_WITH_TEXT);
        linea.get(0).performClick();
        Intent intent = shadowOf(detalle).getNextStartedActivity();
        assertEquals(DetalleLineaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("bus", intent.getStringExtra("modo"));
        assertEquals(20, intent.getIntExtra("idlinea", 0));

        // Favorita
        shadowOf(detalle).clickMenuItem(R.id.action_favorito);
        // Stop favourites are stored as "id&name#" in a separate preferences file.
        assertEquals("102&Estación Central#", contexto.getSharedPreferences("es.talnetor.movil.appSPParadasFavoritas",
                Context.MODE_PRIVATE).getString("ParadasFavoritas", null));
    }

    @Test
    public void paradaSinLineasDeTiempoRealNoTieneTiemposDePaso() throws Exception {
        DetalleParadaActivity detalle = abrir(104);
        LinearLayout lista = detalle.findViewById(R.id.dp_lista);
        // Stop 104 has no real-time line, so the list ends with "No disponible" instead of times.
        esperarA(() -> textos(lista).contains("No disponible"));
        List<String> textos = textos(lista);
        assertEquals(Arrays.asList("Tiempos de paso", "No disponible"), textos.subList(textos.size() - 2, textos.size()));
        // Without real-time lines the real-time help is not shown.
        assertNull(detalle.getSupportFragmentManager().findFragmentByTag("AyudaTiempoReal"));
    }
}
