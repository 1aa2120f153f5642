/*
 * Checks TLS client authentication with the card's authentication certificate. A local TLS server
 * that trusts the simulated card's CA greets the client using its certificate subject. A
 * DialogUIHandler that always gives the PIN is registered first and counts its calls, so the test
 * also checks that the connection asks for the PIN exactly once.
 */
package es.gob.torlelor.dniedroid.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import callback.PasswordDialogRegistry;

import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.torlelor.dniedroid.help.Loader;
import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.ssl.DNIeSSLSocketFactory;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import simulado.dnie.DatosTitular;
import simulado.dnie.ShadowIsoDepDnie;
import simulado.dnie.TarjetaDnie;
import simulado.web.ServidorTlsCliente;

/** Autenticación TLS de cliente con el certificado de autenticación del DNIe. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIsoDepDnie.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TlsConDnieTest {

	@Test
	public void elServidorRecibeElCertificadoDeAutenticacionDelTitular() throws Exception {
		final TarjetaDnie tarjeta = new TarjetaDnie(new DatosTitular(), "123456", "1234");
		// A one-element array so the anonymous handler can increment the count.
		final int[] pines = { 0 };
		PasswordDialogRegistry.register(new DialogUIHandler() {
			@Override public int showConfirmDialog(final String message) { return 0; }
			@Override public char[] showPasswordDialog(final int retries) { pines[0]++; return "1234".toCharArray(); }
		});
		final KeyStore dnie = Loader.init("123456", tarjeta.acercar()).getKeyStore();
		// The server is closed when the try block ends.
		try (ServidorTlsCliente servidor = new ServidorTlsCliente(tarjeta.getCertCa())) {
			HTTPBase.SetTlsClientCompatibleAlgorithm();
			final Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
			try (SSLSocket socket = (SSLSocket) DNIeSSLSocketFactory.getInstance(dnie, servidor.getConfianza(),
					KeyManagerPolicy.getBuilder().build(), "TLSv1.2", actividad).createSocket("localhost", servidor.getPuerto())) {
				// Reading the first line makes the TLS handshake complete first, so the greeting
				// only arrives after client authentication.
				final String saludo = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				// The comma in the subject is escaped as in a string form of a distinguished name,
				// hence the backslash in the expected text.
				assertTrue(saludo, saludo.startsWith("Hola, ") && saludo.contains("CN=ESPAÑOLA ESPAÑOLA\\, CARMEN (AUTENTICACIÓN)"));
			}
		}
		// Exactly one PIN request for the whole connection.
		assertEquals(1, pines[0]);
	}
}
