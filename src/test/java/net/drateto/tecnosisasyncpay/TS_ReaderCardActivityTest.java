/*
 * Tests paying a bus trip with the phone's card emulation. The test side plays both parts:
 * Validador is the bus validator, and telefono() plays the NFC stack that passes the screen's
 * service starts to one Ts_HostApduService instance. abrirLector seeds a user with a balance,
 * makes NFC present and enabled, logs in and opens the reader screen. Each test then sends
 * validator commands and checks the screen, the fake server's account and tickets, the uploaded
 * logs and the token queue. A sale must end with that queue empty.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Switch;

import net.drateto.tecnosisasyncpay.Objects.TS_Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

import dispositivos.Validador;
import servidores.ServidorPagos;

/** "VOY A VIAJAR": the trip paid at the bus validator through the phone's card emulation. */
@RunWith(RobolectricTestRunner.class)
public class TS_ReaderCardActivityTest extends PruebaModulo {

    /**
     * This is the simulated validator that sends the sale and cancellation commands to the phone
     * service.
     */
    private final Validador validador = new Validador();
    /**
     * The service is created on the first call to telefono() and reused, so it keeps its state
     * between commands.
     */
    private Ts_HostApduService servicio;
    private ServidorPagos.Usuario ana;
    /**
     * The login intent is kept so the main screen can be opened again after the reader closes.
     */
    private Intent aPrincipal;

    @Test
    public void billeteVendidoEnElValidadorYCobradoEnElServidor() throws Exception {
        // Balances are in cents, so 1000 is shown as "10,00€".
        TS_ReaderCardActivity lector = abrirLector(1000);
        assertEquals("10,00€", texto(lector, R.id.TS_txtCRSaldo));
        assertEquals(ana.codigo(), texto(lector, R.id.TX_txtCRIdUsu));
        // The remaining token time must lie between 14:00 and 15:59.
        assertTrue(texto(lector, R.id.TS_txtCRTiempoViajar).matches("1[45]:[0-5]\\d"));

        String fin = validador.venta(telefono(), 1);

        assertTrue(fin, fin.startsWith("VENTAOK#"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Línea 5", texto(lector, R.id.TS_txtCRLinea));
        assertEquals("1,35€", texto(lector, R.id.TS_txtCRImporte));
        // 1000 − 135 = 865 cents, shown as "8,65€".
        assertEquals("8,65€", texto(lector, R.id.TS_txtCRSaldo));
        esperar(() -> ana.cuenta.billetes.size() == 1 && TS_Util.INSTANCE.numTokensEnCola() == 0);
        assertEquals(865, ana.cuenta.saldo);
        // The server stores the sale as a negative amount.
        assertEquals(-135, ana.cuenta.billetes.get(0).getInt("importe"));
        assertEquals(500, shadowOf((Vibrator) lector.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // One passenger: the screen closes once the ticket is paid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(lector.isFinishing());
        // The home screen sums the session's sales as count × price = total.
        assertEquals("1 x 1,35€=1,35€", texto(abrir(TS_MainActivity.class, aPrincipal), R.id.TS_txtInicioImpTotal));
    }

    @Test
    public void variosViajerosYBilleteAnulado() throws Exception {
        TS_ReaderCardActivity lector = abrirLector(1000);
        ((Switch) lector.findViewById(R.id.TS_swcCRMultiple)).setChecked(true);

        assertTrue(validador.venta(telefono(), 1).startsWith("VENTAOK#"));
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling right after the sale refunds it, so the balance returns to 10,00€.
        assertTrue(validador.anulacion(telefono()).startsWith("ANULACIONOK#"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Billete anulado Correctamente", texto(lector, R.id.TS_txtCRProgresoE));
        assertEquals("10,00€", texto(lector, R.id.TS_txtCRSaldo));
        // The server keeps a single ticket, flagged with tipoanu 1, not a second record.
        esperar(() -> ana.cuenta.billetes.size() == 1 && ana.cuenta.billetes.get(0).optInt("tipoanu") == 1
                && TS_Util.INSTANCE.numTokensEnCola() == 0);
        assertEquals(1000, ana.cuenta.saldo);
        // The service's steps of each operation go to the log: in chunks, the second with several passengers.
        esperar(() -> pasos().size() == 2);
        assertTrue(pasos().get(0), pasos().get(0).contains("RespParc"));
        assertTrue(pasos().get(1), pasos().get(1).startsWith("v1| M ") && pasos().get(1).contains("Billete Anulado"));
        // The session's tickets, newest first.
        pulsar(lector.findViewById(R.id.TS_txtCRTotal));
        // The total's dialog gets its table as HTML in the "html" argument.
        String tabla = lector.getSupportFragmentManager().findFragmentByTag("DialogConsumoSesion").getArguments().getString("html");
        assertTrue(tabla, tabla.indexOf("Anulacion Billete") < tabla.indexOf("Venta Billete") && tabla.contains("Total:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With the several-passengers switch on, the screen stays open after the 3 s that close it
        // for one passenger.
        assertTrue(!lector.isFinishing());
    }

    @Test
    public void enlacePerdidoAlCobrarYOperacionRecuperada() throws Exception {
        TS_ReaderCardActivity lector = abrirLector(1000);

        // The validator gets no answer, so the screen shows the operation as incomplete.
        assertEquals("", validador.ventaSinRespuesta(telefono(), 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lector.getString(R.string.TS_OperacionIncompleta), texto(lector, R.id.TS_txtCRProgreso));

        // The next sale answers "ULTIMAOPEOK" instead of a new sale, and the balance is charged
        // only once: 1000 − 135 = 865.
        assertEquals("ULTIMAOPEOK", validador.venta(telefono(), 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8,65€", texto(lector, R.id.TS_txtCRSaldo));
        esperar(() -> ana.cuenta.billetes.size() == 1 && TS_Util.INSTANCE.numTokensEnCola() == 0);
        assertEquals(865, ana.cuenta.saldo);
    }

    @Test
    public void saldoInsuficienteDesactivacionRenovacionYAtras() throws Exception {
        TS_ReaderCardActivity lector = abrirLector(100);

        // A balance of 100 cents is below the 135-cent fare.
        assertEquals("ERROR#Saldo insuficiente", validador.venta(telefono(), 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saldo insuficiente, recárguelo", texto(lector, R.id.TS_txtCRProgresoE));

        telefono().onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lector.getString(R.string.TS_AcerqueOtra), texto(lector, R.id.TS_txtCRProgreso));
        // Deselection makes the screen start the service again with motivo "Deseleccion".
        assertEquals("Deseleccion", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("motivo"));

        // The token is renewed by hand only once the cooldown since the screen opened is over.
        int tokens = pedidos("tok/cre");
        // Right after opening, the cooldown has not passed, so this press must not ask for a
        // token.
        pulsar(lector.findViewById(R.id.TS_btnCRTkn));
        assertEquals(tokens, pedidos("tok/cre"));
        java.lang.reflect.Field cooldown = TS_ReaderCardActivity.class.getDeclaredField("fechaUltimoCooldown");
        cooldown.setAccessible(true);
        // Moving the last cooldown back by MILIS_ENTRE_REFRESCOS makes the next press allowed.
        cooldown.setLong(lector, java.util.Calendar.getInstance().getTimeInMillis() - TS_Util.MILIS_ENTRE_REFRESCOS);
        pulsar(lector.findViewById(R.id.TS_btnCRTkn));
        esperar(() -> pedidos("tok/cre") == tokens + 1);

        // Back must stop the card emulation service and close the screen.
        lector.onBackPressed();
        assertEquals(Ts_HostApduService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(lector.isFinishing());
    }

    /** Logs in with that balance, opens "VOY A VIAJAR" from the home and waits for the service to start. */
    private TS_ReaderCardActivity abrirLector(int saldo) {
        ana = ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");
        // The user gets title 1 of kind "mon" before the balance is loaded.
        ana.titulos.add(new ServidorPagos.Titulo(1, "mon", "Monedero"));
        ServidorPagos.recargar(ana, saldo);
        // The NFC feature, hardware and adapter are all made present and enabled for the reader
        // screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);

        aPrincipal = entrar("ana", "clave1");
        TS_MainActivity principal = abrir(TS_MainActivity.class, aPrincipal);
        // Protocol "4" of the options: frames of 30 bytes, so that the phone answers in chunks.
        TS_GlobalAplication.Companion.getEncryptedSharedPref().edit()
                .putInt("protSeleccionado" + TS_GlobalAplication.Companion.getCredencialesLogin().getKey(), 30).commit();
        pulsar(principal.findViewById(R.id.TS_btnInicioSubirBus));
        TS_ReaderCardActivity lector = abrir(TS_ReaderCardActivity.class, siguienteActividad(TS_ReaderCardActivity.class));
        // The screen is ready once it holds a balance token and has started the service.
        esperar(() -> TS_GlobalAplication.Companion.getUltimoTokenSaldo() != null
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return lector;
    }

    /** The phone as the NFC stack holds it: one service, given each start that the screen made. */
    private Ts_HostApduService telefono() {
        if (servicio == null) servicio = Robolectric.buildService(Ts_HostApduService.class).create().get();
        Intent inicio;
        // Every start the screen has queued is passed to onStartCommand in order. Draining the
        // queue means a later check sees only new starts.
        while ((inicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            servicio.onStartCommand(inicio, 0, 1);
        }
        return servicio;
    }

    /** The logs of the sales that the screen sent (prg "app"), as text. */
    private static java.util.List<String> pasos() {
        java.util.List<String> pasos = new java.util.ArrayList<>();
        for (JSONObject log : ServidorPagos.logs()) {
            // Log text arrives hex-encoded and is decoded so it can be searched.
            if ("app".equals(log.optString("prg"))) pasos.add(TS_Util.INSTANCE.decodeHex(log.optString("txt")));
        }
        return pasos;
    }

    private static int pedidos(String comando) {
        int n = 0;
        for (JSONObject p : ServidorPagos.peticiones()) {
            // Requests are matched as "cla/ins", as in "tok/cre".
            if (comando.equals(p.optString("cla") + "/" + p.optString("ins"))) n++;
        }
        return n;
    }
}
