/*
 * Checks the sequence of notices the reader fragment sends while reading the simulated card, for
 * the right CAN and for a wrong one. leer enables NFC in Robolectric, adds the fragment with the
 * given CAN and dispatches the card's tag. It then pumps the main looper until NFC_TASK_DONE
 * arrives, while each notice is recorded as text in avisos.
 */
package es.gob.torlelor.dniedroid.nfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import de.tsenger.androsmex.data.CANSpecDO;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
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

/** El fragmento lector lee el DNIe que se acerca con el CAN dado y avisa de cada paso. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIsoDepDnie.class)
public class NFCCommReaderFragmentTest {

	/**
	 * Each notice is stored as its name, plus ": " and the message when there is one, for example
	 * "NFC_TASK_UPDATE: Accediendo al DNIe". The list is synchronized because the reading thread
	 * adds to it while the test reads it.
	 */
	private final List<String> avisos = Collections.synchronizedList(new ArrayList<>());

	private NFCCommReaderFragment leer(final String can) throws Exception {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		final FragmentActivity actividad = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		shadowOf(NfcAdapter.getDefaultAdapter(actividad)).setEnabled(true);
		final NFCCommReaderFragment fragmento = new NFCCommReaderFragment();
		final Bundle argumentos = new Bundle();
		argumentos.putString(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, can);
		fragmento.setArguments(argumentos);
		fragmento.setReaderListener(new NFCCommReaderFragmentListener() {
			@Override public void doNotify(final NFC_callback_notify option, final String message) {
				avisos.add(option + (message == null ? "" : ": " + message));
			}
			@Override public CANSpecDO getCanToStore(final KeyStore keyStore, final String can, final MrtdCard mrtdCard, final String ksType) {
				// Builds the entry to store from the card just read: the CAN used, plus the name
				// and optional data from DG1.
				return new CANSpecDO(can, mrtdCard.getDataGroup1().getName(), mrtdCard.getDataGroup1().getOptData());
			}
		});
		actividad.getSupportFragmentManager().beginTransaction().add(fragmento, "lector").commitNow();
		shadowOf(NfcAdapter.getDefaultAdapter(actividad)).dispatchTagDiscovered(
				new TarjetaDnie(new DatosTitular(), "123456", "1234").acercar());
		// Waits for DONE rather than the last notice. The extra idle below delivers notices posted
		// after it, such as FINISHED or ERROR.
		for (int i = 0; i < 1500 && !avisos.contains("NFC_TASK_DONE"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return fragmento;
	}

	@Test
	public void leeLaTarjetaYAvisaDeCadaPaso() throws Exception {
		final NFCCommReaderFragment fragmento = leer("123456");
		// A good read ends with FINISHED and yields a key store with two entries.
		assertEquals(List.of("NFC_TASK_INIT", "NFC_TASK_UPDATE: Accediendo al DNIe", "NFC_TASK_DONE", "NFC_TASK_FINISHED"), this.avisos);
		assertEquals(2, fragmento.getKeyStore().size());
	}

	@Test
	public void conOtroCanAvisaDelError() throws Exception {
		leer("000000");
		// With a wrong CAN the task still reports DONE, then sends ERROR with the message instead
		// of FINISHED.
		assertEquals(List.of("NFC_TASK_INIT", "NFC_TASK_UPDATE: Accediendo al DNIe", "NFC_TASK_DONE", "ERROR: El CAN no es correcto"), this.avisos);
	}
}
