/*
 * Stand-in (see README) for a web server that authenticates its clients by certificate (as the AFIRMA
 * identity provider does with the DNIe): TLS on a free loopback port, requiring a client certificate
 * issued by the CA it is given; to each client it answers with the name in that certificate.
 */
package simulado.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import keys.ClavesTerminal;

public final class ServidorTlsCliente implements AutoCloseable {

	private final SSLServerSocket socket;
	private final KeyStore confianza;

	public ServidorTlsCliente(final X509Certificate caClientes) throws Exception {
		final KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$
		g.initialize(2048);
		final KeyPair par = g.generateKeyPair();
		final Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream( //$NON-NLS-1$
				ClavesTerminal.certificado("CN=localhost", par.getPublic(), "CN=localhost", par.getPrivate(), false, "localhost"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		ks.load(null, null);
		ks.setKeyEntry("servidor", par.getPrivate(), new char[0], new Certificate[] { cert }); //$NON-NLS-1$
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, new char[0]);
		final KeyStore cas = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		cas.load(null, null);
		cas.setCertificateEntry("ca", caClientes); //$NON-NLS-1$
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(cas);
		final SSLContext ctx = SSLContext.getInstance("TLS"); //$NON-NLS-1$
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		this.socket = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		this.socket.setNeedClientAuth(true);
		this.confianza = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		this.confianza.load(null, null);
		this.confianza.setCertificateEntry("servidor", cert); //$NON-NLS-1$
		final Thread hilo = new Thread(this::atender, "ServidorTlsCliente"); //$NON-NLS-1$
		hilo.setDaemon(true);
		hilo.start();
	}

	public int getPuerto() {
		return this.socket.getLocalPort();
	}

	/** Almacén con el certificado del servidor, en el que el cliente confía. */
	public KeyStore getConfianza() {
		return this.confianza;
	}

	private void atender() {
		while (!this.socket.isClosed()) {
			try (SSLSocket cliente = (SSLSocket) this.socket.accept()) {
				cliente.startHandshake();
				final X509Certificate cert = (X509Certificate) cliente.getSession().getPeerCertificates()[0];
				final OutputStream out = cliente.getOutputStream();
				// The answer is a bare text line sent without reading any request, not an HTTP
				// response as a web server would give.
				out.write(("Hola, " + cert.getSubjectX500Principal().getName() + "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
				out.flush();
			}
			catch (final IOException e) {
				// Cliente sin certificado válido o conexión cerrada: se atiende al siguiente
			}
		}
	}

	@Override
	public void close() throws IOException {
		this.socket.close();
	}
}
