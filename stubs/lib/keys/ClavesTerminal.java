/*
 * Stand-in (see README) for the card issuer's terminal keys and CA certificates, which are not in the
 * tree and can't be had: each set is generated when its class loads, and the DNIe card stand-in trusts
 * the sets of this process. Holds what ProductionData and TestData hand out.
 */
package keys;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public final class ClavesTerminal {

	final KeyPair raiz = par();
	final KeyPair intermedia = par();
	final KeyPair componentes = par();
	final KeyPair pin = par();
	final KeyPair usuario = par();

	final byte[] certIntermedia;
	final byte[] certPin;
	final byte[] certUsuario;

	ClavesTerminal(final String nombre) {
		this.certIntermedia = certificado("CN=CA intermedia " + nombre, this.intermedia.getPublic(), "CN=CA raiz " + nombre, this.raiz.getPrivate(), true); //$NON-NLS-1$ //$NON-NLS-2$
		this.certPin = certificado("CN=Terminal PIN " + nombre, this.pin.getPublic(), "CN=CA intermedia " + nombre, this.intermedia.getPrivate(), false); //$NON-NLS-1$ //$NON-NLS-2$
		this.certUsuario = certificado("CN=Terminal usuario " + nombre, this.usuario.getPublic(), "CN=CA intermedia " + nombre, this.intermedia.getPrivate(), false); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Clave pública de la CA raíz, que la tarjeta guarda para verificar la cadena del terminal. */
	public PublicKey getRootKey() { return this.raiz.getPublic(); }

	/** Clave de la CA de componentes, con la que se emite el certificado de componentes de la tarjeta. */
	public PrivateKey getComponentsCaKey() { return this.componentes.getPrivate(); }

	RSAPrivateKey clavePin() { return (RSAPrivateKey) this.pin.getPrivate(); }

	RSAPrivateKey claveUsuario() { return (RSAPrivateKey) this.usuario.getPrivate(); }

	private static KeyPair par() {
		try {
			final KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$
			g.initialize(1024);
			return g.generateKeyPair();
		}
		catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Certificado X.509 v3 firmado con SHA256withRSA, para los nombres de servidor indicados. */
	public static byte[] certificado(final String sujeto, final PublicKey clave, final String emisor, final PrivateKey claveEmisor, final boolean ca, final String... servidores) {
		try {
			final AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
			final V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
			tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
			tbs.setIssuer(new X500Name(emisor));
			tbs.setSubject(new X500Name(sujeto));
			tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
			tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 3650L * 86400000L)));
			tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(clave.getEncoded()));
			tbs.setSignature(alg);
			final GeneralName[] nombres = new GeneralName[servidores.length];
			for (int i = 0; i < servidores.length; i++) {
				nombres[i] = new GeneralName(GeneralName.dNSName, servidores[i]);
			}
			tbs.setExtensions(new Extensions(servidores.length == 0
					? new Extension[] { new Extension(Extension.basicConstraints, true, new BasicConstraints(ca).getEncoded()) }
					: new Extension[] { new Extension(Extension.basicConstraints, true, new BasicConstraints(ca).getEncoded()),
							new Extension(Extension.subjectAlternativeName, false, new GeneralNames(nombres).getEncoded()) }));
			final byte[] cuerpo = tbs.generateTBSCertificate().getEncoded();
			final Signature firma = Signature.getInstance("SHA256withRSA"); //$NON-NLS-1$
			firma.initSign(claveEmisor);
			firma.update(cuerpo);
			final ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(tbs.generateTBSCertificate());
			v.add(alg);
			v.add(new DERBitString(firma.sign()));
			final byte[] cert = new DERSequence(v).getEncoded();
			((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert))).getSubjectX500Principal(); //$NON-NLS-1$
			return cert;
		}
		catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
