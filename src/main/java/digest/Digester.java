package digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Resume los datos que se van a firmar con la tarjeta. */
public final class Digester {

	/**
	 * @param id 1 sin resumen (los datos tal cual), 2 SHA-1, 3 SHA-256, 4 SHA-384, 5 SHA-512.
	 * @param data Datos a resumir. */
	public byte[] digest(final int id, final byte[] data) {
		final String alg;
		switch (id) {
		// Id 1 returns a copy, so the result can be changed without touching the caller's data.
		case 1: return data.clone();
		case 2: alg = "SHA-1"; break; //$NON-NLS-1$
		case 3: alg = "SHA-256"; break; //$NON-NLS-1$
		case 4: alg = "SHA-384"; break; //$NON-NLS-1$
		case 5: alg = "SHA-512"; break; //$NON-NLS-1$
		default: throw new IllegalArgumentException("Algoritmo de resumen desconocido: " + id); //$NON-NLS-1$
		}
		try {
			return MessageDigest.getInstance(alg).digest(data);
		}
		catch (final NoSuchAlgorithmException e) {
			// Made unchecked so callers need not handle a missing algorithm. A bad id has already
			// failed above with IllegalArgumentException.
			throw new IllegalStateException(e);
		}
	}
}
