package dnie;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;
import de.tsenger.androsmex.mrtd.EF_COM;
import de.tsenger.androsmex.mrtd.EF_SOD;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.card.WrongCardTypeException;
import es.gob.ralmetro.card.CardFilePath;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Hex;

import pkcs15.CertFileData;
import pkcs15.KeyFileData;

import keys.CardCertificate;
import keys.KeysCard;
import keys.KeyReference;
import keys.ProductionData;
import keys.TestData;

import text.TextBuilder;

import passport.files.DataGroupLoader;

import passport.auth.CardCredentialProvider.AuthMechanism;

import crypto.CertParser;

import securechannel.SecureConnection;

import verification.VerificationException;

import operations.CardOperationException;

import apdu.ApduData;

import passport.errors.MissingFileException;

/**
 * Card whose keystore is keyed by certificate identifier: each certificate's CN becomes an alias,
 * and a private key is attached only to the entry whose identifier matches. Test or production
 * constants are picked by the static test flag.
 */
public final class DnieCard extends KeysCard implements MrtdCard {

	private DataGroupLoader fileReader = null;

	/**
	 * Static, so every instance shares the value read by the most recently constructed card.
	 */
	private static boolean testMode;

	/**
	 * Maps certificate identifier to KeyEntry. It is filled by loadCertificates, and
	 * loadPrivateKeys later attaches keys to existing entries only.
	 */
	private final HashMap keyEntries = new HashMap();

	/**
	 * Almacena la correspondencia entre alias y KeyEntryId.
	 */
	private final HashMap aliasToKeyId = new HashMap();


	/**
	 * An IOException with "2F03" becomes WrongCardTypeException, and any other IOException is rethrown as
	 * IllegalStateException. IllegalStateExceptions are only logged, so the object can be left
	 * without a file reader or keys.
	 */
	public DnieCard(final ApduConnection connection,
			        final es.gob.ralmetro.X509CertParser tcfnmtParser,
			        final SignatureNotification signatureNotification) throws WrongCardTypeException {
		super(connection, tcfnmtParser, signatureNotification);
		try {
			// Read on every construction, so the system property must be set before the card is
			// created.
			testMode = Boolean.getBoolean("es.gob.ralmetro.TcFnmt.test"); //$NON-NLS-1$
			checkCardType();
			this.fileReader = new DataGroupLoader(connection);
			// Must follow fileReader creation and the card-type check, because loading keys reads
			// card files.
			loadKeys();
		}
		catch(final IOException e) {
			// Relies on checkCardType putting "2F03" at the start of its mismatch message.
			if (e.getMessage() != null && e.getMessage().contains("2F03")) { //$NON-NLS-1$
				// La tarjeta no es una TC-FNMT
				throw new WrongCardTypeException();
			}
			throw new IllegalStateException(e);
		}
        catch(final IllegalStateException e) {
            Logger.getLogger("es.gob.ralmetro").warning(e.getMessage());  //$NON-NLS-1$
        }
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getCardData() throws CardOperationException {
		return readData(-112);
	}

	/**
	 * Reads the identity file and requires its contents to contain the hex text "464E4D54". On a
	 * mismatch it throws IOException whose message starts with "2F03", which the constructor turns
	 * into WrongCardTypeException. A missing file or any other read failure becomes IllegalStateException.
	 */
	private void checkCardType() throws IOException {
		String error = null;
		try {
			// Comprobamos que la tarjeta es una TC-FNMT
			selectIdentityFile();
			final byte [] idData = KeysCard.readFile(KeysCard.IDENTITY_FILE_ID, this.connection);
			// The identity file holds the path of a second file, and it is that second file's
			// content that is checked.
			if (!Hex.toHexString(KeysCard.readFile(idData, this.connection)).toUpperCase().contains("464E4D54")) { //$NON-NLS-1$
				error = "2F03 Tarjeta TC-FNMT no encontrada: tipo DNIe"; //$NON-NLS-1$
			}
		}
		catch (final MissingFileException ex) {
			//Para la correcta localizacion del error cambiamos el tipo de excepcion.
			throw new IllegalStateException("No se ha encontrado el fichero de identificaci\u00f3n 2F03."); //$NON-NLS-1$
		}
		catch (final Exception e) {
			// Traducimos errores conocidos
			String extErrMsg = null;
			// Assumes a non-null message. A null message would throw NullPointerException instead
			// of the translated error.
			if (e.getMessage().toLowerCase().contains("tag was lost")) { //$NON-NLS-1$
				extErrMsg = "Se ha perdido la conexi\u00f3n con la tcfnmt."; //$NON-NLS-1$
			}
			else {
				extErrMsg = TextBuilder.of("No se ha podido comprobar el tipo de tarjeta: ").append(e.getMessage()).toString(); //$NON-NLS-1$

			}
			throw new IllegalStateException(extErrMsg);
		}
		// The mismatch is thrown outside the try so the generic Exception handler does not rewrap
		// it into IllegalStateException.
		if(error != null)
			throw new IOException(error);
	}

	/** {@inheritDoc} */
	@Override
	protected void loadPrivateKeys(final KeyFileData prkFile) {
		// Keys whose identifier has no certificate entry are skipped, and the remaining keys in
		// the PrKDF are still loaded.
		try {
			for (int i = 0; i < prkFile.getKeyCount(); i++) {
				final KeyEntry entry = (KeyEntry) this.keyEntries.get(prkFile.getKeyIdentifier(i));
				if (entry != null) {
					entry.privateKey = new KeyReference(this, prkFile.getKeyIdentifier(i), new CardFilePath(prkFile.getKeyPath(i)), prkFile.getKeyLabel(i), this.keyEngine);
				}
			}
		}
		catch (final Exception e) {
			// Las claves sin certificado asociado no tienen entrada y se ignoran
			if (!e.getMessage().contains("null object reference")) { //$NON-NLS-1$
				throw new IllegalStateException(TextBuilder.of("No se han podido leer las claves del PrKDF de la tarjeta: ") //$NON-NLS-1$
						.append(e.getMessage()).toString());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void verifyComponentsCaCertificate() throws IOException {
		try {
			// The CA key constant is re-encoded through an X.509 spec into an RSA PublicKey. The
			// card's components CA certificate must be signed by it, or verification fails.
			final PublicKey caKey = testMode ?
					KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(TestData.COMPONENTS_CA_PUBLIC_KEY.getEncoded())) : //$NON-NLS-1$
					KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(ProductionData.COMPONENTS_CA_PUBLIC_KEY.getEncoded())); //$NON-NLS-1$
			final byte[] caCertData = readFileData(KeysCard.COMPONENTS_CA_CERT_FILE);
			this.componentsCaCert = ((CertParser) this.settings).parse(caCertData);
			this.componentsCaCert.verify(caKey);
		}
		catch (final Exception e) {
			// Every failure, including file read and parse errors, surfaces as
			// VerificationException.
			throw new VerificationException("Error al verificar certificado de la CA intermedia de componentes", e); //$NON-NLS-1$
		}
	}

	/** {@inheritDoc} */
    @Override
    public String[] getAliases() {
        final ArrayList entradas = new ArrayList();

        log.debug("--Retrieving aliases--");  //$NON-NLS-1$

        // Solo se devuelven los alias que tienen clave privada asociada
        for (Map.Entry entry : (Set<Map.Entry<String, String>>) this.aliasToKeyId.entrySet()) {
        	// Every alias maps to an existing entry because both maps are filled together in
        	// loadCertificates.
        	if (((KeyEntry) this.keyEntries.get(entry.getValue())).privateKey != null) {
        		entradas.add(entry.getKey());
        	}
        }

        log.debug(TextBuilder.of("--")  //$NON-NLS-1$
                         .append(entradas.size()).append(" aliases found--").toString()); //$NON-NLS-1$
        log.debug("--End retrieving aliases--");   //$NON-NLS-1$

        // Order follows HashMap iteration and is unspecified. If two certificates share a CN, only
        // the later one keeps the alias.
        return (String []) entradas.toArray(new String[entradas.size()]);
    }

    /** {@inheritDoc} */
	@Override
	public byte[] getCaCertificateBytes() {
		return testMode ?
				        TestData.INTERMEDIATE_CA_CERT :
				        ProductionData.INTERMEDIATE_CA_CERT;
	}

	@Override
	public DG1_Dnie getDataGroup1() {
		return (DG1_Dnie) this.fileReader.getDataGroup(3);
	}

	@Override
	public DG11 getDataGroup11() {
		return (DG11) this.fileReader.getDataGroup(6);
	}

	@Override
	public DG13 getDataGroup13() {
		return (DG13) this.fileReader.getDataGroup(7);
	}

	@Override
	public DG2 getDataGroup2() {
		return (DG2) this.fileReader.getDataGroup(4);
	}

	@Override
	public DG7 getDataGroup7() {
		return (DG7) this.fileReader.getDataGroup(5);
	}

	@Override
	public EF_COM getEFCOM() {
		return (EF_COM) this.fileReader.getDataGroup(1);
	}

	@Override
	public EF_SOD getEFSOD() {
		return (EF_SOD) this.fileReader.getDataGroup(2);
	}

	/** {@inheritDoc} */
    @Override
    public KeyReference getPrivateKey(final String userReference) {
    	KeyReference res = null;
        // Unknown alias, or an alias whose certificate has no private key, yields null.
        if (!this.keyEntries.isEmpty() && this.aliasToKeyId.containsKey(userReference)) {
        	res = ((KeyEntry) this.keyEntries.get(this.aliasToKeyId.get(userReference))).privateKey;
        }
        return res;
    }

    /**
     * Devuelve la referencia al certificado de inicializacion de tarjeta.
     * @param certType Tipo de certificado: PIN o USUARIO.
     */
    @Override
    public byte[] getAuthRef(final AuthMechanism certType) {
    	// Any kind other than PIN or USER, for example EAC_ST, returns null.
    	if (certType == AuthMechanism.PIN) {
    		return testMode ?
    				        TestData.PIN_CERT_ID :
                            ProductionData.PIN_CERT_ID;
    	}

    	if (certType == AuthMechanism.USER) {
    		return testMode ?
    				        TestData.USER_CERT_ID :
    				        ProductionData.USER_CERT_ID;
    	}
        return null;
    }

    /**
     * Devuelve la clave privada de autenticacion del terminal.
     * @param certType Tipo de certificado: PIN o USUARIO.
     */
    @Override
    public RSAPrivateKey getAuthKey(AuthMechanism certType) {
    	// Kinds other than PIN and USER return null.
    	if (certType == AuthMechanism.PIN) {
    		return testMode ?
    				        TestData.PIN_KEY :
                            ProductionData.PIN_KEY;
    	}

    	if (certType == AuthMechanism.USER) {
    		return testMode ?
    				        TestData.USER_KEY :
    				        ProductionData.USER_KEY;
    	}
        return null;
    }

	/** {@inheritDoc} */
	@Override
	protected void loadCertificates(final CertFileData certFile, final boolean readCerts) {

		// Vaciamos el almacen interno del KeyStore
		this.keyEntries.clear();
		// Both maps are reset together so that every alias points to an identifier present in
		// keyEntries.
		this.aliasToKeyId.clear();

		// Alias extraction: for the subject "CN=\"Juan\", C=ES" the alias is "Juan". For "CN=Juan,
		// C=ES" the alias is also "Juan". For a subject with no "CN=" the whole DN string is used.
		for (int i = 0; i < certFile.getCertCount(); i++) {
			final CardFilePath cerPath = new CardFilePath(certFile.getCertPath(i));
			X509Certificate x509;

			if (readCerts) {
				try {
					// A read or parse failure aborts loading of all certificates, unlike
					// BaseDnieCard, which skips optional ones.
					x509 = ((CertParser) this.settings).parse(KeysCard.unwrapFile(readCertificateFile(cerPath)));
				}
				catch (final IOException | CertificateException e) {
					throw new RuntimeException(e);
				}
			}
			else {
				final byte[] encodedCert = certFile.getEncodedCertificate(i);
				final byte[] encodedPubKey = certFile.getEncodedPublicKey(i);
				final BigInteger serialNumber = certFile.getSerialNumber(i);
				x509 = new CardCertificate(encodedCert, encodedPubKey, serialNumber, true);
			}
			String commonName = x509.getSubjectDN().toString();
			if (commonName.contains("CN=\"")) { //$NON-NLS-1$
				// Suponemos un "CN=" entre comillas
				final int cnStartIndex = commonName.indexOf("CN=\"") + 4; //$NON-NLS-1$
				int cnEndIndex = commonName.indexOf("\"", cnStartIndex); //$NON-NLS-1$
				if (cnEndIndex < 0) {
					cnEndIndex = commonName.length();
				}
				commonName = commonName.substring(cnStartIndex, cnEndIndex);
			}
			else if (commonName.contains("CN=")) { //$NON-NLS-1$
				/*
				 * Sin comillas en el campo, el valor se toma entre el comienzo del valor del campo "CN=" y la
				 * primera coma siguiente. Si no hubiese comas detras del valor, se toma el resto del campo.
				 */
				final int cnStartIndex = commonName.indexOf("CN=") + 3; //$NON-NLS-1$
				int cnEndIndex = commonName.indexOf(",", cnStartIndex); //$NON-NLS-1$
				if (cnEndIndex < 0) {
					cnEndIndex = commonName.length();
				}
				commonName = commonName.substring(cnStartIndex, cnEndIndex);
			}

			// Los alias son el CN del certificado
			this.aliasToKeyId.put(commonName, certFile.getCertIdentifier(i));

			// The object is created and discarded, so only the constructor's effects remain.
			new CardFilePath(certFile.getCertPath(i));

			// Keyed by certificate identifier, which must equal the PrKDF key identifier for
			// loadPrivateKeys to attach the key.
			this.keyEntries.put(certFile.getCertIdentifier(i), new KeyEntry(x509));
		}

	}

    /** {@inheritDoc} */
    @Override
    public final X509Certificate getCertificate(final String alias) {
    	X509Certificate cert = null;
        if (!this.keyEntries.isEmpty() && this.aliasToKeyId.containsKey(alias)) {
        	cert = ((KeyEntry) this.keyEntries.get(this.aliasToKeyId.get(alias))).certificate;
        }
        return cert;
    }

    /** {@inheritDoc} */
    @Override
    public final X509Certificate[] getCertificates() {
    	// Returns null rather than an empty array when no certificates were loaded.
    	if ( this.aliasToKeyId.isEmpty() ) {
    		return null;
    	}

    	final ArrayList certificados = new ArrayList();
    	KeyEntry entrada;
    	for (Object object : this.keyEntries.values()) {
    		entrada = (KeyEntry) object;
    		// Solo se devuelven los certificados sin clave privada
    		if (entrada.privateKey == null) {
        		certificados.add(entrada.certificate);
    		}
		}
        return (X509Certificate[]) certificados.toArray(new X509Certificate[certificados.size()]);
    }



    @Override
    public byte[] sign(final byte[] data, final KeyReference keyRef) throws CryptoCardException {
        AuthMechanism verKind;
        if (((SecureConnection) this.connection).isOpen()) {
        	verKind = AuthMechanism.EAC_ST;
        }
        else {
        	verKind = AuthMechanism.PIN;
        }
        // If the connection was already secure, the channel is reopened with EAC_ST, otherwise
        // with PIN.
        openSecureChannel( verKind, false );

        if (((SecureConnection) this.connection).isOpen()) {
            try {
                // The channel initialisation runs only when the connection ended up open after
                // openSecureChannel.
                KeysCard.establishChannel(KeysCard.CHANNEL_INIT, this.connection);
            } catch (final CardOperationException | MissingFileException e) {
                throw new CryptoCardException("Error en el establecimiento seguro del canal", e); //$NON-NLS-1$
            }
        }

        return sign(data, keyRef, false);

    }

    /**
     * Verifica la cadena de certificacion de componentes de la tarjeta.
     * @param certType Certificado para el que se desea verificar la cadena, PIN o USUARIO.
	 * @return {@code ApduData.RESULT_OK} si el canal seguro esta abierto, u {@code null}
	 * si se verifica la cadena de certificados.
     */
    @Override
    public byte[] verifyChain(final AuthMechanism certType) throws CardOperationException {
       // The return value tells the caller which branch ran: RESULT_OK for the secure-channel
       // handshake, null after verifying the chain on the card.
       if (((SecureConnection) this.connection).isOpen()) {

        	try {
	        	byte[] chall = ((SecureConnection)this.connection).getChallenge().getData();

        		//choose and send chall
				selectFile(chall);

				byte[] res = null;
        		// A challenge matching neither ALG_A nor ALG_B leaves res null, and that null is
        		// passed to sendMse.
        		if (Arrays.equals(chall, ApduData.ALG_A)) {
        			res = ApduData.ALG_A_RESULT;
				}
        		else if (Arrays.equals(chall, ApduData.ALG_B)) {
					res = ApduData.ALG_B_RESULT;
				}

				//SK
				sendMse(res, true);

				//send AUT for internal authentication
				selectFile(ApduData.AUTH_SELECT);

				//External authentication
				if (certType == AuthMechanism.EAC_ST) {
					sendMse(ApduData.EAC_SELECT, true);
				}

			} catch (IOException e) {
				throw new CardOperationException(e.getMessage());
			}
			return ApduData.RESULT_OK;

        } else {
			// Order is fixed: root CA key, then intermediate CA certificate, then its key, then
			// the terminal certificate. Each step relies on the key selected by the step before.
			try {
				// Seleccionamos la clave publica para verificar el certificado de la CA
				try {
					if (testMode) {
						selectFile(TestData.ROOT_CA_SELECT);
					}
					else {
						selectFile(ProductionData.ROOT_CA_SELECT);
					}
				} catch (final VerificationException e) {
					throw new VerificationException("Error al seleccionar para verificacion la clave publica de la CA raiz de los certificados verificables por la tarjeta", e); //$NON-NLS-1$
				}

				// Seleccionamos el certificado de la CA
				try {
					if (testMode) {
						verifyCertificate(TestData.INTERMEDIATE_CA_SELECT);
					}
					else {
						verifyCertificate(ProductionData.INTERMEDIATE_CA_SELECT);
					}
				} catch (final VerificationException e) {
					throw new VerificationException("Error en la verificacion del certificado de la CA intermedia de Terminal", e); //$NON-NLS-1$
				}

				//Establecemos la clave publica del certificado para realizar el procedimiento
				try {
					if (testMode) {
						selectFile(TestData.CA_KEY_SELECT);
					}
					else {
						selectFile(ProductionData.CA_KEY_SELECT);
					}
				} catch (final VerificationException e) {
					throw new VerificationException("Error al establecer la clave publica del certificado de CA intermedia de Terminal para su verificacion en tarjeta", e); //$NON-NLS-1$
				}
			} catch (IOException e1) {
				throw new CardOperationException(e1.getMessage());
			}

            try {
				// Seleccionamos el certificado del terminal
				if (certType == AuthMechanism.PIN) {
					if (testMode) {
						verifyCertificate(TestData.PIN_TERMINAL_SELECT);
					}
					else {
						verifyCertificate(ProductionData.PIN_TERMINAL_SELECT);
					}
				}
				else if (certType == AuthMechanism.USER) {
					if (testMode) {
						verifyCertificate(TestData.USER_TERMINAL_SELECT);
					}
					else {
						verifyCertificate(ProductionData.USER_TERMINAL_SELECT);
					}
				}
			} catch (final VerificationException e) {
				throw new VerificationException("Error en la verificacion del certificado de Terminal", e); //$NON-NLS-1$
			}
			return null;
        }
    }

    /**
     * Pairs a certificate with its private key. privateKey stays null unless the PrKDF lists a
     * matching identifier.
     */
    final class KeyEntry {
        KeyReference privateKey = null;
        X509Certificate certificate;

        KeyEntry(final X509Certificate certificate) {
            this.certificate = certificate;
        }
    }
    
}
