/*
 * Exercises the wallet top-up screen after a real login against the ServidorPagos test server. The
 * first test follows the one-time notice, the 5-euro quick button and the opening of the payment
 * page in TS_WebViewActivity, then a refused gateway request. The second test checks each amount
 * rule on the top-up field. Amounts on the server and in TS_GlobalAplication are in cents, while
 * the field takes euros.
 */
package net.drateto.tecnosisasyncpay.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_NoVolverMostrar;
import net.drateto.tecnosisasyncpay.Dialogs.TS_dialog_mensaje;
import net.drateto.tecnosisasyncpay.PruebaRecarga;
import net.drateto.tecnosisasyncpay.R;
import net.drateto.tecnosisasyncpay.TS_GlobalAplication;
import net.drateto.tecnosisasyncpay.TS_WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_fragment_monederoTest extends PruebaRecarga {

    @Test
    public void recargaPorLaPasarela() {
        ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        Fragment monedero = irA(principal("ana", "clave1"), R.id.TS_nvMonederoFragment);

        // The notice of monedero.json, with its "no volver a mostrar".
        esperar(() -> monedero.getParentFragmentManager().findFragmentByTag("DialSoloRincon") != null);
        TS_Dialog_NoVolverMostrar aviso = (TS_Dialog_NoVolverMostrar) monedero.getParentFragmentManager().findFragmentByTag("DialSoloRincon");
        assertEquals("Recarga de saldo", aviso.getTxtTitulo().getText().toString());
        // Ticking the notice's box stores true in encrypted preferences under the dialog tag
        // followed by the logged-in user's key, so the choice is kept per user.
        pulsar(aviso.getChkNoMostrar());
        assertTrue(TS_GlobalAplication.Companion.getEncryptedSharedPref()
                .getBoolean("DialSoloRincon" + TS_GlobalAplication.Companion.getCredencialesLogin().getKey(), false));

        pulsar(monedero.requireView().findViewById(R.id.ts_btnRec5));
        assertEquals("5", importe(monedero).getEditText().getText().toString());
        pulsar(monedero.requireView().findViewById(R.id.TS_btnMonederoAnadirSaldo));

        // The 5 euros in the field arrive as sdo 500, in cents.
        Intent pagina = siguienteActividad(TS_WebViewActivity.class);
        assertEquals("https://pago.example/pasarela/index.html?id=700001", pagina.getStringExtra("url"));
        assertEquals("0950000001", pagina.getStringExtra("095"));
        assertEquals(500, pagina.getIntExtra("sdo", 0));

        // The gateway's errors are shown.
        ServidorPagos.usuario("ana").clv = "otra";
        // The user's password was changed on the server after login, so the next top-up request is
        // refused. The main looper's clock is moved on 1.5 s before the button is tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        pulsar(monedero.requireView().findViewById(R.id.TS_btnMonederoAnadirSaldo));
        esperar(() -> monedero.getChildFragmentManager().findFragmentByTag("DialogVerTransaccion") != null);
        TS_dialog_mensaje error = (TS_dialog_mensaje) monedero.getChildFragmentManager().findFragmentByTag("DialogVerTransaccion");
        assertTrue(((TextView) error.requireView().findViewById(R.id.TS_txtDialogMensaje)).getText().toString()
                .contains("Usuario no válido o sesión caducada"));
    }

    @Test
    public void importeCorrecto() {
        ServidorPagos.recargar(ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García"), 20000);
        Fragment monedero = irA(principal("ana", "clave1"), R.id.TS_nvMonederoFragment);
        // The checks below read the balance held in TS_GlobalAplication, so they wait until the
        // 20000 cents (200 euros) from the server have arrived.
        esperar(() -> TS_GlobalAplication.Companion.getSaldoUsuario() == 20000);

        assertEquals("La recarga mínima es de 1 céntimo", errorCon(monedero, "0"));
        assertEquals("Solo se permiten 2 decimales", errorCon(monedero, "1.005"));
        assertTrue(errorCon(monedero, "300.01").startsWith("La recarga máxima es de 300"));
        // With 50000 cents already held, even 1 euro would pass the 500-euro ceiling.
        TS_GlobalAplication.Companion.setSaldoUsuario(50000);
        assertEquals("El saldo máximo en cuenta son 500 euros, no puede recargar más", errorCon(monedero, "1"));

        // 30 euros or more asks first.
        TS_GlobalAplication.Companion.setSaldoUsuario(20000);
        assertNull(errorCon(monedero, "30"));
        AlertDialog confirmacion = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirmacion).getMessage().toString().contains("superior o igual a 30 euros"));
    }

    private static TextInputLayout importe(Fragment monedero) {
        return monedero.requireView().findViewById(R.id.TS_tlMonederoAnadirSaldo);
    }

    /**
     * Types the amount, taps the add-balance button and returns the field's error text, or null
     * when the tap set none.
     */
    private static String errorCon(Fragment monedero, String cantidad) {
        importe(monedero).getEditText().setText(cantidad);
        pulsar(monedero.requireView().findViewById(R.id.TS_btnMonederoAnadirSaldo));
        CharSequence error = importe(monedero).getError();
        return error == null ? null : error.toString();
    }
}
