/*
 * Exposes a DNIe over NFC as a read-only JCA KeyStore. Loading builds a PassportCardConnection for
 * each CAN in turn and keeps the first one the card accepts as a DnieCard. It also records that
 * CAN and that card in the DnieLoadParameter for the caller. Every query goes through the card's
 * aliases, so before a successful load the store looks empty and lookups return null. Private keys
 * are wrappers that pair a card key reference with the certificate's public key, and each write
 * operation throws.
 */
package es.gob.ralmetro.jse.provider;

import android.nfc.tech.IsoDep;

import connection.PassportCardConnection;

import dnie.DnieCard;

import es.gob.ralmetro.X509CertParser;
import es.gob.ralmetro.jse.provider.asymmetric.ec.DnieECPrivateKey;
import es.gob.ralmetro.jse.provider.asymmetric.rsa.DnieRSAPrivateKey;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import keys.KeyReference;

/**
 * Almacén DNIeKS: abre la tarjeta por NFC con el primer CAN que acepta y ofrece sus certificados y
 * sus claves privadas, que firman en la tarjeta. */
public final class DnieKeyStore extends KeyStoreSpi {

	/**
	 * Stays null until a CAN opens the card; aliases() and the getters test it.
	 */
	private DnieCard card = null;

	@Override
	public void engineLoad(final KeyStore.LoadStoreParameter param) throws IOException {
		if (!(param instanceof DnieLoadParameter)) {
			throw new IllegalArgumentException("Se necesita un DnieLoadParameter"); //$NON-NLS-1$
		}
		final DnieLoadParameter parametros = (DnieLoadParameter) param;
		// IsoDep.get gives null for a tag without ISO 14443-4 support, and a missing tag is mapped
		// to null here too, so both cases end in the same error.
		final IsoDep isoDep = parametros.getTag() == null ? null : IsoDep.get(parametros.getTag());
		if (isoDep == null) {
			throw new IOCardException("La etiqueta NFC no es una tarjeta ISO 14443-4", null); //$NON-NLS-1$
		}
		// Thrown as it stands only when the CAN list is empty.
		InvalidCanException error = new InvalidCanException("No se ha indicado el CAN", null); //$NON-NLS-1$
		for (final String can : parametros.getCans()) {
			// Uses a fresh connection for each attempt, so a rejected CAN leaves no state behind
			// for the next one.
			final PassportCardConnection conexion = new PassportCardConnection(isoDep);
			try {
				conexion.open(can);
			}
			catch (final InvalidCanException e) {
				// Keeps the last rejection and tries the next CAN. Any other IOException from open
				// leaves the method at once.
				error = e;
				continue;
			}
			this.card = new DnieCard(conexion, new X509CertParser(), parametros.getSignatureNotification());
			// Lets the caller read getSelectedCan and getMrtdCardInfo after KeyStore.load returns.
			parametros.setLoaded(can, this.card);
			return;
		}
		// With CANs {"111111","222222"} both rejected, this throws the rejection from "222222".
		throw error;
	}

	@Override
	public void engineLoad(final InputStream stream, final char[] password) throws IOException {
		throw new IOException("El almacén DNIeKS se carga con un DnieLoadParameter"); //$NON-NLS-1$
	}

	private String[] aliases() {
		return this.card == null ? new String[0] : this.card.getAliases();
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(Arrays.asList(aliases()));
	}

	@Override
	public boolean engineContainsAlias(final String alias) {
		return Arrays.asList(aliases()).contains(alias);
	}

	@Override
	public int engineSize() {
		return aliases().length;
	}

	@Override
	public boolean engineIsKeyEntry(final String alias) {
		// The store holds only key entries, so every alias counts as one.
		return engineContainsAlias(alias);
	}

	@Override
	public boolean engineIsCertificateEntry(final String alias) {
		return false;
	}

	@Override
	public Certificate engineGetCertificate(final String alias) {
		return this.card == null ? null : this.card.getCertificate(alias);
	}

	@Override
	public Certificate[] engineGetCertificateChain(final String alias) {
		// The chain holds just the card certificate, without any issuers.
		final X509Certificate cert = (X509Certificate) engineGetCertificate(alias);
		return cert == null ? null : new Certificate[] { cert };
	}

	@Override
	public String engineGetCertificateAlias(final Certificate cert) {
		for (final String alias : aliases()) {
			// Linear search that compares each alias's certificate with equals.
			if (cert.equals(engineGetCertificate(alias))) {
				return alias;
			}
		}
		return null;
	}

	@Override
	public Date engineGetCreationDate(final String alias) {
		final X509Certificate cert = (X509Certificate) engineGetCertificate(alias);
		// Uses the certificate's notBefore as the entry's creation date.
		return cert == null ? null : cert.getNotBefore();
	}

	/** La clave privada de la tarjeta; no necesita contraseña (el PIN lo pide la tarjeta al firmar). */
	@Override
	public Key engineGetKey(final String alias, final char[] password) {
		// Also guarantees that card is non-null for the calls below.
		if (!engineContainsAlias(alias)) {
			return null;
		}
		final KeyReference ref = this.card.getPrivateKey(alias);
		final PublicKey pub = this.card.getCertificate(alias).getPublicKey();
		if (ref == null) {
			return null;
		}
		// An EC public key selects the EC wrapper. Any other key is cast to RSAPublicKey and given
		// the RSA wrapper.
		return pub instanceof ECPublicKey ? new DnieECPrivateKey(ref, (ECPublicKey) pub)
				: new DnieRSAPrivateKey(ref, (RSAPublicKey) pub);
	}

	@Override
	public KeyStore.Entry engineGetEntry(final String alias, final KeyStore.ProtectionParameter protParam)
			throws KeyStoreException, UnrecoverableEntryException {
		// Ignores protParam, as engineGetKey ignores its password.
		final Key key = engineGetKey(alias, null);
		if (key == null) {
			return null;
		}
		return new KeyStore.PrivateKeyEntry((java.security.PrivateKey) key, engineGetCertificateChain(alias));
	}

	@Override
	public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) throws KeyStoreException {
		// Every write and store operation throws, so the contents come only from the card.
		throw new KeyStoreException("El almacén DNIeKS es de solo lectura"); //$NON-NLS-1$
	}

	@Override
	public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("El almacén DNIeKS es de solo lectura"); //$NON-NLS-1$
	}

	@Override
	public void engineSetCertificateEntry(final String alias, final Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("El almacén DNIeKS es de solo lectura"); //$NON-NLS-1$
	}

	@Override
	public void engineDeleteEntry(final String alias) throws KeyStoreException {
		throw new KeyStoreException("El almacén DNIeKS es de solo lectura"); //$NON-NLS-1$
	}

	@Override
	public void engineStore(final OutputStream stream, final char[] password) throws IOException {
		throw new IOException("El almacén DNIeKS es de solo lectura"); //$NON-NLS-1$
	}
}
