/*
 * Exercises Loader against the simulated card. The tests read the holder's data groups with the
 * right CAN, reject a wrong CAN, try a list of CANs until one opens the card, and store CANs in
 * the database. Loader.init returns an InitInfo that carries the key store, its type, the CAN that
 * worked and the MRTD card data.
 */
package es.gob.torlelor.dniedroid.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.nfc.Tag;

import com.gemalto.jp2.JP2Decoder;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;
import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import simulado.dnie.DatosTitular;
import simulado.dnie.ShadowIsoDepDnie;
import simulado.dnie.TarjetaDnie;

/** Lectura del DNIe por NFC con su CAN, con la tarjeta simulada. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIsoDepDnie.class)
public class LoaderTest {

	/**
	 * The card is built with CAN "123456" and PIN "1234". Each test calls acercar to get a tag for
	 * it.
	 */
	private final TarjetaDnie tarjeta = new TarjetaDnie(new DatosTitular(), "123456", "1234");

	@Test
	public void leeLosDatosDelTitularConElCan() throws Exception {
		final MrtdCard mrtd = Loader.init("123456", this.tarjeta.acercar()).getMrtdCardInfo();

		final DG1_Dnie dg1 = mrtd.getDataGroup1();
		assertEquals("CARMEN", dg1.getName());
		// DG1 gives the surnames without the Ñ, while DG13 and DG11 keep it.
		assertEquals("ESPANOLA ESPANOLA", dg1.getSurname());
		assertEquals("ID", dg1.getDocType());
		assertEquals("BAA000589", dg1.getDocNumber());
		assertEquals("99999999R", dg1.getOptData());
		assertEquals("F", dg1.getSex());
		assertEquals("800101", dg1.getDateOfBirth());
		assertEquals("310101", dg1.getDateOfExpiry());
		assertEquals("ESP", dg1.getNationality());

		final DG13 dg13 = mrtd.getDataGroup13();
		assertEquals("ESPAÑOLA", dg13.getSurName1());
		assertEquals("AVDA DE MADRID 1", dg13.getActualAddress());
		assertEquals("SEVILLA", dg13.getBirthPopulation());
		assertEquals("MARIA", dg13.getMotherName());

		final DG11 dg11 = mrtd.getDataGroup11();
		assertEquals("CARMEN ESPAÑOLA ESPAÑOLA", dg11.getName());
		assertEquals("AVDA DE MADRID 1<MADRID<MADRID", dg11.getAddress(0));
		// Each byte holds two decimal digits. The four bytes match DG1's birth date field "800101"
		// with the century prepended.
		assertArrayEquals(new byte[] { 0x19, (byte) 0x80, 0x01, 0x01 }, dg11.getDateOfBirthBytes());
		assertEquals("99999999R", dg11.getPersonalNumber());

		// The face image is JPEG 2000 and is decoded to check its 60 by 80 size. The DG7 image is
		// checked only for its width of 80.
		final Bitmap foto = new JP2Decoder(mrtd.getDataGroup2().getImageBytes()).decode();
		assertEquals(60, foto.getWidth());
		assertEquals(80, foto.getHeight());
		assertEquals(80, new JP2Decoder(mrtd.getDataGroup7().getImageBytes()).decode().getWidth());
		assertNotNull(mrtd.getEFCOM());
		assertNotNull(mrtd.getEFSOD());
	}

	@Test
	public void unCanErroneoNoAbreLaTarjetaYSeUsaElQueLaAbre() throws Exception {
		final Tag tag = this.tarjeta.acercar();
		// A wrong CAN makes init throw InvalidCanException instead of returning.
		assertThrows(InvalidCanException.class, () -> Loader.init("654321", tag));
		// The array form tries the CANs in order. "111111" fails, "123456" opens the card, and
		// getCan reports the one that worked.
		final Loader.InitInfo info = Loader.init(new String[] { "111111", "123456" }, tag);
		assertEquals("123456", info.getCan());
		assertEquals("DNIeKS", info.getKeyStoreType());
		// Compared as sets, so the order of the aliases does not matter.
		assertEquals(new HashSet<>(Arrays.asList("ESPAÑOLA ESPAÑOLA, CARMEN (AUTENTICACIÓN)", "ESPAÑOLA ESPAÑOLA, CARMEN (FIRMA)")),
				new HashSet<>(Collections.list(info.getKeyStore().aliases())));
		assertEquals("CARMEN", info.getMrtdCardInfo().getDataGroup1().getName());
	}

	@Test
	public void guardaElCanYLoSustituyePorCan() {
		// Two saves with the same CAN must leave one row holding the later name, so saveCan2DB
		// replaces by CAN.
		Loader.saveCan2DB(new CANSpecDO("123456", "CARMEN", "99999999R"), RuntimeEnvironment.getApplication());
		Loader.saveCan2DB(new CANSpecDO("123456", "CARMEN ESPAÑOLA", "99999999R"), RuntimeEnvironment.getApplication());
		Loader.saveCan2DB(new CANSpecDO("222222", "PEDRO", "00000000T"), RuntimeEnvironment.getApplication());
		// The delete carries only the CAN with empty name and number, yet the row for "222222"
		// goes, so the count below is 1.
		new CANSpecDOStore(RuntimeEnvironment.getApplication()).delete(new CANSpecDO("222222", "", ""));
		final SQLiteDatabase db = new CANSpecDOStore(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// try-with-resources closes both the cursor and the database.
		try (db; Cursor c = db.rawQuery("SELECT can, nombre, nif FROM can", null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("123456", c.getString(0));
			assertEquals("CARMEN ESPAÑOLA", c.getString(1));
		}
	}
}
