package net.drateto.tecnosisasyncpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import net.drateto.tecnosisasyncpay.Objects.TS_Util;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import dispositivos.AlmacenClavesAndroid;
import servidores.ServidorPagos;

/** What the payment module's tests share: the stand-ins, and the module opened as the drawer opens it. */
public abstract class PruebaModulo {

    @Before
    public void prepararModulo() {
        AlmacenClavesAndroid.instalar();
        ServidorPagos.iniciar();
        // Module state lives in the TS_Util singleton and survives between tests in one process,
        // so it is reset before each test.
        TS_Util.INSTANCE.ReiniciarGlobales();
        TS_Util.INSTANCE.CambiarEstadoConexion(true);
        // Every test starts with the server answering and the connection on. A test that needs
        // otherwise changes it itself.
        TS_GlobalAplication.Companion.setServidorSinResponder(false);
        // Cleared so only abrirModulo's "ActivityRetorno" extra sets the return screen.
        TS_SplashScreenActivity.Companion.setActivityRetorno("");
    }

    @After
    public void quitarManejadorDeErrores() throws Exception {
        // The module installs a handler that ends the process on an uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Replies still on their way belong to this test: cancelled, they reach no later test.
        java.lang.reflect.Field cola = net.drateto.tecnosisasyncpay.Objects.TS_Util.class.getDeclaredField("colaPeticiones");
        // colaPeticiones is private and static, hence reflection with a null receiver.
        cola.setAccessible(true);
        com.android.volley.RequestQueue peticiones = (com.android.volley.RequestQueue) cola.get(null);
        // The queue stays null when the test sent no request.
        if (peticiones != null) {
            // A predicate that accepts every request cancels them all.
            peticiones.cancelAll(peticion -> true);
        }
    }

    /** Runs the main looper until the condition holds (replies arrive from Volley's threads). */
    protected static void esperar(BooleanSupplier condicion) {
        // The test fails after 15 s instead of hanging.
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first lets a condition that already holds return without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("Condición no cumplida a tiempo");
            try {
                // The pause gives Volley's threads time to post their replies to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the app started, waiting for it. */
    protected static Intent siguienteActividad() {
        Intent[] siguiente = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started screen.
        esperar(() -> (siguiente[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return siguiente[0];
    }

    protected static Intent siguienteActividad(Class<?> clase) {
        Intent intent = siguienteActividad();
        // Compares class names, since the intent only names its component.
        if (!clase.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Se esperaba " + clase.getName() + " y se abrió " + intent.getComponent().getClassName());
        }
        return intent;
    }

    protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        ActivityController<T> controlador = Robolectric.buildActivity(clase, intent).setup();
        return controlador.get();
    }

    /** The module's start (TS_SplashScreenActivity) as the transit app's drawer starts it: returns the login's intent. */
    protected static Intent abrirModulo(String idioma) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TS_SplashScreenActivity.class);
        intent.putExtra("Idioma", idioma);
        // Names the screen that the module returns to when it is left.
        intent.putExtra("ActivityRetorno", "es.talnetor.movil.MainActivity");
        abrir(TS_SplashScreenActivity.class, intent);
        // The splash screen must lead to the login. Any other screen fails here.
        return siguienteActividad(TS_LoginActivity.class);
    }

    protected static void escribir(Activity actividad, int idCampo, String texto) {
        TextInputLayout campo = actividad.findViewById(idCampo);
        campo.getEditText().setText(texto);
    }

    protected static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    protected static void pulsar(View vista) {
        vista.performClick();
        // Idling runs the work that the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the user in from the login screen; returns the main screen's intent. */
    protected static Intent entrar(String usuario, String clave) {
        // Every login opens the module in Spanish, so expected texts are in Spanish.
        TS_LoginActivity login = abrir(TS_LoginActivity.class, abrirModulo("es"));
        escribir(login, R.id.TS_tlLoginUsu, usuario);
        escribir(login, R.id.TS_tlLoginPass, clave);
        pulsar(login.findViewById(R.id.TS_btnInicioSesion));
        return siguienteActividad(TS_MainActivity.class);
    }
}
