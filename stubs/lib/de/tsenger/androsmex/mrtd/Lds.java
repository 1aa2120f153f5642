/* Stand-in for the androsmex MRTD data groups (see README): shared helpers of the stand-in. */
package de.tsenger.androsmex.mrtd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class Lds {

	private Lds() { }

	static byte[] leer(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static String texto(final byte[] valor) {
		return valor == null ? "" : new String(valor, StandardCharsets.UTF_8); //$NON-NLS-1$
	}

	/** Campo de la zona de lectura mecánica, con los "<" de relleno como espacios. */
	static String mrz(final String campo) {
		return campo == null ? "" : campo.replace('<', ' ').trim(); //$NON-NLS-1$
	}
}
