/*
 * Tests the uncaught-exception path: a division by zero forced from the options screen is handed
 * to the default handler the app installed. That handler must start the crash screen, store the
 * crash and send it to the log endpoint. noCapturada replays the runtime's handling with a
 * security manager that turns the process exit into an exception, so the test keeps running. The
 * crash report screen opened afterwards must list the stored entry.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class TS_CrashActivityTest extends PruebaMenuPrincipal {

    /** The handler installed by the screens, run as the runtime runs it, with the process exit stopped. */
    private static void noCapturada(Throwable fallo) {
        // The handler is read before the security manager is swapped, and it is the one the app
        // installed as the thread default.
        Thread.UncaughtExceptionHandler manejador = Thread.getDefaultUncaughtExceptionHandler();
        // checkPermission allows everything so that only the exit is blocked; checkExit throws, so
        // an exit from inside the handler unwinds back here as a SecurityException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permiso) {
            }

            @Override
            public void checkExit(int estado) {
                throw new SecurityException("exit " + estado);
            }
        });
        try {
            // The handler is expected to end by exiting, so the assertion fails if it returns
            // normally.
            assertThrows(SecurityException.class, () -> manejador.uncaughtException(Thread.currentThread(), fallo));
        } finally {
            // The manager is removed in finally so later tests run without it even when the
            // assertion fails.
            System.setSecurityManager(null);
        }
    }

    /** Options' forced error → crash screen: stored, sent to the log endpoint, restart; the crash report lists it. */
    @Test
    public void unErrorNoCapturadoAbreLaPantallaDeFallo() throws Exception {
        TS_MainActivity principal = abrirDesdeMenu(usuario("ana", 1), R.id.ts_action_opciones);
        // The click must throw ArithmeticException, and that same exception is what the handler
        // receives.
        noCapturada(assertThrows(ArithmeticException.class, () -> principal.findViewById(R.id.TS_btnCrashReport2).performClick()));

        Intent aFallo = siguienteActividad(TS_CrashActivity.class);
        TS_CrashActivity fallo = abrir(TS_CrashActivity.class, aFallo);
        // The title is "Error: " followed by the exception's message.
        assertEquals("Error: / by zero", texto(fallo, R.id.TS_Crash_lblTitulo));
        JSONObject log = ultimoLog("CrashApp");
        // The log text starts with the message, an arrow, and then the exception's toString.
        assertTrue(texto(log).startsWith("/ by zero -> java.lang.ArithmeticException: / by zero"));
        // Sending is asynchronous, so wait for the status label to read "Log enviado".
        esperar(() -> texto(fallo, R.id.TS_Crash_lblEnvioLog).equals("Log enviado"));
        pulsar(fallo.findViewById(R.id.TS_Crash_btnReiniciar));
        siguienteActividad(TS_SplashScreenActivity.class);

        // The main activity from before the crash is still used here to open the report.
        pulsar(principal.findViewById(R.id.TS_btnCrashReport));
        TS_CrashReportActivity informe = abrir(TS_CrashReportActivity.class, siguienteActividad(TS_CrashReportActivity.class));
        ListView lista = informe.findViewById(R.id.TS_lvCrashReport);
        // Exactly one stored crash is listed.
        assertEquals(1, lista.getAdapter().getCount());
        TextView titulo = lista.getAdapter().getView(0, null, lista).findViewById(R.id.ts_crli_Titulo);
        assertEquals("/ by zero", titulo.getText().toString());
    }
}
