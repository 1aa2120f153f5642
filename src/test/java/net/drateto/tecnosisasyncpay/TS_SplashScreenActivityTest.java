/*
 * Checks that the host app's drawer opens this module in the app's language. An English setting
 * must carry through the splash screen, login and the main screen's strings. Back from login must
 * return to the host's MainActivity.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import net.drateto.tecnosisasyncpay.Objects.TS_Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.talnetor.movil.MainActivity;
import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_SplashScreenActivityTest extends PruebaModulo {

    /** Drawer "Monedero virtual" → the module in the app's language → login → its screens in that language; back returns to the app. */
    @Test
    public void elCajonAbreElModuloEnElIdiomaDeLaApp() {
        ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        // The host app stores its language under "ajustes_idioma" in the default preferences, and
        // commit writes it before the drawer is used.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("ajustes_idioma", "en").commit();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView cajon = app.findViewById(es.talnetor.movil.R.id.left_drawer);
        // Drawer row 1 opens the module's splash screen.
        cajon.performItemClick(cajon.getAdapter().getView(1, null, cajon), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent modulo = siguienteActividad(TS_SplashScreenActivity.class);
        abrir(TS_SplashScreenActivity.class, modulo);
        assertEquals("en", TS_Util.INSTANCE.getPreferredLocale(RuntimeEnvironment.getApplication()));
        // The splash screen creates the encrypted preferences and starts with no stored token
        // pairs.
        assertTrue(TS_GlobalAplication.Companion.getEncryptedSharedPrefCreada());
        assertEquals(0, TS_GlobalAplication.Companion.getListaTokenPar().size());

        TS_LoginActivity login = abrir(TS_LoginActivity.class, siguienteActividad(TS_LoginActivity.class));
        escribir(login, R.id.TS_tlLoginUsu, "ana");
        escribir(login, R.id.TS_tlLoginPass, "clave1");
        pulsar(login.findViewById(R.id.TS_btnInicioSesion));
        TS_MainActivity principal = abrir(TS_MainActivity.class, siguienteActividad(TS_MainActivity.class));
        // The English value of the balance label shows that the module's resources follow the
        // app's language.
        assertEquals("Available balance", principal.getString(R.string.TS_SaldoDisponible));

        TS_LoginActivity otraVez = abrir(TS_LoginActivity.class, new Intent(app, TS_LoginActivity.class));
        otraVez.onBackPressed();
        // Back from the module's login returns to the host app.
        assertEquals(MainActivity.class.getName(), siguienteActividad().getComponent().getClassName());
    }
}
