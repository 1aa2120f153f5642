/* Stand-in for androsmex's EF_SOD (see README): EF.SOD (ICAO 9303 document security object) parsed by jmrtd. */
package de.tsenger.androsmex.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jmrtd.lds.SODFile;

public class EF_SOD {


	public EF_SOD(final byte[] encoded) throws IOException {
		new SODFile(new ByteArrayInputStream(encoded));
	}
}
