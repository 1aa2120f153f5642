package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;
import android.util.Log;

import es.gob.torlelor.dniedroid.gui.CertificateUI;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import logging.ErrorReporter;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager that exposes the private-key entries of the DNIe keystore that pass the policy
 * filter. With socket-based client authentication, it asks the user to choose when several
 * certificates match.
 */
final class DNIeKeyManager extends X509ExtendedKeyManager{

	/**
	 * The logger only records keystore read errors; those errors are then turned into null
	 * results.
	 */
	private final ErrorReporter logger = new ErrorReporter("DNIeKeyManagerImpl");

	private final KeyStore keyStore;
	private final char[] password ;
	private final KeyManagerPolicy policy;
	private final Activity activity;

	/**
	 * Pairs a matched certificate with the alias under which the keystore holds its private key.
	 */
	private static final class AliasEntry{

		private X509Certificate certificate;

		private String alias;

		public AliasEntry (X509Certificate certificate, String alias){
			this.certificate = certificate;
			this.alias = alias;
		}
	}

	/**
	 * Manages the certificates contained in a DNIe card for a SSLSocket.
	 * 
	 * @param keyStore DNIe keystore.
	 * @param policy List of policies for certificate filter purposes in TLS authentication.
	 * @param activity Activity used to show the certificate selection dialog.
	 */
	public DNIeKeyManager(KeyStore keyStore, KeyManagerPolicy policy, Activity activity) {
		// Explicit call to the no-argument X509ExtendedKeyManager constructor.
		super();

		this.keyStore = keyStore;

		// No se usa contraseña para acceder a las entradas del almacén.
		this.password = null;
		
		// A null policy is replaced by a default-built one, so doFilter can always be called
		// without a null check.
		this.policy = (policy != null) ? policy : KeyManagerPolicy.getBuilder().build();
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[], java.security.Principal[], java.net.Socket)
	 */
	@Override
	public final String chooseClientAlias(String[] type, Principal[] issuers,
			Socket socket) {	

		// Returns null when type is null or empty, or when the keystore can't be read. In those
		// cases the aliases.length check below throws a NullPointerException.
		AliasEntry[] aliases = findAliases(type, issuers);

		// Index 0 is used as is when exactly one certificate matches, so the dialog is skipped.
		int index = 0;

		// Se muestra el diálogo para seleccionar certificado
		if ( aliases.length != 1 ) {
			// Checked only when a choice is needed or nothing matched. With exactly one match, a
			// null activity is accepted.
			if ( this.activity == null ) 
				throw new NullPointerException("Application context (android.content.Context) must not be null! Review object instance."); 

			// No candidate certificates, so no alias is offered and the handshake goes on without
			// a client certificate.
			if (aliases.length == 0) {
				index = -1; 
			} else {
				// The dialog is given certificates in the same order as aliases, so the index it
				// returns maps straight back to an entry.
				CertificateUI certUI = new CertificateUI(this.activity);

				ArrayList<X509Certificate> certsList = new ArrayList<X509Certificate>();

				for (AliasEntry entry : aliases) {
					certsList.add(entry.certificate);
				}

				// Converts the list into an array for the selection dialog.
				final X509Certificate[] certs = certsList.toArray(new X509Certificate[certsList.size()]);

				// The dialog's result is used directly as an index into aliases. A return value of
				// -1 means no alias is chosen.
				index = certUI.showCertificateSelectionDialog(certs);
			}
		}

		// -1 gives null, meaning no client certificate is sent.
		return index != -1 ? aliases[index].alias : null;
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509ExtendedKeyManager#chooseEngineClientAlias(java.lang.String[], java.security.Principal[], javax.net.ssl.SSLEngine)
	 */
	@Override
	public final String chooseEngineClientAlias(String[] keyType, Principal[] issuers,
			SSLEngine engine) {
		// Engine-based connections never prompt: the first match in keystore order is taken.
		AliasEntry[] aliases = findAliases(keyType, issuers);
		// Covers both the unreadable-keystore case (null) and the no-match case (empty).
		return aliases == null || aliases.length == 0 ? null : aliases[0].alias;
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509ExtendedKeyManager#chooseEngineServerAlias(java.lang.String, java.security.Principal[], javax.net.ssl.SSLEngine)
	 */
	@Override
	public final String chooseEngineServerAlias(String keyType, Principal[] issuers,
			SSLEngine engine) {		

		// Server roles receive a single key type, so it is wrapped in an array to reuse
		// findAliases.
		AliasEntry[] aliases = findAliases(new String[]{keyType}, issuers);
		// Takes the first match in keystore order.
		return aliases == null || aliases.length == 0 ? null : aliases[0].alias;
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String, java.security.Principal[], java.net.Socket)
	 */
	@Override
	public final String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {		

		// Same selection as chooseEngineServerAlias, but it goes through toAliasNames.
		AliasEntry[] aliases = findAliases(new String[]{keyType}, issuers);
		// Returns the alias of the first match, as in chooseEngineServerAlias.
		return aliases == null || aliases.length == 0 ? null : toAliasNames(aliases)[0];
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
	 */
	@Override
	public final X509Certificate[] getCertificateChain(String alias) {

		try {
			// Unknown aliases give null instead of reaching getCertificateChain.
			if (keyStore.containsAlias(alias)) {

				Certificate[] certificateChain = keyStore.getCertificateChain(alias);

				// The whole chain is judged by its first element. If that is not X.509, null is
				// returned.
				if (!(certificateChain[0] instanceof X509Certificate)) {
					return null;
				}

				// Copies the chain element by element into a typed array.
				final X509Certificate[] result = new X509Certificate[certificateChain.length];

				for (int i = 0; i < certificateChain.length; ++i) {
					result[i] = (X509Certificate) certificateChain[i];
				}

				return result;

			}
		}catch(KeyStoreException ex){
			// A keystore error is logged, and null is returned below.
			logger.error(ex.getMessage());
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String, java.security.Principal[])
	 */
	@Override
	public final String[] getClientAliases(String keyType, Principal[] issuers) {		

		// Uses the same filtering as client selection, but all matches are returned and none is
		// chosen.
		AliasEntry[] aliases = findAliases(new String[]{keyType}, issuers);
		// A null from findAliases makes toAliasNames throw a NullPointerException.
		return toAliasNames(aliases);
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
	 */
	@Override
	public final PrivateKey getPrivateKey(String alias) {
		// Every exception, including a failed cast to PrivateKey, is logged and turned into null.
		try {
			// Only aliases present in the keystore are looked up.
			if (keyStore.containsAlias(alias)) {				
				// The password is always null here, so the keystore supplies key access itself.
				return (PrivateKey) keyStore.getKey(alias, password);
			}
		}catch(Exception ex){
			logger.error(ex.getMessage());
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String, java.security.Principal[])
	 */
	@Override
	public final String[] getServerAliases(String keyType, Principal[] issuers) {		

		// Same behaviour as getClientAliases.
		AliasEntry[] aliases = findAliases(new String[]{keyType}, issuers);
		return toAliasNames(aliases);
	}

	/**
	 * Finds the private key entries in the managed KeyStore whose certificates pass the policy filter
	 * and match the requested key algorithms and issuers.
	 * @param type Accepted key algorithm names.
	 * @param issuers Accepted certificate issuers. If null or empty, any issuer is accepted.
	 * @return Grouped list ({@link AliasEntry}) of certificates and aliases which match key algorithm and
	 *     issuers criteria, or null if no type is given or the keystore can't be read.
	 */
	private AliasEntry[] findAliases(String[] type, Principal[] issuers) {

		// No accepted key types means nothing can match. The method returns null, not an empty
		// array.
		if( type == null || type.length == 0) {
			return null;
		}

		// An issuers array that is null or empty is handled the same way: any issuer is accepted.
		final List<String> typeList = Arrays.asList(type);
		final List<Principal> issuersList = (issuers == null) ? null : Arrays.asList(issuers);

		// Results keep the order in which the keystore lists its aliases, and the choose methods
		// rely on that order.
		final List<AliasEntry> result = new ArrayList<AliasEntry>();

		try {
			// Declared outside the loop and reassigned on every iteration.
			String alias = null;
			final Enumeration<String> aliases = this.keyStore.aliases();

			// One unreadable entry does not stop the search; its exception is caught inside the
			// loop.
			while (aliases.hasMoreElements()) {
				X509Certificate certificate;
				try{

					// Takes the alias for this iteration.
					alias = aliases.nextElement();
					// Only private-key entries are considered; any other entry type is skipped.
					KeyStore.Entry entry = this.keyStore.getEntry(alias, password == null ? null : new KeyStore.PasswordProtection(this.password));
					if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
						continue;
					}
					KeyStore.PrivateKeyEntry kse = (KeyStore.PrivateKeyEntry) entry;
					// The entry's own certificate is the one the policy checks.
					certificate = (X509Certificate) kse.getCertificate();

					// Si no pasa el filtro de certificados ya no seguimos buscando
					if( !this.policy.doFilter(certificate, alias) ) {
						// Filtered-out certificates are skipped before any type or issuer check.
						continue;
					}

					// The key type check below reads the first element of this chain.
					final Certificate[] certificateChain = kse.getCertificateChain();

					// If certificate type isn't managed, the whole loop iteration ends
					if(!typeList.contains(certificateChain[0].getPublicKey().getAlgorithm())) {
						// Skips the entry when the key algorithm is not one of the requested
						// types.
						continue;
					}

					// Search for issuer in certificate Chain

					if(issuersList == null || issuersList.isEmpty()){
						// With no issuer restriction, the entry's own certificate is stored.
						result.add(new AliasEntry(certificate, alias));
						// The issuer scan below is skipped.
						continue;
					}

					// Walks the whole chain, so a match with an intermediate CA's issuer also
					// counts.
					for (Certificate c : certificateChain) {
						if(!(c instanceof X509Certificate)){
							continue;
						}

						// Cast is safe because of the instanceof check above.
						X509Certificate xc = (X509Certificate) c;

						// Compares the certificate's X500Principal with the requested principals
						// using equals.
						if(issuersList.contains(xc.getIssuerX500Principal())){
							// Stores the chain element that matched, which may not be the
							// end-entity certificate. The alias is unchanged.
							result.add(new AliasEntry(xc, alias));
							// At most one AliasEntry is added per alias.
							break;
						}
					}
				}catch(NoSuchAlgorithmException | UnrecoverableEntryException exc){
					// Logs and skips the entry, then continues with the next alias.
					Log.e("DNIeSSLSocketFactory", "error: " + exc.getMessage());
				}
			}

			// May be empty, but is not null, when the keystore was read.
			return result.toArray(new AliasEntry[result.size()]);
		}catch(KeyStoreException ex){
			// A keystore failure is logged, and null is returned below.
			logger.error(ex.getMessage());
		}

		return null;
	}

	/**
	 * Collects the alias of each entry in an array of aliases.
	 * @param toProcess Aliases pool.
	 * @return List of aliases for each candidate value. It's always a {@link String} array,
	 *     so it can be empty but not null. 
	 */
	private static String[] toAliasNames(AliasEntry[] toProcess){

		final List<String> aliasNames = new ArrayList<String>();

		// Throws a NullPointerException if toProcess is null.
		for(AliasEntry entry : toProcess){
			aliasNames.add(entry.alias);
		}
		return aliasNames.toArray(new String[aliasNames.size()]);
	}
}
