/*
 * Launches the app's launcher activity the way the system would, prints the visible texts of its
 * window and saves a PNG picture of it to target/arranque.png. The launcher class is read from the
 * launch intent at run time, so the test follows whatever activity the manifest marks as launcher.
 * Native graphics mode makes drawing the view produce real pixels.
 */
package es.talnetor.movil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import servidores.ServidorDatosTransporte;

/**
 * The start of the program (README: mvn test -Parranque): launches the launcher activity, prints the
 * text that the screen shows and writes its picture to target/arranque.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // Starts the local data server so requests made at startup have somewhere to go.
        ServidorDatosTransporte.start();
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();
        View raiz = actividad.getWindow().getDecorView();
        System.out.println("=== " + actividad.getClass().getName() + " ===");
        imprimirTextos(raiz);
        // The bitmap takes the size of the decor view, which setup has already laid out.
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new android.graphics.Canvas(imagen));
        try (FileOutputStream salida = new FileOutputStream("target/arranque.png")) {
            // PNG is lossless, so the quality argument has no effect on the output.
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("=== target/arranque.png ===");
    }

    /**
     * Walks the view tree depth first and prints non-empty texts in child order. Views that are
     * not shown, and everything under them, are skipped.
     */
    private static void imprimirTextos(View vista) {
        if (!vista.isShown()) return;
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            System.out.println(((TextView) vista).getText());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
