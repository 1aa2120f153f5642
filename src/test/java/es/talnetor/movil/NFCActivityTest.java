/*
 * Drives the card balance screen with a simulated MIFARE Classic card. Each test sets whether the
 * device has NFC, builds NFCActivity and hands it a card through the NFC adapter's shadow, then
 * reads the message, number and balance views. ShadowMifareClassic, set in @Config, answers the
 * screen's card reads. The es-rES qualifier fixes the Spanish texts and the comma as decimal
 * separator.
 */
package es.talnetor.movil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import es.talnetor.movil.nfc.ShadowMifareClassic;
import es.talnetor.movil.nfc.ShadowMifareClassic.Tarjeta;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES", shadows = ShadowMifareClassic.class)
public class NFCActivityTest {

    private static final byte[] UID = {0x04, (byte) 0xA1, 0x5C, 0x3E};

    @Test
    public void tarjetaAcercadaMuestraNumeroYSaldo() {
        activarNfc(true);
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) inicio.findViewById(R.id.left_drawer)).performItemClick(null, BaseActivity.OPCION_CONSULTA_TARJETA, 0);
        Intent consulta = shadowOf(inicio).getNextStartedActivity();
        assertEquals(NFCActivity.class.getName(), consulta.getComponent().getClassName());
        NFCActivity pantalla = Robolectric.buildActivity(NFCActivity.class, consulta).setup().get();
        assertEquals("Acerque la tarjeta de transporte a la parte trasera del teléfono", texto(pantalla, R.id.tv_mensaje));
        // 123456 / 200 = 617,28 €, guardado en tres bytes (0x01E240) en orden inverso.
        acercar(pantalla, new Tarjeta(UID).saldo(123456));
        assertEquals("Nº de tarjeta: 04A15C3E", texto(pantalla, R.id.tv_numero));
        assertEquals("Saldo: 617,28 €", texto(pantalla, R.id.tv_saldo));
    }

    @Test
    public void claveQueNoAbreElSectorMuestraErrorDeAutenticacion() {
        NFCActivity pantalla = abrir(true);
        // Key A of sector 9 is replaced on the card, so the screen's authentication fails and the
        // balance view stays empty.
        acercar(pantalla, new Tarjeta(UID).claveA(9, new byte[6]).saldo(1000));
        assertEquals("Error de autenticación", texto(pantalla, R.id.tv_mensaje));
        assertEquals("", texto(pantalla, R.id.tv_saldo));
    }

    @Test
    public void sinNfcElLectorNoSePermite() {
        assertEquals("Contexto no permitido", texto(abrir(false), R.id.tv_mensaje));
    }

    private static NFCActivity abrir(boolean conNfc) {
        activarNfc(conNfc);
        return Robolectric.buildActivity(NFCActivity.class).setup().get();
    }

    /**
     * Both flags are set, the package manager feature and ShadowNfcAdapter's hardware flag, which
     * decides whether getDefaultAdapter gives an adapter.
     */
    private static void activarNfc(boolean conNfc) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, conNfc);
        ShadowNfcAdapter.setNfcHardwareExists(conNfc);
    }

    private static void acercar(NFCActivity pantalla, Tarjeta tarjeta) {
        // Delivers the simulated card as a discovered tag to what the open screen registered with
        // the adapter.
        shadowOf(NfcAdapter.getDefaultAdapter(pantalla)).dispatchTagDiscovered(tarjeta.acercar());
    }

    private static String texto(NFCActivity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }
}
