package keys;

import callback.PasswordDialogRegistry;

import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.CardFilePath;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import logging.ErrorReporter;

import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import operations.CardOperationException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

import passport.auth.CardCredentialProvider.AuthMechanism;
import passport.errors.MissingFileException;

import pkcs15.CertFileData;
import pkcs15.KeyFileData;

import verification.VerificationException;

/**
 * Tarjeta con claves y certificados descritos en PKCS#15 (ODF, PrKDF y CDF). Lee sus ficheros,
 * abre el canal de firma (cadena del terminal y PIN) y firma con sus claves.
 */
public abstract class KeysCard {

	/** Fichero de identificación: guarda la ruta del fichero que identifica la tarjeta. */
	public static final byte[] IDENTITY_FILE_ID = { 0x2F, 0x03 };

	/** Certificado de la CA de componentes de la tarjeta. */
	public static final byte[] COMPONENTS_CA_CERT_FILE = { 0x3F, 0x00, 0x60, 0x20 };

	/** Datos de MSE SET AT que inician la sesión de firma en la tarjeta. */
	public static final byte[] CHANNEL_INIT = { (byte) 0x84, 0x01, 0x01 };

	/**
	 * MF identifier; select strips it from paths that start with it.
	 */
	private static final byte[] MF = { 0x3F, 0x00 };
	private static final byte[] ODF = { 0x3F, 0x00, 0x50, 0x15, 0x50, 0x31 };

	/** Octetos pedidos en cada READ BINARY. */
	private static final int BLOQUE = 0xDF;

	protected final ApduConnection connection;
	protected final es.gob.ralmetro.X509CertParser settings;
	/** Destinatario de los avisos de firma de las claves de esta tarjeta (puede ser null). */
	protected final SignatureNotification keyEngine;
	protected X509Certificate componentsCaCert = null;
	protected final ErrorReporter log;

	protected KeysCard(final ApduConnection connection, final es.gob.ralmetro.X509CertParser settings, final SignatureNotification notification) {
		this.connection = connection;
		this.settings = settings;
		this.keyEngine = notification;
		this.log = new ErrorReporter(getClass().getSimpleName());
	}

	protected abstract void loadPrivateKeys(KeyFileData prkFile);
	protected abstract void loadCertificates(CertFileData certFile, boolean readCerts);
	public abstract String[] getAliases();
	public abstract byte[] getCaCertificateBytes();
	public abstract X509Certificate getCertificate(String alias);
	public abstract X509Certificate[] getCertificates();
	public abstract KeyReference getPrivateKey(String alias) throws CryptoCardException;
	public abstract byte[] sign(byte[] data, KeyReference keyRef) throws CryptoCardException;
	public abstract byte[] getCardData() throws CardOperationException;
	public abstract void verifyComponentsCaCertificate() throws IOException;
	public abstract byte[] getAuthRef(AuthMechanism kind);
	public abstract RSAPrivateKey getAuthKey(AuthMechanism kind);
	public abstract byte[] verifyChain(AuthMechanism kind) throws CardOperationException;

	/** Lee el ODF y, con él, los certificados (CDF) y las claves privadas (PrKDF). */
	protected void loadKeys() {
		byte[] cdf = null;
		byte[] prkdf = null;
		// The ODF is read as tagged entries until the stream ends.
		try (ASN1InputStream odf = new ASN1InputStream(readFile(ODF, this.connection))) {
			ASN1Primitive entrada;
			while ((entrada = odf.readObject()) != null) {
				// Each entry must be a tagged object; anything else throws ClassCastException,
				// which is not caught here.
				final ASN1TaggedObject t = (ASN1TaggedObject) entrada;
				final byte[] ruta = ASN1OctetString.getInstance(
						ASN1Sequence.getInstance(t.getExplicitBaseObject()).getObjectAt(0)).getOctets();
				// Tag 0 gives the PrKDF and tag 4 the CDF; other tags are ignored. If a tag
				// repeats, the last entry wins.
				if (t.getTagNo() == 0) {
					prkdf = readFile(ruta, this.connection);
				}
				else if (t.getTagNo() == 4) {
					cdf = readFile(ruta, this.connection);
				}
			}
			if (cdf == null || prkdf == null) {
				throw new IOException("El ODF no indica el CDF y el PrKDF"); //$NON-NLS-1$
			}
		}
		catch (final IOException e) {
			throw new IllegalStateException("No se han podido leer las claves de la tarjeta: " + e.getMessage()); //$NON-NLS-1$
		}
		final CertFileData certs = new CertFileData(cdf);
		// Certificates are read from their files when the CDF is empty or its first entry has a
		// path.
		loadCertificates(certs, certs.getCertCount() == 0 || certs.getCertPath(0) != null);
		loadPrivateKeys(new KeyFileData(prkdf));
	}

	protected void selectIdentityFile() throws IOException {
		selectFile(MF);
		selectFile(IDENTITY_FILE_ID);
	}

	/** Selecciona un fichero por su identificador (2 octetos) o por su ruta desde el MF. */
	protected void selectFile(final byte[] id) throws IOException {
		check(this.connection.transmit(select(id, false)), id);
	}

	/** Lee entero el fichero indicado por su identificador o su ruta. */
	public static byte[] readFile(final byte[] id, final ApduConnection conn) throws IOException {
		final byte[] fcp = check(conn.transmit(select(id, true)), id).getData();
		final int tam = fileSize(fcp);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (out.size() < tam) {
			final int off = out.size();
			// P1 and P2 carry the offset's high and low byte, e.g. 446 = 0x01BE gives 0x01, 0xBE.
			// Le is the smaller of a block and what remains.
			final ResponseAPDU r = check(conn.transmit(new CommandAPDU(0x00, 0xB0, off >> 8, off & 0xFF, Math.min(BLOQUE, tam - off))), id);
			// An empty answer ends the loop, so a card returning less than announced cannot loop
			// forever; the result is then shorter than the FCP size.
			if (r.getData().length == 0) {
				break;
			}
			out.write(r.getData(), 0, r.getData().length);
		}
		return out.toByteArray();
	}

	protected byte[] readCertificateFile(final CardFilePath path) throws IOException {
		return readFile(path.getPath(), this.connection);
	}

	protected byte[] readFileData(final byte[] id) throws IOException {
		return unwrapFile(readFile(id, this.connection));
	}

	/**
	 * Quita la envoltura de un fichero de certificado: los comprimidos llevan la longitud
	 * descomprimida y la comprimida (2 octetos cada una, little endian) y los datos zlib. */
	public static byte[] unwrapFile(final byte[] data) throws IOException {
		// Data starting with 0x30 (a DER SEQUENCE) or shorter than 4 bytes is returned as is.
		if (data.length < 4 || data[0] == 0x30) {
			return data;
		}
		// Example: first bytes 0x10 0x05 give 0x0510 = 1296 expected bytes.
		final byte[] out = new byte[(data[0] & 0xFF) | (data[1] & 0xFF) << 8];
		final Inflater inflater = new Inflater();
		try {
			// Skips both length fields; the compressed length in bytes 2 and 3 is not read.
			inflater.setInput(data, 4, data.length - 4);
			// A short result is an error; input beyond out.length is left unread.
			if (inflater.inflate(out) != out.length) {
				throw new IOException("Fichero comprimido incompleto"); //$NON-NLS-1$
			}
			return out;
		}
		catch (final DataFormatException e) {
			throw new IOException("Fichero comprimido no valido", e); //$NON-NLS-1$
		}
		finally {
			// Releases the native zlib memory on every path.
			inflater.end();
		}
	}

	/** Lee un dato de la tarjeta con GET DATA. */
	public byte[] readData(final int tag) throws CardOperationException {
		try {
			// Only the low byte of tag goes into P2; Le 256 accepts up to 256 bytes.
			final ResponseAPDU r = this.connection.transmit(new CommandAPDU(0x00, 0xCA, 0x00, tag & 0xFF, 256));
			if (r.getSW() != 0x9000) {
				throw new CardOperationException("Error al leer el dato " + Integer.toHexString(tag & 0xFF) + ": " + Integer.toHexString(r.getSW())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return r.getData();
		}
		catch (final CardOperationException e) {
			throw e;
		}
		catch (final IOException e) {
			throw new CardOperationException(e.getMessage(), e);
		}
	}

	/** MSE SET: de autenticación (AT) o de firma (DST). */
	protected void sendMse(final byte[] data, final boolean auth) throws IOException {
		mse(data, auth, this.connection);
	}

	/** Inicia en la tarjeta la sesión del canal con los datos indicados. */
	public static void establishChannel(final byte[] init, final ApduConnection conn) throws CardOperationException, MissingFileException {
		try {
			mse(init, true, conn);
		}
		catch (final CardOperationException | MissingFileException e) {
			throw e;
		}
		catch (final IOException e) {
			throw new CardOperationException(e.getMessage(), e);
		}
	}

	/** Hace que la tarjeta verifique un certificado (PSO VERIFY CERTIFICATE). */
	protected void verifyCertificate(final byte[] cert) throws VerificationException {
		try {
			// PSO VERIFY CERTIFICATE with P2 0xAE sends the certificate bytes as given.
			final ResponseAPDU r = this.connection.transmit(new CommandAPDU(0x00, 0x2A, 0x00, 0xAE, cert));
			if (r.getSW() != 0x9000) {
				throw new VerificationException("La tarjeta no ha aceptado el certificado: " + Integer.toHexString(r.getSW())); //$NON-NLS-1$
			}
		}
		catch (final VerificationException e) {
			throw e;
		}
		catch (final IOException e) {
			throw new VerificationException(e.getMessage(), e);
		}
	}

	/**
	 * Abre el canal de firma: la tarjeta verifica la cadena del terminal y, salvo que ya lo esté,
	 * el PIN del titular. */
	protected void openSecureChannel(final AuthMechanism kind, final boolean pinVerified) throws CryptoCardException {
		try {
			// The chain goes first; if it fails, the PIN dialog never appears.
			verifyChain(kind);
			if (!pinVerified) {
				verifyPin();
			}
		}
		catch (final IOException e) {
			throw new CryptoCardException("No se ha podido abrir el canal con la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/** Firma con la clave indicada; con {@code openChannel} abre antes el canal de firma. */
	protected byte[] sign(final byte[] data, final KeyReference keyRef, final boolean openChannel) throws CryptoCardException {
		if (openChannel) {
			// Opening here always uses the PIN mechanism and always asks for the PIN.
			openSecureChannel(AuthMechanism.PIN, false);
		}
		try {
			final byte[] ruta = keyRef.getPath().getPath();
			// DST data is tag 0x84, one length byte and the key path, e.g. 3F00 5015 gives 84 04
			// 3F 00 50 15.
			final byte[] dst = new byte[ruta.length + 2];
			dst[0] = (byte) 0x84;
			dst[1] = (byte) ruta.length;
			System.arraycopy(ruta, 0, dst, 2, ruta.length);
			sendMse(dst, false);
			final byte[] cabecera = keyRef.getHeader();
			// The header goes before the data in one command, e.g. a 19-byte header and a 32-byte
			// digest send 51 bytes.
			final byte[] datos = Arrays.copyOf(cabecera, cabecera.length + data.length);
			System.arraycopy(data, 0, datos, cabecera.length, data.length);
			// PSO COMPUTE DIGITAL SIGNATURE (P1 0x9E, P2 0x9A); Le 256 for the signature.
			final ResponseAPDU r = this.connection.transmit(new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, datos, 256));
			if (r.getSW() != 0x9000) {
				throw new CardOperationException("La tarjeta no ha firmado: " + Integer.toHexString(r.getSW())); //$NON-NLS-1$
			}
			return r.getData();
		}
		catch (final IOException e) {
			throw new CryptoCardException("Error al firmar con la tarjeta", e); //$NON-NLS-1$
		}
	}

	/** Pide el PIN con el diálogo registrado hasta que la tarjeta lo acepta. */
	private void verifyPin() throws IOException {
		final DialogUIHandler dialogo = PasswordDialogRegistry.get();
		if (dialogo == null) {
			throw new CardOperationException("No hay diálogo registrado para pedir el PIN"); //$NON-NLS-1$
		}
		// -1 tells the dialog that no remaining-tries count is known yet.
		int intentos = -1;
		while (true) {
			final char[] pin = dialogo.showPasswordDialog(intentos);
			if (pin == null) {
				throw new CancelledOperationException();
			}
			final byte[] pinBytes = new String(pin).getBytes(StandardCharsets.UTF_8);
			// VERIFY sends the PIN as UTF-8 bytes with no padding.
			final int sw = this.connection.transmit(new CommandAPDU(0x00, 0x20, 0x00, 0x00, pinBytes)).getSW();
			// Both arrays are wiped right after sending, before the status is checked; the String
			// built from pin cannot be wiped.
			Arrays.fill(pin, '\0');
			Arrays.fill(pinBytes, (byte) 0);
			if (sw == 0x9000) {
				return;
			}
			// 6983 (blocked) and 63C0 (no tries left) both mean locked, so they are tested before
			// the general 63Cx case.
			if (sw == 0x6983 || sw == 0x63C0) {
				throw new AuthenticationModeLockedException();
			}
			if ((sw & 0xFFF0) != 0x63C0) {
				throw new CardOperationException("Error al verificar el PIN: " + Integer.toHexString(sw)); //$NON-NLS-1$
			}
			// The low nibble is the tries left, e.g. 63C2 shows 2 in the next dialog.
			intentos = sw & 0x0F;
		}
	}

	private static void mse(final byte[] data, final boolean auth, final ApduConnection conn) throws IOException {
		// MSE SET: P1 0xC1 with P2 0xA4 for AT, and P1 0x41 with P2 0xB6 for DST.
		check(conn.transmit(new CommandAPDU(0x00, 0x22, auth ? 0xC1 : 0x41, auth ? 0xA4 : 0xB6, data)), data);
	}

	private static CommandAPDU select(final byte[] id, final boolean fcp) {
		final boolean ruta = id.length > 2;
		// Selecting by path (P1 0x08) starts at the MF, so a leading 3F00 is removed, e.g. 3F00
		// 5015 5031 sends 5015 5031. Two-byte ids are selected with P1 0x00.
		final byte[] datos = ruta && id[0] == 0x3F && id[1] == 0x00 ? Arrays.copyOfRange(id, 2, id.length) : id;
		// With fcp, P2 0x04 returns the FCP that holds the size; otherwise P2 0x0C asks for no
		// response data.
		return fcp ? new CommandAPDU(0x00, 0xA4, ruta ? 0x08 : 0x00, 0x04, datos, 256)
				: new CommandAPDU(0x00, 0xA4, ruta ? 0x08 : 0x00, 0x0C, datos);
	}

	private static ResponseAPDU check(final ResponseAPDU r, final byte[] id) throws IOException {
		// 6A82 (file not found) gets its own exception, so callers can tell an absent file from
		// other errors.
		if (r.getSW() == 0x6A82) {
			throw new MissingFileException(id);
		}
		if (r.getSW() != 0x9000) {
			throw new CardOperationException("Error de la tarjeta: " + Integer.toHexString(r.getSW())); //$NON-NLS-1$
		}
		return r;
	}

	/** Tamaño del fichero en su FCP (etiqueta 80 u 81). */
	private static int fileSize(final byte[] fcp) throws IOException {
		// Skips the 62 template tag and assumes its length fits in one byte.
		int i = fcp.length > 1 && fcp[0] == 0x62 ? 2 : 0;
		while (i + 1 < fcp.length) {
			final int tag = fcp[i] & 0xFF;
			final int len = fcp[i + 1] & 0xFF;
			// The size is big-endian, e.g. 80 02 01 F4 gives 500.
			if (tag == 0x80 || tag == 0x81) {
				int tam = 0;
				for (int j = 0; j < len; j++) {
					tam = tam << 8 | fcp[i + 2 + j] & 0xFF;
				}
				return tam;
			}
			// Other tags are skipped by their one-byte length.
			i += 2 + len;
		}
		throw new CardOperationException("La tarjeta no indica el tamaño del fichero"); //$NON-NLS-1$
	}
}
