/*
 * Checks that the certificate chooser dialog lists the card's certificates and returns the index
 * the user taps. The dialog call blocks while it waits for a choice, so it runs on a worker
 * thread. Meanwhile the test thread pumps the main looper until the dialog shows, clicks the
 * second row, and keeps pumping until the worker stores the chosen index.
 */
package es.gob.torlelor.dniedroid.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.help.Loader;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import simulado.dnie.DatosTitular;
import simulado.dnie.ShadowIsoDepDnie;
import simulado.dnie.TarjetaDnie;

/** El usuario elige en la lista uno de los certificados de la tarjeta. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIsoDepDnie.class)
public class CertificateUITest {

	@Test
	public void devuelveElCertificadoElegido() throws Exception {
		final Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
		// Opens the simulated card with its CAN to get a key store that holds both the
		// authentication alias and the signing alias.
		final KeyStore ks = Loader.init("123456", new TarjetaDnie(new DatosTitular(), "123456", "1234").acercar()).getKeyStore();
		final X509Certificate[] certs = {
				(X509Certificate) ks.getCertificate("ESPAÑOLA ESPAÑOLA, CARMEN (AUTENTICACIÓN)"),
				(X509Certificate) ks.getCertificate("ESPAÑOLA ESPAÑOLA, CARMEN (FIRMA)") };
		// Starts at -2 so the final check cannot pass unless the worker stores the index returned
		// by the dialog.
		final AtomicInteger elegido = new AtomicInteger(-2);
		// showCertificateSelectionDialog waits for the user's choice. Calling it on the test
		// thread would block the thread that must idle the looper to show the dialog.
		final Thread hilo = new Thread(() -> elegido.set(new CertificateUI(actividad).showCertificateSelectionDialog(certs)));
		hilo.start();
		AlertDialog dialogo = null;
		// Polls up to 1000 times, 20 ms apart (about 20 s), idling the main looper so the posted
		// dialog gets created and shown.
		for (int i = 0; i < 1000 && (dialogo == null || !dialogo.isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
			Thread.sleep(20);
		}
		final ListView lista = dialogo.findViewById(R.id.certificateList);
		assertEquals(2, lista.getAdapter().getCount());
		final TextView segundo = lista.getAdapter().getView(1, null, lista).findViewById(R.id.certItem);
		assertTrue(segundo.getText().toString(), segundo.getText().toString().endsWith("CARMEN (FIRMA)"));
		// Clicking position 1 picks the signing certificate, which is the second entry in certs.
		lista.performItemClick(segundo, 1, lista.getAdapter().getItemId(1));
		// The worker can only return after the main looper runs the click's callbacks, so the test
		// idles the looper between short joins.
		while (hilo.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			hilo.join(20);
		}
		assertEquals(1, elegido.get());
	}
}
