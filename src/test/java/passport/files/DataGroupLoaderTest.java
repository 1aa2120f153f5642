/*
 * Checks the IllegalStateException messages DataGroupLoader gives when a data group cannot be
 * loaded, using a connection that rejects every command.
 */
package passport.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import es.gob.ralmetro.apdu.connection.ApduConnection;

import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.junit.Test;

/** Errores del cargador de Data Groups: número desconocido y fichero que no se puede leer. */
public class DataGroupLoaderTest {

	@Test
	public void indicaElDataGroupQueNoSePuedeCargar() {
		final DataGroupLoader cargador = new DataGroupLoader(new ApduConnection() {
			// Every APDU gets only the status bytes 6A 82 and no data, so any read the loader
			// attempts fails.
			@Override public ResponseAPDU transmit(final CommandAPDU command) { return new ResponseAPDU(new byte[] { 0x6A, (byte) 0x82 }); }
			@Override public void close() { }
		});
		assertEquals("No se ha podido cargar el DG indicado (DG-PASSPORT_DG_13)",
				assertThrows(IllegalStateException.class, () -> cargador.getDataGroup(7)).getMessage());
		// Number 0 yields the same message as 7, with null in place of a data group name; 8 is
		// expected to give a different message.
		assertEquals("No se ha podido cargar el DG indicado (DG-null)",
				assertThrows(IllegalStateException.class, () -> cargador.getDataGroup(0)).getMessage());
		assertEquals("No es posible acceder al DG solicitado",
				assertThrows(IllegalStateException.class, () -> cargador.getDataGroup(8)).getMessage());
	}
}
