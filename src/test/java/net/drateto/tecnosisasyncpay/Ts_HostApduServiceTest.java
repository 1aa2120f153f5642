/*
 * Runs the phone's card-emulation service against a simulated bus validator with no screen. Raw
 * frames go in as processCommandApdu would receive them, and frames and broadcasts are read back.
 * Every instance is created and started by telefono with the same owner token and balance, and
 * results are picked from the application's broadcasts by their "datos" extra.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.drateto.tecnosisasyncpay.Objects.TS_Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dispositivos.Validador;

/** The card side of the trip (Ts_HostApduService) before the bus validator, without the screen. */
@RunWith(RobolectricTestRunner.class)
public class Ts_HostApduServiceTest {

    /**
     * The time part is taken when the class loads, so all tests share one token string and compare
     * it exactly as sent.
     */
    private static final String TOKEN = "TKS|1|ana|100|mon|"
            + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + "|15|1000|0123456789abcdef";

    @Test
    public void cifradoDeIdaYVueltaConLaMismaLongitud() {
        byte[] claro = "VENDER#1|0|1#2#270#730".getBytes(StandardCharsets.UTF_8);
        byte[] cifrado = TS_Util.INSTANCE.encriptav2(claro);
        // The cipher keeps the length, so this 22-byte message stays 22 bytes, and decrypting
        // gives back the same bytes.
        assertEquals(claro.length, cifrado.length);
        assertFalse(new String(cifrado, StandardCharsets.ISO_8859_1).contains("VENDER"));
        assertArrayEquals(claro, TS_Util.INSTANCE.desencriptav2(cifrado));
    }

    @Test
    public void ventaEnTrozosEnAmbosSentidos() {
        // The phone answers in chunks of 25 bytes (lenTrozo 30), the validator sends chunks of 40.
        String fin = new Validador().trozo(40).venta(telefono(30), 2);

        assertTrue(fin, fin.startsWith("VENTAOK#"));
        Intent venta = resultado("Venta Finalizada");
        // Two travellers cost twice the validator's fare, taken from the owner's 1000.
        assertEquals(1000 - 2 * Validador.TARIFA, venta.getIntExtra("saldo", 0));
        assertEquals(2 * Validador.TARIFA, venta.getIntExtra("importe", 0));
        assertEquals(2, venta.getIntExtra("numeroViajeros", 0));
        assertEquals(TOKEN, venta.getStringExtra("tokenPropietario"));
        String pasos = venta.getStringExtra("logPasos");
        assertTrue(pasos, pasos.contains("RecParc") && pasos.contains("RespParc"));
    }

    @Test
    public void tramasFueraDePasoDeLongitudFalsaOTrozosDesordenados() {
        // Step 0 takes only the SELECT of the AID.
        assertEquals("ERROR#Comando mal formateado", Validador.leer(telefono(245).processCommandApdu(Validador.trama(1, "BILLETE#x"), null)));
        // Even a rejected first command ends with a "Venta Fallida" broadcast.
        resultado("Venta Fallida");

        Ts_HostApduService telefono = telefono(245);
        String viajero = Validador.leer(telefono.processCommandApdu(Validador.SELECT, null));
        // The reply to SELECT carries the owner token and the idInstalacion extra, 3.
        assertTrue(viajero, viajero.startsWith("VIAJERO#" + TOKEN + "#3#00#"));
        byte[] respuesta = telefono.processCommandApdu(Validador.trama(2, "PING#1"), null);
        // A command out of step is answered with an error frame whose first byte is 1.
        assertEquals(1, respuesta[0]);
        assertEquals("ERROR#Comando mal formateado", Validador.leer(respuesta));

        telefono = telefono(245);
        telefono.processCommandApdu(Validador.SELECT, null);
        byte[] larga = Validador.trama(1, "BILLETE#x");
        // After byte 4 is changed, the frame no longer agrees with itself and is refused as
        // malformed.
        larga[4]++;
        assertEquals("ERROR#Comando mal formateado", Validador.leer(telefono.processCommandApdu(larga, null)));

        telefono = telefono(30);
        byte[] trozo = telefono.processCommandApdu(Validador.SELECT, null);
        // With lenTrozo 30 the SELECT reply is split: this first chunk starts with 0xFF, 0x01 and
        // fills all 30 bytes.
        assertEquals((byte) 0xFF, trozo[0]);
        assertEquals(0x01, trozo[1]);
        assertEquals(30, trozo.length);
        // Requests a chunk index one higher than the one in the chunk just received; the service
        // answers with an error chunk.
        byte[] desordenado = telefono.processCommandApdu(new byte[]{0x54, 0x4D, 0x02, (byte) (trozo[2] + 1), 0x00}, null);
        assertEquals(0x01, desordenado[1]);
        assertEquals("ERROR#ERROR REALIZANDO OPERACION", Validador.leer(desordenado));
    }

    /** The service as the reader screen starts it (no traveller paid yet), with the owner's token and that chunk length. */
    private static Ts_HostApduService telefono(int lenTrozo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ts_HostApduService.class)
                .putExtra("motivo", "IniReceiver")
                .putExtra("saldoPropietario", 1000)
                .putExtra("tokenPropietario", TOKEN)
                .putExtra("billetePrevio", "")
                .putExtra("idInstalacion", 3)
                .putExtra("lenTrozo", lenTrozo)
                .putExtra("errorToken", (byte) 0);
        // The sold-out flag is global, so it is cleared before every service to keep tests
        // independent.
        TS_GlobalAplication.Companion.setTodosVendidos(false);
        Ts_HostApduService servicio = Robolectric.buildService(Ts_HostApduService.class).create().get();
        // create() runs only onCreate, so the start intent is delivered by calling onStartCommand
        // directly.
        servicio.onStartCommand(intent, 0, 1);
        return servicio;
    }

    /** The service's last broadcast with that result. */
    private static Intent resultado(String datos) {
        Intent ultimo = null;
        // Keeps the last broadcast with that result, so the newest one is checked.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (datos.equals(intent.getStringExtra("datos"))) ultimo = intent;
        }
        assertTrue("Sin resultado " + datos, ultimo != null);
        return ultimo;
    }
}
