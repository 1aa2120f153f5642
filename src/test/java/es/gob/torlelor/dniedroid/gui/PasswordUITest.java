/*
 * Checks that signing with the card's signing key asks for the PIN through the PasswordUI dialog
 * from the signing thread, and that the signature it yields verifies. Signing runs on a worker
 * because it blocks until the PIN is given. The test thread pumps the main looper, types the PIN,
 * toggles the show checkbox and confirms. A software verifier then checks the bytes against the
 * certificate's public key.
 */
package es.gob.torlelor.dniedroid.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.help.Loader;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import simulado.dnie.DatosTitular;
import simulado.dnie.ShadowIsoDepDnie;
import simulado.dnie.TarjetaDnie;

/** El PIN de la firma se pide con el diálogo de PasswordUI, desde el hilo que firma. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIsoDepDnie.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PasswordUITest {

	@Test
	public void elDialogoPideElPinYLaTarjetaFirma() throws Exception {
		final Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
		// The dialog is registered statically before the signing thread starts, so the PIN request
		// from that thread reaches it.
		PasswordUI.setPasswordDialog(new PasswordUI(actividad, false));
		final KeyStore ks = Loader.init("123456", new TarjetaDnie(new DatosTitular(), "123456", "1234").acercar()).getKeyStore();
		final String alias = "ESPAÑOLA ESPAÑOLA, CARMEN (FIRMA)";
		// getKey gets no password here; the PIN is only asked when the signature uses the key.
		final PrivateKey clave = (PrivateKey) ks.getKey(alias, null);
		final byte[] datos = "Documento".getBytes(StandardCharsets.UTF_8);
		// Holds either the signature bytes or the exception thrown on the worker, so a failure
		// appears in the final assertion's message.
		final AtomicReference<Object> resultado = new AtomicReference<>();
		final Thread firma = new Thread(() -> {
			try {
				final Signature s = Signature.getInstance("SHA256withRSA");
				s.initSign(clave);
				s.update(datos);
				resultado.set(s.sign());
			}
			catch (final Exception e) {
				resultado.set(e);
			}
		});
		firma.start();

		AlertDialog dialogo = null;
		// Up to 1000 rounds 20 ms apart, idling the main looper until the PIN dialog is showing.
		for (int i = 0; i < 1000 && (dialogo == null || !dialogo.isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
			Thread.sleep(20);
		}
		assertEquals("Introduzca el PIN del DNIe", ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
		final EditText pin = dialogo.findViewById(R.id.password_edit);
		pin.setText("1234");
		((CheckBox) dialogo.findViewById(R.id.checkBoxShow)).performClick();
		// Ticking the checkbox must switch the field to the transformation that shows the typed
		// PIN.
		assertTrue(pin.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The worker resumes only after the confirm click has been handled on the main looper, so
		// the test keeps idling while it joins.
		while (firma.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			firma.join(20);
		}

		// Naming the SunRsaSign provider makes the check run in software rather than through the
		// card's provider.
		final Signature verificador = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		verificador.initVerify(ks.getCertificate(alias).getPublicKey());
		verificador.update(datos);
		// The instanceof test makes a stored exception fail the assertion, and its text becomes
		// the message.
		assertTrue(String.valueOf(resultado.get()), resultado.get() instanceof byte[] && verificador.verify((byte[]) resultado.get()));
	}
}
