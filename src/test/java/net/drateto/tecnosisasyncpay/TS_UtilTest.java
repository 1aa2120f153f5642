/*
 * Checks TS_Util's timing rules for balance tokens. token() builds a token created a given number
 * of milliseconds ago with a lifetime in minutes. The test then checks expiry, the
 * automatic-renewal window, the mm:ss format and the 30 s gap between manual refreshes.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.drateto.tecnosisasyncpay.Objects.TS_TokenSaldo;
import net.drateto.tecnosisasyncpay.Objects.TS_Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TS_UtilTest {

    private static TS_TokenSaldo token(long hace, int minutos) {
        // The creation time is written as yyyyMMddHHmmss in Locale.ROOT, counted `hace`
        // milliseconds before now.
        String creado = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date(System.currentTimeMillis() - hace));
        return new TS_TokenSaldo("TKS|1|ana|100|JOV|" + creado + "|" + minutos + "|500|firma");
    }

    /** A balance token lasts its minutes from its creation; in its last quarter it is renewed; manual refresh waits 30 s. */
    @Test
    public void caducidadYRefrescoDelToken() {
        TS_Util u = TS_Util.INSTANCE;
        android.content.SharedPreferences preferencias = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("prueba", 0);
        TS_TokenSaldo nuevo = token(0, 15);
        assertFalse(u.TokenCaducado(preferencias, nuevo));
        assertFalse(u.TokenAutoRefrescable(nuevo));
        assertTrue(u.ObtenerTiempoCaducidadRestante(nuevo) > 14 * 60000);

        // Twelve minutes into 15 leaves 3, which is inside the last quarter (3.75 minutes), so the
        // token is renewable but not expired.
        TS_TokenSaldo alFinal = token(12 * 60000, 15);
        assertFalse(u.TokenCaducado(preferencias, alFinal));
        assertTrue(u.TokenAutoRefrescable(alFinal));

        TS_TokenSaldo viejo = token(16 * 60000, 15);
        assertTrue(u.TokenCaducado(preferencias, viejo));
        // Sixteen minutes into 15 gives a negative remaining time, which is clamped to 0 and shown
        // as "00:00".
        assertEquals("00:00", u.MilisToHHMMSSorMMSS(Math.max(0, u.ObtenerTiempoCaducidadRestante(viejo))));
        // 899000 ms = 14 min 59 s.
        assertEquals("14:59", u.MilisToHHMMSSorMMSS(899000));

        long ahora = System.currentTimeMillis();
        assertFalse(u.YaPuedeRefrescar(ahora));
        // A refresh is allowed only once more than 30 s have passed: 30001 ms ago passes, and now
        // does not.
        assertTrue(u.YaPuedeRefrescar(ahora - 30001));
    }
}
