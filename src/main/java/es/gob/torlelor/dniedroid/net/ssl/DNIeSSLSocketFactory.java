package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Static entry points that build a TLS socket factory whose client key manager draws on a DNIe
 * keystore. The overloads fill in the default protocol and a null provider, and all of them end in
 * the six-argument form.
 */
public final class DNIeSSLSocketFactory {

	/**
	 * Passed to SSLContext.getInstance when no protocol is given. "TLS" lets the platform pick the
	 * protocol versions it enables.
	 */
	public static final String DEFAULT_SSL_PROTOCOL = "TLS";

	/**
	 * Private so the class cannot be instantiated; it only holds static factory methods.
	 */
	private DNIeSSLSocketFactory(){
	}

	/**
	 * Instantiates an {@link SSLSocketFactory} with a {@link KeyManager}
	 * containing the DNIe certificates that pass the given policy. It also
	 * sets-up a {@link javax.net.ssl.TrustManager} built from a "trusted
	 * certificates" keystore.
	 * 
	 * @param keyStore
	 *            The DNIe keystore holding the client certificates.
	 * @param trustedCAsKeyStore
	 *            The keystore containing the certificates to trust when
	 *            matching server certificates.
	 * @param policy
	 *            The policies to limit the DNIe certificates to use in TLS
	 *            protocol.
	 * @param caller
	 *            Android activity calling this method.
	 * @return A SSLSocketFactory object implementing <a href=
	 *         "https://tools.ietf.org/html/rfc5246">https://tools.ietf.org/html
	 *         /rfc5246</a> way of work using DNIe in TLS authentication.
	 * @throws GeneralSecurityException
	 *             When the JVM is unable to create the SSLSocketFactory.
	 */
	public static SSLSocketFactory getInstance(KeyStore keyStore, KeyStore trustedCAsKeyStore, KeyManagerPolicy policy, Activity caller) throws GeneralSecurityException{
		// Passes the default protocol and goes on to the overload that sets a null provider.
		return getInstance(keyStore, trustedCAsKeyStore, policy, DEFAULT_SSL_PROTOCOL, caller);
	}

	/**
	 * Instantiates an {@link SSLSocketFactory} with a {@link KeyManager}
	 * containing the DNIe certificates that pass the given policy. It also
	 * sets-up a {@link javax.net.ssl.TrustManager} built from a "trusted
	 * certificates" keystore.
	 * 
	 * @param keyStore
	 *            The DNIe keystore holding the client certificates.
	 * @param trustedCAsKeyStore
	 *            The keystore containing the certificates to trust when
	 *            matching server certificates.
	 * @param policy
	 *            The policies to limit the DNIe certificates to use in TLS
	 *            protocol.
	 * @param protocol
	 *            The encryption protocol used in the SSL connection.
	 * @param caller
	 *            Android activity calling this method.
	 * @return A SSLSocketFactory object implementing <a href=
	 *         "https://tools.ietf.org/html/rfc5246">https://tools.ietf.org/html
	 *         /rfc5246</a> way of work using DNIe in TLS authentication.
	 * @throws GeneralSecurityException
	 *             When the JVM is unable to create the SSLSocketFactory.
	 */
	public static SSLSocketFactory getInstance(KeyStore keyStore, KeyStore trustedCAsKeyStore, KeyManagerPolicy policy, String protocol, Activity caller) throws GeneralSecurityException{

		// A null provider makes the final overload use SSLContext.getInstance without a provider
		// argument.
		return getInstance(keyStore, trustedCAsKeyStore, policy, protocol, null, caller);
	}

	/**
	 * Instantiates an {@link SSLSocketFactory} with a {@link KeyManager}
	 * containing the DNIe certificates that pass the given policy. It also
	 * sets-up a {@link javax.net.ssl.TrustManager} built from a "trusted
	 * certificates" keystore.
	 * 
	 * @param keyStore
	 *            The DNIe keystore holding the client certificates.
	 * @param trustedCAsKeyStore
	 *            The keystore containing the certificates to trust when
	 *            matching server certificates.
	 * @param policy
	 *            The policies to limit the DNIe certificates to use in TLS
	 *            protocol.
	 * @param provider
	 *            A {@link Provider} implementation to be used in {@link SSLContext}
	 * @param caller
	 *            Android activity calling this method.
	 * @return A SSLSocketFactory object implementing <a href=
	 *         "https://tools.ietf.org/html/rfc5246">https://tools.ietf.org/html
	 *         /rfc5246</a> way of work using DNIe in TLS authentication.
	 * @throws GeneralSecurityException
	 *             When the JVM is unable to create the SSLSocketFactory.
	 */
	public static SSLSocketFactory getInstance(KeyStore keyStore, KeyStore trustedCAsKeyStore, KeyManagerPolicy policy, Provider provider, Activity caller) throws GeneralSecurityException{
		// Keeps the given provider and passes the default protocol.
		return getInstance(keyStore, trustedCAsKeyStore, policy, DEFAULT_SSL_PROTOCOL, provider, caller);
	}

	/**
	 * Instantiates an {@link SSLSocketFactory} with a {@link KeyManager}
	 * containing the DNIe certificates that pass the given policy. It also
	 * sets-up a {@link javax.net.ssl.TrustManager} built from a "trusted
	 * certificates" keystore.
	 * 
	 * @param keyStore
	 *            The DNIe keystore holding the client certificates.
	 * @param trustedCAsKeyStore
	 *            The keystore containing the certificates to trust when
	 *            matching server certificates.
	 * @param policy
	 *            The policies to limit the DNIe certificates to use in TLS
	 *            protocol.
	 * @param protocol
	 *            The encryption protocol used in the SSL connection.
	 * @param provider
	 *            A {@link Provider} implementation to be used in {@link SSLContext}.
	 * @param caller
	 *            Android activity calling this method.
	 * @return A SSLSocketFactory object implementing <a href=
	 *         "https://tools.ietf.org/html/rfc5246">https://tools.ietf.org/html
	 *         /rfc5246</a> way of work using DNIe in TLS authentication.
	 * @throws GeneralSecurityException
	 *             When the JVM is unable to create the SSLSocketFactory.
	 */
	public static SSLSocketFactory getInstance(KeyStore keyStore, KeyStore trustedCAsKeyStore, KeyManagerPolicy policy, String protocol, Provider provider, Activity caller) throws GeneralSecurityException {

		// Rejects a null protocol or caller before any key manager is built. keyStore,
		// trustedCAsKeyStore and policy are not checked here; a null policy is replaced by a
		// default one inside DNIeKeyManager.
		ToolBox.notNull(protocol, caller);

		// A single key manager serves all client-certificate requests. Its caller activity is used
		// to show a selection dialog when the card offers several matching certificates.
		KeyManager[] dnieKM = new KeyManager[] { new DNIeKeyManager(keyStore, policy, caller) };

		ToolBox.notNull(protocol);

		// Uses the platform's default trust algorithm over the supplied CA keystore. Server
		// certificates are therefore checked only against trustedCAsKeyStore.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The standard TrustManagerFactory behaviour applies: a null keystore makes it fall back
		// to the platform's default trust anchors.
		tmf.init(trustedCAsKeyStore);

		// A null provider selects whichever installed provider is first to offer the protocol.
		SSLContext ctx = (provider == null) ? SSLContext.getInstance(protocol) :
			SSLContext.getInstance(protocol, provider);

		// A fresh SecureRandom is created on every call, so factories do not share a random
		// source.
		ctx.init(dnieKM, tmf.getTrustManagers(), new SecureRandom());

		// Every socket from this factory uses the key and trust managers set above.
		return ctx.getSocketFactory();
	}
}
