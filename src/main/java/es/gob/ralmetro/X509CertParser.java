package es.gob.ralmetro;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import crypto.CertParser;

/** Analizador de los certificados que se leen de la tarjeta. */
public class X509CertParser implements CertParser {

	@Override
	public X509Certificate parse(final byte[] encoded) throws CertificateException {
		// A new factory is created on each call. The cast holds because the X.509 factory yields
		// X509Certificate objects.
		return (X509Certificate) CertificateFactory.getInstance("X.509") //$NON-NLS-1$
				.generateCertificate(new ByteArrayInputStream(encoded));
	}
}
