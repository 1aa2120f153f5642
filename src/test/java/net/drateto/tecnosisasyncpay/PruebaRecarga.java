package net.drateto.tecnosisasyncpay;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import servidores.ServidorPasarela;

/** The top-up's tests: the payment gateway stand-in, a device with NFC and the main screen's destinations. */
public abstract class PruebaRecarga extends PruebaModulo {

    @Before
    public void prepararPasarela() {
        ServidorPasarela.iniciar();
        // The feature and the hardware flag are both set, as in LecturaDnieTest.abrir, so NFC
        // checks pass whichever one the code reads.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    /** Logs the user in and opens the main screen. */
    protected static TS_MainActivity principal(String usuario, String clave) {
        return abrir(TS_MainActivity.class, entrar(usuario, clave));
    }

    /** Taps the bottom bar's item and returns the destination it shows. */
    protected static Fragment irA(TS_MainActivity principal, int destino) {
        ((BottomNavigationView) principal.findViewById(R.id.TS_bottom_navigation_view)).setSelectedItemId(destino);
        // Idling lets the navigation to the chosen destination finish.
        shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) principal.getSupportFragmentManager().findFragmentById(R.id.TS_flInicio);
        // The primary navigation fragment of the host is the destination now shown.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** POSTs the body to a stand-in, as the page or the app would; returns the reply. */
    protected static String enviar(String url, String tipo, String cuerpo) throws Exception {
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setRequestMethod("POST");
        // Without setDoOutput the connection refuses to write a body.
        conexion.setDoOutput(true);
        conexion.setRequestProperty("Content-Type", tipo);
        // The stream is closed before reading, which ends the request body.
        try (OutputStream salida = conexion.getOutputStream()) {
            salida.write(cuerpo.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws on an error status, so a rejected POST fails the test.
        return new String(conexion.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
