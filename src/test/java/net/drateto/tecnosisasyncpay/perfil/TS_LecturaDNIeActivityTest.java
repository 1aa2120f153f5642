/*
 * Reads a simulated DNIe over NFC in two flows: registering a new user under 30, and verifying the
 * user of the current session. IsoDep is shadowed so that tag commands reach an in-memory card.
 * Each read goes through leer, and results are checked on screen, in the server's last commands
 * from ultimos, and in the server's stored user. Only the CAN "123456" opens the card's secure
 * channel here; "654321" fails.
 */
package net.drateto.tecnosisasyncpay.perfil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;

import net.drateto.tecnosisasyncpay.PruebaModulo;
import net.drateto.tecnosisasyncpay.R;
import net.drateto.tecnosisasyncpay.TS_LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import servidores.ServidorPagos;
import simulado.dnie.DatosTitular;
import simulado.dnie.ShadowIsoDepDnie;
import simulado.dnie.TarjetaDnie;

/** Reading the DNIe in the registration (under 30) and to verify the session's user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIsoDepDnie.class)
public class TS_LecturaDNIeActivityTest extends PruebaModulo {

    /**
     * One card instance serves every read within a test, with its holder data from DatosTitular.
     */
    private final TarjetaDnie tarjeta = new TarjetaDnie(new DatosTitular(), "123456", "1234");

    /** Under 30 → CAN and card → the data read → dni/val and cta/cre with them → login with the new, verified user. */
    @Test
    public void registraAlUsuarioConLosDatosDelDni() throws Exception {
        abrirModulo("es");
        // The "nuevo" flag plus the account data mark a registration. The username reaches the
        // login screen and the phone reaches the server's new user.
        Intent datos = new Intent(RuntimeEnvironment.getApplication(), TS_BonificacionesActivity.class).putExtra("nuevo", true)
                .putExtra("Usuario", "carmenesp").putExtra("Pass", "clave123456")
                .putExtra("telefono", "622333444").putExtra("email", "carmen@correo.example");
        TS_BonificacionesActivity bonificaciones = abrir(TS_BonificacionesActivity.class, datos);
        pulsar(bonificaciones.findViewById(R.id.TS_rbBonifMenos30));
        pulsar(bonificaciones.findViewById(R.id.TS_btnSiguiente));
        TS_LecturaDNIeActivity lectura = leer(abrir(TS_LecturaDNIeActivity.class, siguienteActividad(TS_LecturaDNIeActivity.class)), "123456");

        String leido = texto(lectura, R.id.TS_txtLecturaDatos);
        // The screen must show the name, surnames, document number, both dates and the place read
        // from the card.
        for (String dato : new String[] {"CARMEN", "ESPAÑOLA ESPAÑOLA", "99999999R", "01/01/1980", "01/01/2031", "MADRID (MADRID)"}) {
            assertTrue(leido, leido.contains(dato));
        }
        assertNotNull(((android.widget.ImageView) lectura.findViewById(R.id.TS_imgLecturaFoto)).getDrawable());
        pulsar(lectura.findViewById(R.id.TS_btnLecturaContinuar));

        Intent aLogin = siguienteActividad(TS_LoginActivity.class);
        assertEquals("carmenesp", aLogin.getStringExtra("usuario"));
        assertTrue(aLogin.getBooleanExtra("registrado", false));
        // The server must receive the DNI check and then the account creation, as its last two
        // commands in that order.
        assertEquals(List.of("dni/val", "cta/cre"), ultimos(2));
        ServidorPagos.Usuario carmen = ServidorPagos.usuario("carmenesp");
        // Apart from the source "DNI" and the form's phone, the compared fields all come from the
        // card.
        assertEquals("DNI CARMEN ESPAÑOLA ESPAÑOLA 99999999R BAA000589 F 19800101 20310101 MADRID MADRID ESP 622333444",
                String.join(" ", carmen.fuente, carmen.nom, carmen.ape, carmen.docid, carmen.numsop, carmen.sexo, carmen.fnac,
                        carmen.fval, carmen.mun, carmen.prov, carmen.nacionalidad, carmen.tel));
        // The photo and signature read from the card are stored on the server too.
        assertFalse(carmen.foto.isEmpty() || carmen.firmadni.isEmpty());
    }

    /**
     * Verifying the session's user ("editar", from the profile): a wrong CAN fails; a DNI another
     * user is verified with is refused; once that one is unverified, usu/act verifies this one.
     */
    @Test
    public void verificaAlUsuarioDeLaSesion() throws Exception {
        ServidorPagos.Usuario ana = ServidorPagos.nuevoUsuario("anagarcia", "clave123456", "Ana", "García");
        ServidorPagos.Usuario otro = ServidorPagos.nuevoUsuario("otrousuario", "clave123456", "Otro", "Usuario");
        // The other user already holds this card's document number and is verified by DNI, so the
        // server must refuse that number to the session's user.
        otro.docid = "99999999R";
        otro.fuente = "DNI";
        entrar("anagarcia", "clave123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TS_LecturaDNIeActivity.class).putExtra("editar", true);
        TS_LecturaDNIeActivity lectura = leer(abrir(TS_LecturaDNIeActivity.class, intent), "654321");
        // A wrong CAN fails at the secure channel and keeps the data area hidden.
        assertEquals("Error al establecer canal seguro.", texto(lectura, R.id.TS_txtLecturaEstado));
        assertEquals(View.GONE, lectura.findViewById(R.id.TS_llLecturaDatos).getVisibility());

        leer(lectura, "123456");
        pulsar(lectura.findViewById(R.id.TS_btnLecturaContinuar));
        esperar(() -> lectura.getSupportFragmentManager().findFragmentByTag("DialogErrorLogin") != null);
        // The refusal follows dni/val, nothing more is sent, and the session user's source stays
        // "MAN".
        assertEquals(List.of("dni/val"), ultimos(1));
        assertEquals("MAN", ana.fuente);

        // Once the other user is no longer verified by DNI, the same continue press succeeds
        // without reading the card again.
        otro.fuente = "MAN";
        pulsar(lectura.findViewById(R.id.TS_btnLecturaContinuar));
        esperar(lectura::isFinishing);
        assertEquals("Datos Modificados Correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("dni/val", "usu/act"), ultimos(2));
        // The session user now carries the card's name, number and expiry, with DNI as the source.
        assertEquals("DNI CARMEN 99999999R 20310101", String.join(" ", ana.fuente, ana.nom, ana.docid, ana.fval));
    }

    /** Writes the CAN, asks to read and holds the card to the phone. */
    private TS_LecturaDNIeActivity leer(TS_LecturaDNIeActivity lectura, String can) {
        // Turns the NFC feature, hardware and adapter on before every read. The prompt checked
        // below is the state right after pressing read.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(lectura)).setEnabled(true);
        escribir(lectura, R.id.TS_tlLecturaCAN, can);
        pulsar(lectura.findViewById(R.id.TS_btnLecturaLeer));
        assertEquals("Aproxime el DNI al dispositivo", texto(lectura, R.id.TS_txtLecturaEstado));
        // Holding the card to the phone is a tag discovery on the adapter, using the tag the
        // simulated card provides.
        shadowOf(NfcAdapter.getDefaultAdapter(lectura)).dispatchTagDiscovered(tarjeta.acercar());
        return lectura;
    }

    /** The last commands the payments server received, as "cla/ins". */
    private static List<String> ultimos(int n) throws Exception {
        List<String> comandos = new ArrayList<>();
        for (JSONObject p : ServidorPagos.peticiones()) comandos.add(p.getString("cla") + "/" + p.getString("ins"));
        // Returns the last n entries, oldest first. With fewer than n requests, subList throws
        // IndexOutOfBoundsException.
        return comandos.subList(comandos.size() - n, comandos.size());
    }
}
