package es.gob.torlelor.dniedroid.policy;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Qué certificados de la tarjeta se ofrecen para autenticar al cliente TLS: los vigentes cuyo uso
 * incluye la firma digital (el de autenticación; el de firma es de no repudio). */
public final class KeyManagerPolicy {

	private KeyManagerPolicy() { }

	public static Builder getBuilder() {
		return new Builder();
	}

	/** Indica si el certificado con ese alias puede autenticar al cliente. */
	public boolean doFilter(final X509Certificate cert, final String alias) {
		try {
			// Refuses certificates that have expired or are not yet valid.
			cert.checkValidity();
		}
		catch (final CertificateException e) {
			return false;
		}
		final boolean[] uso = cert.getKeyUsage();
		// Index 0 of keyUsage is digitalSignature. A certificate with no keyUsage extension is
		// accepted.
		return uso == null || uso[0];
	}

	public static final class Builder {

		private Builder() { }

		public KeyManagerPolicy build() {
			return new KeyManagerPolicy();
		}
	}
}
