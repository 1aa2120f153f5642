/*
 * Checks the network fragment. Its download runs off the main thread, a signing notice sent during
 * the download shows on screen, and when the download ends the listener's netConnDone gets an
 * error flag. Each test attaches a fresh fragment with its own listener, then pumps the main
 * looper until netConnDone has added a flag to terminadas.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import es.gob.torlelor.dniedroid.gui.SignatureNotification.sign_callback_notify;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** El fragmento de red descarga en segundo plano, muestra el estado de la firma y el error. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCommunicationFragmentTest {

	/**
	 * Flags passed to netConnDone. The list stays empty until a download ends, which is the
	 * condition esperarFin waits on.
	 */
	private final List<Boolean> terminadas = new ArrayList<>();

	/**
	 * The listener is set before the fragment is added, so it is in place when the fragment starts
	 * the download.
	 */
	private NetworkCommunicationFragment descargar(final NetworkCommunicationFragment fragmento,
			final NetworkCommunicationFragment.NetCommFragmentListener descarga) {
		final FragmentActivity actividad = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fragmento.setNetListener(descarga);
		actividad.getSupportFragmentManager().beginTransaction().add(fragmento, "red").commitNow();
		return fragmento;
	}

	/**
	 * Waits up to 500 rounds of 20 ms for a flag, then idles once more so UI updates posted with
	 * the end run before the asserts.
	 */
	private void esperarFin() throws InterruptedException {
		for (int i = 0; i < 500 && this.terminadas.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void muestraElEstadoDeLaFirmaDuranteLaDescarga() throws Exception {
		final CountDownLatch visto = new CountDownLatch(1);
		// A one-element array lets the anonymous listener reach the fragment it is handed to.
		final NetworkCommunicationFragment[] f = { new NetworkCommunicationFragment() };
		descargar(f[0], new NetworkCommunicationFragment.NetCommFragmentListener() {
			@Override public void netConnDownload() throws IOException {
				// Una firma con el DNIe durante la descarga avisa al fragmento
				f[0].doNotify(sign_callback_notify.SIGNATURE_START);
				try {
					// Keeps the download open until the test has seen the signing text. The 10 s
					// limit stops it from waiting forever if the test never counts down.
					visto.await(10, TimeUnit.SECONDS);
				}
				catch (final InterruptedException e) {
					throw new IOException(e);
				}
			}
			@Override public void netConnDone(final boolean error) { terminadas.add(error); }
		});
		for (int i = 0; i < 500 && !"Firmando con el DNIe".contentEquals(f[0].descriptionView.getText()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("Firmando con el DNIe", f[0].descriptionView.getText().toString());
		assertEquals(View.VISIBLE, f[0].descriptionView.getVisibility());
		visto.countDown();
		esperarFin();
		// false means the download ended without error. The description is then hidden.
		assertEquals(List.of(false), this.terminadas);
		assertEquals(View.GONE, f[0].descriptionView.getVisibility());
	}

	@Test
	public void unErrorDeRedSeMuestraEnElFragmento() throws Exception {
		final NetworkCommunicationFragment fragmento = descargar(new NetworkCommunicationFragment(), new NetworkCommunicationFragment.NetCommFragmentListener() {
			// Throwing an IOException makes the fragment report true to netConnDone and show the
			// error title, the retry text and the result image.
			@Override public void netConnDownload() throws IOException { throw new IOException("Attempt to read failed"); }
			@Override public void netConnDone(final boolean error) { terminadas.add(error); }
		});
		esperarFin();
		assertEquals(List.of(true), this.terminadas);
		assertEquals("Error", fragmento.titleView.getText().toString());
		assertTrue(fragmento.descriptionView.getText().toString().endsWith("Vuelva a intentarlo"));
		assertEquals(View.VISIBLE, fragmento.getView().findViewById(es.dniedroidfnmt.R.id.sslConnResultImg).getVisibility());
	}
}
