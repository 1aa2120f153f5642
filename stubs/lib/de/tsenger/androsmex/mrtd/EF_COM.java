/* Stand-in for androsmex's EF_COM (see README): EF.COM (ICAO 9303) parsed by jmrtd. */
package de.tsenger.androsmex.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jmrtd.lds.icao.COMFile;

public class EF_COM {


	public EF_COM(final byte[] encoded) throws IOException {
		new COMFile(new ByteArrayInputStream(encoded));
	}
}
