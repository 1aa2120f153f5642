package es.talnetor.movil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.talnetor.movil.data.ApplicationData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Lo común a las pruebas del detalle, los favoritos y la actualización de datos. */
final class Pantalla {

    private Pantalla() {
    }

    /** Los datos incluidos en la app, sin favoritos y con la última actualización de datos ahora. */
    static void datosIncluidos(Context contexto) throws Exception {
        ApplicationData datos = ApplicationData.getInstance();
        datos.grabarFicheroInicial(contexto);
        datos.cargarFicheroConfiguracion(contexto);
        datos.cargarLineasFavoritas(contexto).clear();
        datos.cargarParadaFavoritas(contexto).clear();
        // Records the last data update as the current time, the state the tests start from.
        contexto.getSharedPreferences("es.talnetor.movil.appSPConfigVersion", Context.MODE_PRIVATE).edit()
                .putLong("TimestampUltimaActualizacion", System.currentTimeMillis()).commit();
    }

    static void esperar() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Espera, hasta 5 s, a lo que hacen las tareas en segundo plano. */
    static void esperarA(BooleanSupplier condicion) throws InterruptedException {
        // Polls at most 100 times 50 ms. It returns without failing if the condition never holds,
        // and the caller's assertion then reports it.
        for (int i = 0; i < 100 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(50);
            esperar();
        }
    }

    /** Los textos que se ven, en orden. */
    static List<String> textos(View vista) {
        List<String> textos = new ArrayList<>();
        // Hidden views and their children are skipped, empty texts are dropped, and the rest are
        // trimmed.
        if (vista.isShown() && vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            textos.add(((TextView) vista).getText().toString().trim());
        }
        // Recurses depth first, so the texts come in child order, matching the on-screen order the
        // assertions expect.
        if (vista.isShown() && vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                textos.addAll(textos(((ViewGroup) vista).getChildAt(i)));
            }
        }
        return textos;
    }
}
