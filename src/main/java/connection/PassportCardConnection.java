/*
 * Reads the travel-document files of the card over NFC. Each getter passes its two-byte file
 * identifier to the private read, which first selects the eMRTD application and then reads the
 * file with KeysCard. The raw bytes go into the matching androsmex data-group or EF object. The
 * connection is reached through the same IsoDep as the SecureConnection it extends.
 */
package connection;

import android.nfc.tech.IsoDep;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;
import de.tsenger.androsmex.mrtd.EF_COM;
import de.tsenger.androsmex.mrtd.EF_SOD;

import java.io.IOException;

import keys.KeysCard;

import net.sf.scuba.smartcards.CommandAPDU;

import securechannel.SecureConnection;

/** Conexión segura con la aplicación de documento de viaje (eMRTD) de la tarjeta. */
public class PassportCardConnection extends SecureConnection {

	/** Identificador de la aplicación eMRTD (ICAO 9303). */
	private static final byte[] AID_MRTD = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01 };

	public PassportCardConnection(final IsoDep isoDep) {
		super(isoDep);
	}

	public EF_COM getEfCom() throws IOException { return new EF_COM(leer(0x011E)); }

	public EF_SOD getEfSod() throws IOException { return new EF_SOD(leer(0x011D)); }

	public DG1_Dnie getDg1() throws IOException { return new DG1_Dnie(leer(0x0101)); }

	public DG2 getDg2() throws IOException { return new DG2(leer(0x0102)); }

	public DG7 getDg7() throws IOException { return new DG7(leer(0x0107)); }

	public DG11 getDg11() throws IOException { return new DG11(leer(0x010B)); }

	public DG13 getDg13() throws IOException { return new DG13(leer(0x010D)); }

	/** Selecciona la aplicación eMRTD y lee de ella el fichero indicado. */
	private byte[] leer(final int fid) throws IOException {
		// Selects the application by name (P1 0x04, P2 0x0C, no response data) before every read,
		// so each getter works whatever file or application was selected before it.
		final int sw = transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, AID_MRTD)).getSW();
		if (sw != 0x9000) {
			// Any status word other than 0x9000 stops the read, and the message gives the status
			// in hex.
			throw new IOException("No se ha podido seleccionar la aplicación eMRTD: " + Integer.toHexString(sw)); //$NON-NLS-1$
		}
		// Splits the identifier into high and low bytes, so 0x011E becomes {0x01, 0x1E}; the byte
		// cast keeps only the low eight bits.
		return KeysCard.readFile(new byte[] { (byte) (fid >> 8), (byte) fid }, this);
	}
}
