/*
 * An abstract card that keeps exactly two private keys and three certificates in fixed fields,
 * chosen by their PKCS#15 labels rather than by identifiers. The constructor calls loadKeys.
 * loadCertificates and loadPrivateKeys fill the fields, and getAliases and getPrivateKey expose
 * the two user entries under the fixed names "CertAutenticacion" and "CertFirmaDigital".
 * Subclasses decide how getCertificate maps an alias onto the certificate fields.
 */
package quatanix;

import text.TextBuilder;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.CardFilePath;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import pkcs15.CertFileData;
import pkcs15.KeyFileData;

import keys.CardCertificate;
import keys.KeysCard;
import keys.KeyReference;
import keys.ProductionData;

import passport.auth.CardCredentialProvider.AuthMechanism;

import crypto.CertParser;

import securechannel.SecureConnection;

/**
 * Tarjeta cuyos certificados se identifican por alias fijos
 * (CertAutenticacion, CertFirmaDigital y la CA intermedia).
 */
public abstract class BaseDnieCard extends KeysCard {

	/**
	 * These stay null until loadCertificates meets a matching label, so a card lacking a label
	 * leaves its field null.
	 */
	protected X509Certificate authCert = null;
	protected X509Certificate signCert = null;
	protected X509Certificate intermediateCaCert = null;

	/**
	 * If several PrKDF entries share a prefix, the last one read replaces the earlier reference.
	 */
	protected KeyReference authKey;
	protected KeyReference signKey;

	/** Constructor por defecto que inicializa la clase */
	public BaseDnieCard(final ApduConnection dnieConnection, final es.gob.ralmetro.X509CertParser tcfnmtParser, final SignatureNotification signatureNotification) {
		super(dnieConnection, tcfnmtParser, signatureNotification);

        try {
        	// Only IllegalStateException is caught and logged, so the object can exist without
        	// keys or certificates, while other runtime exceptions still escape the constructor.
        	loadKeys();
        }
        catch(final IllegalStateException e) {
            Logger.getLogger("es.gob.ralmetro").warning(e.getMessage());   //$NON-NLS-1$
        }
	}

    @Override
    protected void loadPrivateKeys(final KeyFileData prkFile) {

        for (int i = 0; i < prkFile.getKeyCount(); i++) {
        	// A prefix test matches labels with trailing text, but the reference is always created
        	// with the bare prefix as its label.
        	if (prkFile.getKeyLabel(i).startsWith("KprivAutenticacion")) { //$NON-NLS-1$
        		this.authKey = new KeyReference(this, prkFile.getKeyIdentifier(i), new CardFilePath(prkFile.getKeyPath(i)), "KprivAutenticacion", this.keyEngine); //$NON-NLS-1$
        	}
        	else if (prkFile.getKeyLabel(i).startsWith("KprivFirmaDigital")) { //$NON-NLS-1$
        		this.signKey = new KeyReference(this, prkFile.getKeyIdentifier(i), new CardFilePath(prkFile.getKeyPath(i)), "KprivFirmaDigital", this.keyEngine); //$NON-NLS-1$
        	}
        }
    }

	@Override
	public String[] getAliases() {

		// Both aliases are returned even when the matching key or certificate was never loaded.
		final String[] aliases = new String[2];
		aliases[0] = "CertAutenticacion"; //$NON-NLS-1$
		aliases[1] = "CertFirmaDigital"; //$NON-NLS-1$

		return aliases;
	}

	@Override
	public final byte[] getCaCertificateBytes() {
		// Siempre se usa el certificado de produccion
		return ProductionData.INTERMEDIATE_CA_CERT;
	}

	@Override
	public abstract X509Certificate getCertificate(String alias);

	@Override
	public KeyReference getPrivateKey(final String userReference) throws CryptoCardException {

			// Matching here is case-sensitive, unlike the equalsIgnoreCase check used when
			// certificates fail to load.
			if ("CertAutenticacion".equals(userReference)) { //$NON-NLS-1$
				return this.authKey;
			}
			else if ("CertFirmaDigital".equals(userReference)) { //$NON-NLS-1$
				return this.signKey;
			}

    	// Any other alias, including null, yields no key.
    	return null;
	}

    /** {@inheritDoc} */
	@Override
	protected void loadCertificates(final CertFileData certFile, final boolean readCerts) throws RuntimeException {

		for (int i = 0; i < certFile.getCertCount(); i++) {
			final CardFilePath cerPath = new CardFilePath(certFile.getCertPath(i));
			X509Certificate x509;
			final String alias = certFile.getCertLabel(i);

			// Si no hay que leer el certificado, se construye con los datos del CDF
			if (readCerts) {
				try {
					x509 = ((CertParser) this.settings).parse(KeysCard.unwrapFile(readCertificateFile(cerPath)));
		        }
				catch (final IOException | CertificateException e) {
					// Los certificados de usuario son obligatorios; si falla otro, se ignora.
					if (alias.equalsIgnoreCase("CertAutenticacion") //$NON-NLS-1$
							|| alias.equalsIgnoreCase("CertFirmaDigital")) { //$NON-NLS-1$
						throw new RuntimeException(e);
					}
					Logger.getLogger("es.gob.ralmetro").warning( //$NON-NLS-1$
							TextBuilder.of("No se ha podido cargar el certificado de la autoridad intermedia de la DGP: ").append(e.toString()).toString());   //$NON-NLS-1$
					continue; // Como no se ha podido cargar el certificado, pasamos al siguiente
				}
			}
			else {
				final byte[] encodedCert = certFile.getEncodedCertificate(i);
				final byte[] encodedPubKey = certFile.getEncodedPublicKey(i);
				final BigInteger serialNumber = certFile.getSerialNumber(i);
				// The final flag is true only for the label "CertAutenticacion", compared exactly.
				x509 = new CardCertificate(
					encodedCert,
					encodedPubKey,
					serialNumber,
					"CertAutenticacion".equals(alias) //$NON-NLS-1$
				);
			}

			switch (alias) {
				case "CertAutenticacion": //$NON-NLS-1$
					this.authCert = x509;
					break;
				case "CertFirmaDigital": //$NON-NLS-1$
					this.signCert = x509;
					break;
				// Every other label lands here, including a differently cased "certautenticacion",
				// and with several such labels the last one wins.
				default:
					this.intermediateCaCert = x509;
					break;
			}
		}
	}

	@Override
	public X509Certificate[] getCertificates() {
		// The array always has one element, which is whatever the subclass's getCertificate
		// returns for this alias, possibly null.
		return new X509Certificate[] {
			getCertificate("CertCAIntermediaDGP") //$NON-NLS-1$
		};
	}

	@Override
	public byte[] sign(final byte[] data, final KeyReference privateKeyReference) throws CryptoCardException {
		final AuthMechanism verKind;
        // An already open channel selects EAC_ST, otherwise PIN, and openSecureChannel is called
        // in both cases before delegating to the three-argument sign.
        if (((SecureConnection) this.connection).isOpen()) {
        	verKind = AuthMechanism.EAC_ST;
        }
        else {
        	verKind = AuthMechanism.PIN;
        }

        openSecureChannel( verKind, false );


        return sign(data, privateKeyReference, false);

    }

}
