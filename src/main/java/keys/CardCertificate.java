/*
 * Wraps a certificate read from the card as an X509Certificate whose public key and serial number
 * come from values the caller supplies separately, not from the certificate itself. The
 * constructor parses the encoded certificate with the X.509 CertificateFactory and builds the
 * public key from its DER SubjectPublicKeyInfo, choosing EC or RSA by the algorithm OID. Any
 * failure there becomes an IllegalStateException. When the certificate has no key usage,
 * getKeyUsage falls back to a fixed usage chosen by isAuth. The remaining overridden methods
 * delegate to the parsed certificate.
 */
package keys;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Certificado construido con los datos que guarda el CDF: el certificado, su clave pública y su
 * número de serie. El de autenticación se usa para firmar (digitalSignature); el otro, para el no
 * repudio, si el certificado no dice su uso.
 */
public final class CardCertificate extends X509Certificate {

	private static final long serialVersionUID = 1L;

	/**
	 * The parsed certificate, which answers every overridden call that this class does not answer
	 * itself.
	 */
	private final X509Certificate cert;
	/**
	 * Built from the separately supplied key bytes rather than taken from cert, so it need not
	 * match cert.getPublicKey().
	 */
	private final PublicKey publicKey;
	/**
	 * Returned by getSerialNumber exactly as given, with no check against cert.
	 */
	private final BigInteger serial;
	/**
	 * Chooses the fallback key usage when the certificate carries no key usage extension.
	 */
	private final boolean isAuth;

	public CardCertificate(final byte[] encodedCert, final byte[] encodedPubKey, final BigInteger serial, final boolean isAuth) {
		try {
			this.cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encodedCert)); //$NON-NLS-1$
			// The id-ecPublicKey OID 1.2.840.10045.2.1 selects an EC KeyFactory, and any other
			// algorithm OID falls to RSA.
			final String alg = SubjectPublicKeyInfo.getInstance(encodedPubKey).getAlgorithm().getAlgorithm().getId()
					.equals("1.2.840.10045.2.1") ? "EC" : "RSA"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// X509EncodedKeySpec takes the whole DER SubjectPublicKeyInfo, which is the same bytes
			// parsed on the line above.
			this.publicKey = KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(encodedPubKey));
		}
		catch (final Exception e) {
			// Parse errors, unknown algorithms and rejected keys all end here, with the cause
			// kept.
			throw new IllegalStateException("Certificado del CDF no valido: " + e.getMessage(), e); //$NON-NLS-1$
		}
		// These fields are set after the try because they are plain parameters that cannot fail.
		// The finals set inside the try are definitely assigned, since the catch always throws.
		this.serial = serial;
		this.isAuth = isAuth;
	}

	@Override public PublicKey getPublicKey() { return this.publicKey; }
	@Override public BigInteger getSerialNumber() { return this.serial; }

	@Override
	public boolean[] getKeyUsage() {
		// When the certificate has its own key usage, that usage wins over isAuth.
		final boolean[] uso = this.cert.getKeyUsage();
		if (uso != null) {
			return uso;
		}
		// Index 0 is digitalSignature and index 1 nonRepudiation in the order getKeyUsage defines.
		// An authentication certificate therefore reports only digitalSignature, and any other
		// reports only nonRepudiation.
		return this.isAuth ? new boolean[] { true, false, false, false, false, false, false, false, false }
				: new boolean[] { false, true, false, false, false, false, false, false, false };
	}

	/**
	 * Validity comes from the certificate's own dates, and the supplied serial and key play no
	 * part in it.
	 */
	@Override public void checkValidity() throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException { this.cert.checkValidity(); }
	@Override public void checkValidity(final Date date) throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException { this.cert.checkValidity(date); }
	@Override public int getVersion() { return this.cert.getVersion(); }
	@Override public java.security.Principal getIssuerDN() { return this.cert.getIssuerDN(); }
	@Override public java.security.Principal getSubjectDN() { return this.cert.getSubjectDN(); }
	@Override public javax.security.auth.x500.X500Principal getIssuerX500Principal() { return this.cert.getIssuerX500Principal(); }
	@Override public javax.security.auth.x500.X500Principal getSubjectX500Principal() { return this.cert.getSubjectX500Principal(); }
	@Override public Date getNotBefore() { return this.cert.getNotBefore(); }
	@Override public Date getNotAfter() { return this.cert.getNotAfter(); }
	@Override public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException { return this.cert.getTBSCertificate(); }
	@Override public byte[] getSignature() { return this.cert.getSignature(); }
	@Override public String getSigAlgName() { return this.cert.getSigAlgName(); }
	@Override public String getSigAlgOID() { return this.cert.getSigAlgOID(); }
	@Override public byte[] getSigAlgParams() { return this.cert.getSigAlgParams(); }
	@Override public boolean[] getIssuerUniqueID() { return this.cert.getIssuerUniqueID(); }
	@Override public boolean[] getSubjectUniqueID() { return this.cert.getSubjectUniqueID(); }
	@Override public int getBasicConstraints() { return this.cert.getBasicConstraints(); }
	/**
	 * Returns the parsed certificate's encoding, which carries its own serial and key whatever the
	 * fields above hold.
	 */
	@Override public byte[] getEncoded() throws java.security.cert.CertificateEncodingException { return this.cert.getEncoded(); }
	/**
	 * Checks cert's signature with the given key; this.publicKey is not used.
	 */
	@Override public void verify(final PublicKey key) throws CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException { this.cert.verify(key); }
	@Override public void verify(final PublicKey key, final String sigProvider) throws CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException { this.cert.verify(key, sigProvider); }
	/**
	 * Describes the parsed certificate, not the separately supplied serial or key.
	 */
	@Override public String toString() { return this.cert.toString(); }
	@Override public boolean hasUnsupportedCriticalExtension() { return this.cert.hasUnsupportedCriticalExtension(); }
	@Override public Set<String> getCriticalExtensionOIDs() { return this.cert.getCriticalExtensionOIDs(); }
	@Override public Set<String> getNonCriticalExtensionOIDs() { return this.cert.getNonCriticalExtensionOIDs(); }
	@Override public byte[] getExtensionValue(final String oid) { return this.cert.getExtensionValue(oid); }
}
