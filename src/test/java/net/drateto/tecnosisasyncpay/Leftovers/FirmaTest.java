/*
 * Draws a horizontal finger stroke on the signature screen with touch events, then renders its
 * content view into a bitmap. Native graphics mode makes the drawing produce real pixels. A pixel
 * on the stroke must be dark, and one 60 px below it must stay white.
 */
package net.drateto.tecnosisasyncpay.Leftovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The signature screen keeps and shows the strokes drawn with the finger. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmaTest {

    @Test
    public void losTrazosDelDedoQuedanDibujados() {
        TS_FirmarActivity firma = Robolectric.buildActivity(TS_FirmarActivity.class).setup().get();
        View lienzo = firma.findViewById(android.R.id.content);
        long inicio = SystemClock.uptimeMillis();
        int[][] puntos = {{40, 100}, {70, 100}, {110, 100}, {160, 100}, {200, 100}};
        for (int i = 0; i < puntos.length; i++) {
            int accion = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Events share the down time and are 20 ms apart, from x 40 to x 200 at y 100. The
            // looper is idled after each event so the view can handle and redraw it.
            lienzo.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + 20L * i, accion, puntos[i][0], puntos[i][1], 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        lienzo.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + 200, MotionEvent.ACTION_UP, 200, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap imagen = Bitmap.createBitmap(lienzo.getWidth(), lienzo.getHeight(), Bitmap.Config.ARGB_8888);
        lienzo.draw(new Canvas(imagen));
        // x 150 falls between the points at 110 and 160, so it is dark only if consecutive points
        // are joined by a line.
        assertTrue(Color.red(imagen.getPixel(150, 100)) < 60);
        assertEquals(Color.WHITE, imagen.getPixel(150, 160));
    }
}
