package es.talnetor.movil;

import static es.talnetor.movil.Pantalla.esperar;
import static es.talnetor.movil.Pantalla.esperarA;
import static es.talnetor.movil.Pantalla.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import servidores.ServidorDatosTransporte;

/** Las líneas y paradas favoritas de la pantalla de inicio. */
@RunWith(RobolectricTestRunner.class)
public class FavoritosTest {

    private static final String LINEAS = "1&1&Plaza Mayor - Avenida del Puerto#99&99&Línea suprimida#";
    private static final String PARADAS = "102&Estación Central#999&Parada suprimida#";

    private final Context contexto = RuntimeEnvironment.getApplication();

    @Before
    public void preparar() throws Exception {
        ServidorDatosTransporte.start();
        Pantalla.datosIncluidos(contexto);
        contexto.getSharedPreferences("appSPLineasFavoritas", Context.MODE_PRIVATE).edit()
                .putString("LineasFavoritas", LINEAS).commit();
        contexto.getSharedPreferences("es.talnetor.movil.appSPParadasFavoritas", Context.MODE_PRIVATE).edit()
                .putString("ParadasFavoritas", PARADAS).commit();
    }

    private static List<String> fila(RecyclerView lista, int posicion) {
        // Only rows laid out on screen have a holder, and others give null. That is why the stop
        // list is scrolled before row 1 is read.
        return textos(lista.findViewHolderForAdapterPosition(posicion).itemView);
    }

    @Test
    public void lineasConSuProximaSalidaYParadasConSusTiemposDePaso() throws Exception {
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView lineas = inicio.findViewById(R.id.main_lista_lineas_favoritas);
        RecyclerView paradas = inicio.findViewById(R.id.main_lista_paradas_favoritas);
        // The wait lasts until server times arrive for the first stop row, beyond its name and
        // number.
        esperarA(() -> fila(paradas, 0).size() > 3);

        // Una salida por sentido: "<primera parada>: <hora> <nota>" o sin servicio
        List<String> linea = fila(lineas, 0);
        assertEquals(Arrays.asList("1", "⚠", "Plaza Mayor - Avenida del Puerto"), linea.subList(0, 3));
        // The five texts are number, ⚠, description and one departure per direction.
        assertEquals(5, linea.size());
        assertTrue(linea.get(3), linea.get(3).matches("Plaza Mayor: (\\d\\d:\\d\\d|Sin servicio).*"));
        assertTrue(linea.get(4), linea.get(4).matches("Avenida del Puerto: (\\d\\d:\\d\\d|Sin servicio).*"));
        assertEquals(Arrays.asList("99", "Línea suprimida", "Esta línea ya no existe"), fila(lineas, 1));

        // Los tiempos de paso del servidor: línea, sentido y minutos
        List<String> parada = fila(paradas, 0);
        assertEquals(Arrays.asList("Estación Central", "Parada nº 102"), parada.subList(0, 2));
        // 2 header texts plus 3 vehicles × 3 texts = 11.
        assertEquals(11, parada.size());
        assertTrue(parada.containsAll(Arrays.asList("Hacia Avenida del Puerto", "Hacia Plaza Mayor", "Hacia Playa de Villamar")));
        paradas.scrollToPosition(1);
        esperar();
        assertEquals(Arrays.asList("Parada suprimida", "999", "Esta parada ya no existe"), fila(paradas, 1));

        lineas.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detalleLinea = shadowOf(inicio).getNextStartedActivity();
        assertEquals(DetalleLineaActivity.class.getName(), detalleLinea.getComponent().getClassName());
        assertEquals("bus", detalleLinea.getStringExtra("modo"));
        assertEquals(1, detalleLinea.getIntExtra("idlinea", 0));
        paradas.scrollToPosition(0);
        esperar();
        paradas.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detalleParada = shadowOf(inicio).getNextStartedActivity();
        assertEquals(DetalleParadaActivity.class.getName(), detalleParada.getComponent().getClassName());
        assertEquals(102, detalleParada.getIntExtra("idParada", 0));
    }

    @Test
    public void unaFilaReutilizadaNoAcumulaTextosNiGuardaLaPulsacionAnterior() {
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView lineas = inicio.findViewById(R.id.main_lista_lineas_favoritas);
        RecyclerView.ViewHolder filaLinea = lineas.findViewHolderForAdapterPosition(0);
        // The holder for row 0 is rebound to row 1. It must show only the deleted line's texts.
        lineas.getAdapter().onBindViewHolder(filaLinea, 1);
        assertEquals(Arrays.asList("99", "Línea suprimida", "Esta línea ya no existe"), textos(filaLinea.itemView));
        // Clicking while bound to the deleted line must not change what the row opens after it is
        // rebound.
        filaLinea.itemView.performClick();
        lineas.getAdapter().onBindViewHolder(filaLinea, 0);
        assertEquals(5, textos(filaLinea.itemView).size());

        RecyclerView paradas = inicio.findViewById(R.id.main_lista_paradas_favoritas);
        RecyclerView.ViewHolder filaParada = paradas.findViewHolderForAdapterPosition(0);
        paradas.getAdapter().onBindViewHolder(filaParada, 1);
        // Binding twice checks that texts are replaced, not added.
        paradas.getAdapter().onBindViewHolder(filaParada, 1);
        assertEquals(Arrays.asList("Parada suprimida", "999", "Esta parada ya no existe"), textos(filaParada.itemView));
        filaParada.itemView.performClick();
        // A deleted stop opens nothing.
        assertNull(shadowOf(inicio).getNextStartedActivity());
    }

    /** El gesto de arrastrar y deslizar que lleva la lista. */
    private static ItemTouchHelper.Callback gestos(RecyclerView lista) throws Exception {
        // The reflection reads ItemTouchHelper's private mCallback, so this breaks if AndroidX
        // renames that field.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // The helper is taken to be the list's first item decoration, added when it was attached.
        return (ItemTouchHelper.Callback) callback.get(lista.getItemDecorationAt(0));
    }

    @Test
    public void arrastrarYDeslizarSeGuardanYSinFavoritosCambiaLaPantalla() throws Exception {
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView lineas = inicio.findViewById(R.id.main_lista_lineas_favoritas);
        // Moving row 1 above row 0 saves the new order at once.
        gestos(lineas).onMove(lineas, lineas.findViewHolderForAdapterPosition(1), lineas.findViewHolderForAdapterPosition(0));
        assertEquals("99&99&Línea suprimida#1&1&Plaza Mayor - Avenida del Puerto#", guardado("appSPLineasFavoritas", "LineasFavoritas"));
        // Waiting lets the list rebind before the next holder lookup.
        esperar();
        gestos(lineas).onSwiped(lineas.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals("1&1&Plaza Mayor - Avenida del Puerto#", guardado("appSPLineasFavoritas", "LineasFavoritas"));
        esperar();
        // Both swipe directions delete a favourite.
        gestos(lineas).onSwiped(lineas.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        // An empty list is saved as "", not removed.
        assertEquals("", guardado("appSPLineasFavoritas", "LineasFavoritas"));

        // Quedan las paradas; al quitar la última, la pantalla sin favoritos
        for (int i = 0; i < 2; i++) {
            esperar();
            // The list is looked up again each time because removing favourites may rebuild the
            // screen.
            RecyclerView paradas = inicio.findViewById(R.id.main_lista_paradas_favoritas);
            gestos(paradas).onSwiped(paradas.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        }
        assertEquals("", guardado("es.talnetor.movil.appSPParadasFavoritas", "ParadasFavoritas"));
        // With no favourites left, neither list exists in the layout.
        assertNull(inicio.findViewById(R.id.main_lista_paradas_favoritas));
        assertNull(inicio.findViewById(R.id.main_lista_lineas_favoritas));
    }

    private String guardado(String fichero, String clave) {
        return contexto.getSharedPreferences(fichero, Context.MODE_PRIVATE).getString(clave, null);
    }
}
