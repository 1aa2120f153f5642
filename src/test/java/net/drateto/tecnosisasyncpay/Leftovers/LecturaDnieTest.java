/*
 * Drives the DNIe reading screens under Robolectric, with a simulated card tag standing in for the
 * NFC hardware. A test opens the reading screen with NFC on or off, types a CAN, presses accept
 * and then dispatches the simulated card as a discovered tag. Results are read back from the
 * views, from the HTML loaded into the WebViews and from the result intent. The data screen is
 * tested on its own by building it from an intent whose extras carry a reading that the library
 * produced from the same simulated card. The card is an instance field, so a test may replace it
 * before reading.
 */
package net.drateto.tecnosisasyncpay.Leftovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.torlelor.dniedroid.help.Loader;

import net.drateto.tecnosisasyncpay.PruebaModulo;
import net.drateto.tecnosisasyncpay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import simulado.dnie.DatosTitular;
import simulado.dnie.ShadowIsoDepDnie;
import simulado.dnie.TarjetaDnie;

/** The DNIe test screen (from the options' debug block) and the screen of a reading passed in extras. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIsoDepDnie.class)
public class LecturaDnieTest extends PruebaModulo {

    /**
     * JUnit creates a fresh instance for each test, so replacing this card in one test does not
     * affect the others; the screen tests read it with CAN 123456.
     */
    private TarjetaDnie tarjeta = new TarjetaDnie(new DatosTitular(), "123456", "1234");

    /** CAN and card: the tables, the photo's size; Guardar returns the holder and keeps the reading for next time. */
    @Test
    public void leeElDniConSuCanYGuardaLaLectura() throws Exception {
        // The size of the photo as the library reads it from an equal card.
        TarjetaDnie igual = new TarjetaDnie(new DatosTitular(), "123456", "1234");
        // Reading the photo length through the library means the expected byte label does not
        // depend on a fixed size.
        int bytesFoto = Loader.init("123456", igual.acercar()).getMrtdCardInfo().getDataGroup2().getImageBytes().length;
        TS_DNIeActivity pantalla = leer(abrir(true), "123456");

        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.TS_llDNIeDatos).getVisibility());
        String g1 = html(pantalla, R.id.wvG1);
        assertTrue(g1, g1.contains("<td>Nombre</td><td>CARMEN</td>") && g1.contains("<td>Num Sop.</td><td>BAA000589</td>"));
        assertTrue(g1, g1.contains("01/01/1980") && g1.contains("<td>Fecha Cad.</td><td>01/01/2031</td>"));
        assertTrue(html(pantalla, R.id.wvG13).contains("<td>Dirección</td><td>AVDA DE MADRID 1</td>"));
        assertTrue(html(pantalla, R.id.wvG11).contains("<td>Num Per.</td><td>99999999R</td>"));
        assertEquals(bytesFoto + " Bytes", texto(pantalla, R.id.txtBytesFoto));
        assertEquals(60, ((BitmapDrawable) ((ImageView) pantalla.findViewById(R.id.txtFoto)).getDrawable()).getBitmap().getWidth());

        // Pressing accept ends the screen with RESULT_OK and puts the holder's data in the result
        // extras.
        pulsar(pantalla.findViewById(R.id.TS_btnDatosAceptarDNIE));
        Intent resultado = shadowOf(pantalla).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pantalla).getResultCode());
        assertTrue(resultado.getBooleanExtra("DNIEscaneado", false));
        assertEquals("99999999R", resultado.getStringExtra("DNI"));
        assertEquals("ESPAÑOLA / ESPAÑOLA", resultado.getStringExtra("Apellidos"));
        // The birth date 01/01/1980 comes back in yyMMdd form, that is 800101.
        assertEquals("800101", resultado.getStringExtra("FechaNac"));

        // A new screen shows the previous reading and fills in its CAN, so the reading outlives
        // the finished activity.
        TS_DNIeActivity otraVez = abrir(true);
        assertEquals(View.VISIBLE, otraVez.findViewById(R.id.TS_llUltObtencion).getVisibility());
        assertEquals("CARMEN", texto(otraVez, R.id.TS_DnieUltNom));
        assertEquals("01/01/1980", texto(otraVez, R.id.TS_DnieUltFechaNac));
        assertNotNull(((ImageView) otraVez.findViewById(R.id.TS_DnieUltFoto)).getDrawable());
        assertEquals("123456", ((com.google.android.material.textfield.TextInputLayout) otraVez.findViewById(R.id.TS_TLtxtCAN)).getEditText().getText().toString());
    }

    /** A holder 86 years old today: the birth date keeps its century and the age counts the birthday. */
    @Test
    public void cumpleHoyOchentaYSeisAnos() {
        Calendar nacido = Calendar.getInstance();
        // Subtracting exactly 86 years keeps today's day and month, so the birthday falls today
        // and the expected age is 86, not 85.
        nacido.add(Calendar.YEAR, -86);
        DatosTitular titular = new DatosTitular();
        // The date is written with a four-digit year, and the screen must show the same dd/MM/yyyy
        // date rather than one a century off.
        titular.nacimiento = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(nacido.getTime());
        tarjeta = new TarjetaDnie(titular, "123456", "1234");
        String g1 = html(leer(abrir(true), "123456"), R.id.wvG1);
        String fecha = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(nacido.getTime());
        assertTrue(g1, g1.contains("<td>Fecha Nac.</td><td>" + fecha + " - 86 años</td>"));
    }

    /** A wrong CAN stops at the secure channel; without NFC the screen says so and cancelling returns no reading. */
    @Test
    public void unCanErroneoOSinNfcNoLee() {
        // 654321 differs from the card's CAN 123456, so the secure channel fails and the data
        // block stays hidden.
        TS_DNIeActivity pantalla = leer(abrir(true), "654321");
        assertEquals("Error al establecer canal seguro.", texto(pantalla, R.id.TS_MensajeLeerDNIe));
        assertEquals(View.GONE, pantalla.findViewById(R.id.TS_llDNIeDatos).getVisibility());

        TS_DNIeActivity sinNfc = abrir(false);
        escribir(sinNfc, R.id.TS_TLtxtCAN, "123456");
        pulsar(sinNfc.findViewById(R.id.TS_btnAUNuevoRegistro));
        // Without NFC, accepting the CAN opens the dialog tagged DialogNFC instead of showing the
        // reading block.
        assertNotNull(sinNfc.getSupportFragmentManager().findFragmentByTag("DialogNFC"));
        assertEquals(View.GONE, sinNfc.findViewById(R.id.TS_llDNIeLectura).getVisibility());
        pulsar(sinNfc.findViewById(R.id.TS_btnAUCancelar));
        // Because the default here is true, the assertion passes only if the extra is present and
        // set to false.
        assertFalse(shadowOf(sinNfc).getResultIntent().getBooleanExtra("DNIEscaneado", true));
        assertTrue(sinNfc.isFinishing());
    }

    /** A reading passed in extras: images, byte counts, timings with their total and the tables. */
    @Test
    public void muestraUnaLecturaRecibida() throws Exception {
        // The image extras come from a library read of the simulated card, so the screen decodes
        // actual photo and signature data.
        MrtdCard mrtd = Loader.init("123456", tarjeta.acercar()).getMrtdCardInfo();
        // No bytesFirma extra is passed, so that label shows No Obtenida; the timings add up to
        // 120+40+35+200+15+90 = 500 ms, the expected total.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TS_DatosDNIeActivity.class)
                .putExtra("foto", mrtd.getDataGroup2().getImageBytes())
                .putExtra("firma", mrtd.getDataGroup7().getImageBytes())
                .putExtra("bytesFoto", "1234 Bytes")
                .putExtra("milisInit", 120L).putExtra("milisG1", 40L).putExtra("milisG2", 35L)
                .putExtra("milisG7", 200L).putExtra("milisG11", 15L).putExtra("milisG13", 90L)
                .putExtra("htmlG1", "<p><b>Datos G1</b></p>");
        // setup() takes the activity through creation, so the views are already filled from the
        // extras when they are checked.
        TS_DatosDNIeActivity datos = Robolectric.buildActivity(TS_DatosDNIeActivity.class, intent).setup().get();

        assertEquals(60, ((BitmapDrawable) ((ImageView) datos.findViewById(R.id.txtFoto)).getDrawable()).getBitmap().getWidth());
        assertEquals(80, ((BitmapDrawable) ((ImageView) datos.findViewById(R.id.txtFirma)).getDrawable()).getBitmap().getWidth());
        assertEquals("1234 Bytes", texto(datos, R.id.txtBytesFoto));
        assertEquals("No Obtenida", texto(datos, R.id.txtBytesFirma));
        assertEquals("200 ms", texto(datos, R.id.txtMilisG7));
        assertEquals("500 ms", texto(datos, R.id.txtTotalMilis));
        assertEquals("<p><b>Datos G1</b></p>", html(datos, R.id.wvG1));
    }

    /**
     * Sets the NFC feature and hardware flags before the activity is built, so its setup runs with
     * them; with NFC on, the adapter obtained from the screen is then enabled.
     */
    private static TS_DNIeActivity abrir(boolean conNfc) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, conNfc);
        ShadowNfcAdapter.setNfcHardwareExists(conNfc);
        TS_DNIeActivity pantalla = Robolectric.buildActivity(TS_DNIeActivity.class).setup().get();
        if (conNfc) shadowOf(NfcAdapter.getDefaultAdapter(pantalla)).setEnabled(true);
        return pantalla;
    }

    /** Writes the CAN, accepts it and holds the card to the phone. */
    private TS_DNIeActivity leer(TS_DNIeActivity pantalla, String can) {
        escribir(pantalla, R.id.TS_TLtxtCAN, can);
        pulsar(pantalla.findViewById(R.id.TS_btnAUNuevoRegistro));
        assertEquals("Aproxime el DNI al dispositivo", texto(pantalla, R.id.TS_MensajeLeerDNIe));
        // Dispatches the tag from the current tarjeta field, so a card replaced earlier in the
        // test is the one that gets read.
        shadowOf(NfcAdapter.getDefaultAdapter(pantalla)).dispatchTagDiscovered(tarjeta.acercar());
        return pantalla;
    }

    private static String html(Activity pantalla, int id) {
        // Returns the data of the last loadDataWithBaseURL call on that WebView, where the screens
        // put their HTML tables.
        return shadowOf((WebView) pantalla.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }
}
