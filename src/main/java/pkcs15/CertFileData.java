package pkcs15;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Certificate;

/** CDF: los certificados de la tarjeta, por ruta o con su valor en el propio CDF. */
public final class CertFileData extends Pkcs15Objects {

	public CertFileData(final byte[] encoded) {
		super(encoded);
	}

	/**
	 * Every index accessor below takes i from 0 to getCertCount() - 1.
	 */
	public int getCertCount() { return count(); }

	public String getCertLabel(final int i) { return label(i); }

	public String getCertIdentifier(final int i) { return identifier(i); }

	public String getCertPath(final int i) { return path(i); }

	/** El certificado que guarda el propio CDF ([0] directo), o null si está en un fichero. */
	private Certificate direct(final int i) {
		// With no path, the value is the [0]-tagged certificate itself; path entries give null
		// here.
		return getCertPath(i) != null ? null
				: Certificate.getInstance(ASN1TaggedObject.getInstance(value(i)).getExplicitBaseObject());
	}

	/**
	 * Null when the certificate lives in its own file. An encoding failure becomes
	 * IllegalStateException, so no checked exception escapes.
	 */
	public byte[] getEncodedCertificate(final int i) {
		try {
			return getCertPath(i) != null ? null : direct(i).getEncoded();
		}
		catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null for path entries. Otherwise returns the DER SubjectPublicKeyInfo of the certificate
	 * stored in the CDF.
	 */
	public byte[] getEncodedPublicKey(final int i) {
		try {
			return getCertPath(i) != null ? null : direct(i).getSubjectPublicKeyInfo().getEncoded();
		}
		catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null for path entries; otherwise the serial as an unsigned-or-signed BigInteger exactly as
	 * encoded.
	 */
	public BigInteger getSerialNumber(final int i) {
		return getCertPath(i) != null ? null : direct(i).getSerialNumber().getValue();
	}
}
