/*
 * Checks that the reading fragment, given a CAN that does not open the simulated card, shows the
 * error text with its result image and card image visible. The test enables NFC in Robolectric and
 * adds the fragment with the wrong CAN. A listener forwards each reader notice back to the
 * fragment, as the activity does. The test then dispatches the card's tag and pumps the main
 * looper until an ERROR notice arrives.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.tsenger.androsmex.data.CANSpecDO;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment.NFCCommReaderFragmentListener;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

/** El fragmento de lectura muestra el error de la lectura, con la tarjeta, si el CAN no vale. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIsoDepDnie.class)
public class NFCCommunicationFragmentTest {

	@Test
	public void muestraElErrorDelCanJuntoALaTarjeta() throws Exception {
		// Both the hardware flag and the NFC system feature are set so that getDefaultAdapter
		// returns an adapter for the activity.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		final FragmentActivity actividad = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		shadowOf(NfcAdapter.getDefaultAdapter(actividad)).setEnabled(true);
		final NFCCommunicationFragment fragmento = new NFCCommunicationFragment();
		final Bundle argumentos = new Bundle();
		// "000000" differs from the card's CAN "123456", so opening the card fails.
		argumentos.putString(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, "000000");
		fragmento.setArguments(argumentos);
		// The list is synchronized because notices may be added from the reading thread while the
		// test thread checks it.
		final List<NFC_callback_notify> avisos = Collections.synchronizedList(new ArrayList<>());
		// La actividad reenvía al fragmento los avisos del lector
		fragmento.setReaderListener(new NFCCommReaderFragmentListener() {
			@Override public void doNotify(final NFC_callback_notify option, final String message) {
				avisos.add(option);
				fragmento.updateInfo(option, message);
			}
			// Returns null; this test only looks at the error notice.
			@Override public CANSpecDO getCanToStore(final KeyStore ks, final String can, final MrtdCard card, final String tipo) { return null; }
		});
		// commitNow attaches the fragment synchronously, so it is ready before the tag is
		// dispatched.
		actividad.getSupportFragmentManager().beginTransaction().add(fragmento, "lectura").commitNow();
		shadowOf(NfcAdapter.getDefaultAdapter(actividad)).dispatchTagDiscovered(new TarjetaDnie(new DatosTitular(), "123456", "1234").acercar());
		// Up to 1500 rounds 20 ms apart (about 30 s), waiting for the ERROR notice.
		for (int i = 0; i < 1500 && !avisos.contains(NFC_callback_notify.ERROR); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle runs any UI work posted along with the error before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("El CAN no es correcto", fragmento.descriptionView.getText().toString());
		assertEquals(View.VISIBLE, fragmento.resultImage.getVisibility());
		assertEquals(View.VISIBLE, fragmento.cardImage.getVisibility());
	}
}
