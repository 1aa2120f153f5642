package crypto;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** Construye certificados X.509 a partir de su codificación. */
public interface CertParser {
	/**
	 * Implementations report undecodable input only through CertificateException.
	 */
	X509Certificate parse(byte[] encoded) throws CertificateException;
}
