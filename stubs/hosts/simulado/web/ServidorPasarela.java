/*
 * Stand-in (see README) for the Cl@ve gateway (pasarela.clave.gob.es) with its AFIRMA identity
 * provider, and for a service provider that logs in through it; also an echo page (/eco) for the
 * library's HTTP clients. HTTPS on 127.0.0.1:443 (the hosts file points the gateway there) with a
 * certificate of its own that getConfianza() hands to the client. Each step checks the form that it
 * is sent (session token, chosen identity provider) and the SAML response answers the SAML request.
 */
package simulado.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import keys.ClavesTerminal;

public final class ServidorPasarela implements AutoCloseable {

	public static final String HOST = "pasarela.clave.gob.es"; //$NON-NLS-1$
	private static final String RAIZ = "https://" + HOST; //$NON-NLS-1$

	/** Peticiones recibidas: "MÉTODO ruta Referer". */
	public final List<String> recibidas = Collections.synchronizedList(new ArrayList<>());

	private final HttpsServer servidor;
	private final KeyStore confianza;
	/** Sesión de cada testigo: la petición SAML y el paso siguiente que se espera. */
	private final Map<String, String[]> sesiones = new ConcurrentHashMap<>();

	public ServidorPasarela() throws Exception {
		final KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$
		g.initialize(2048);
		final KeyPair par = g.generateKeyPair();
		final Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream( //$NON-NLS-1$
				ClavesTerminal.certificado("CN=" + HOST, par.getPublic(), "CN=" + HOST, par.getPrivate(), false, HOST))); //$NON-NLS-1$ //$NON-NLS-2$
		final KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		ks.load(null, null);
		ks.setKeyEntry("servidor", par.getPrivate(), new char[0], new Certificate[] { cert }); //$NON-NLS-1$
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, new char[0]);
		final SSLContext ctx = SSLContext.getInstance("TLS"); //$NON-NLS-1$
		ctx.init(kmf.getKeyManagers(), null, null);
		this.confianza = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		this.confianza.load(null, null);
		this.confianza.setCertificateEntry("pasarela", cert); //$NON-NLS-1$
		this.servidor = HttpsServer.create();
		// Otra prueba de la máquina puede tener aún el puerto: se espera a que lo deje
		for (int intento = 0; ; intento++) {
			try {
				this.servidor.bind(new InetSocketAddress("127.0.0.1", 443), 0); //$NON-NLS-1$
				break;
			}
			catch (final BindException e) {
				if (intento == 240) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		this.servidor.setHttpsConfigurator(new HttpsConfigurator(ctx));
		this.servidor.createContext("/", this::atender); //$NON-NLS-1$
		this.servidor.start();
	}

	/** Almacén con el certificado del servidor, en el que el cliente confía. */
	public KeyStore getConfianza() {
		return this.confianza;
	}

	public SSLSocketFactory getFabricaConfiable() throws Exception {
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(this.confianza);
		final SSLContext ctx = SSLContext.getInstance("TLS"); //$NON-NLS-1$
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}

	/** Página del proveedor de servicio que inicia el acceso con Cl@ve 2 (true) o con el Cl@ve anterior. */
	public static String paginaProveedor(final boolean clave2, final String peticionSaml) {
		return "<html><body><form id=\"loginClave\" method=\"post\" action=\"" + RAIZ //$NON-NLS-1$
				+ (clave2 ? "/Proxy2/ServiceProvider" : "/clave1/Proxy") + "\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + peticionSaml + "\"/></form></body></html>"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void close() {
		this.servidor.stop(0);
	}

	private void atender(final HttpExchange ex) throws IOException {
		final String ruta = ex.getRequestURI().getPath();
		this.recibidas.add(ex.getRequestMethod() + " " + ruta + " " + ex.getRequestHeaders().getFirst("Referer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final byte[] cuerpo = ex.getRequestBody().readAllBytes();
		if ("/eco".equals(ruta)) { //$NON-NLS-1$
			final String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")); //$NON-NLS-1$
			responder(ex, 200, "text/plain; Charset=UTF-8", ex.getRequestMethod() + " | " + tipo + " | " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ new String(cuerpo, StandardCharsets.UTF_8));
			return;
		}
		final Map<String, String> form = new HashMap<>();
		for (final String par : new String(cuerpo, StandardCharsets.UTF_8).split("&")) { //$NON-NLS-1$
			final int i = par.indexOf('=');
			if (i > 0) {
				form.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		final String pagina = paso(ruta, form);
		if (pagina == null) {
			responder(ex, 403, "text/html; charset=UTF-8", "<html><body>Paso no permitido</body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			responder(ex, 200, "text/html; charset=UTF-8", pagina); //$NON-NLS-1$
		}
	}

	/** Cada paso de la cadena: la página siguiente, o null si el formulario recibido no vale. */
	private String paso(final String ruta, final Map<String, String> form) {
		final String testigo = form.get("token"); //$NON-NLS-1$
		final String[] sesion = testigo == null ? null : this.sesiones.get(testigo);
		if (ruta.equals("/Proxy2/ServiceProvider") || ruta.equals("/clave1/Proxy")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (form.get("SAMLRequest") == null) { //$NON-NLS-1$
				return null;
			}
			final String nuevo = UUID.randomUUID().toString();
			if (ruta.startsWith("/Proxy2")) { //$NON-NLS-1$
				this.sesiones.put(nuevo, new String[] { form.get("SAMLRequest"), "/Proxy2/IdPSelected" }); //$NON-NLS-1$ //$NON-NLS-2$
				return formulario("name=\"idpRedirect\"", RAIZ + "/Proxy2/IdPSelected", nuevo, "<input name=\"idpSelected\" value=\"\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			this.sesiones.put(nuevo, new String[] { form.get("SAMLRequest"), "/clave1/Ciudadano" }); //$NON-NLS-1$ //$NON-NLS-2$
			return formulario("name=\"nationalRedirect\"", "/clave1/Ciudadano", nuevo, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (ruta.equals("/sp/Retorno")) { //$NON-NLS-1$
			final String respuesta = form.get("SAMLResponse"); //$NON-NLS-1$
			return respuesta == null ? null : "<html><body>Sesión iniciada: " //$NON-NLS-1$
					+ new String(Base64.getDecoder().decode(respuesta), StandardCharsets.UTF_8) + "</body></html>"; //$NON-NLS-1$
		}
		if (sesion == null || !ruta.equals(sesion[1])) {
			return null;
		}
		switch (ruta) {
		case "/Proxy2/IdPSelected": //$NON-NLS-1$
			if (!"AFIRMA".equals(form.get("idpSelected"))) { //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			return siguiente(sesion, "/Afirma/Login", formulario("name=\"redirectForm\"", RAIZ + "/Afirma/Login", testigo, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		case "/Afirma/Login": //$NON-NLS-1$
			return siguiente(sesion, "/Proxy2/AfirmaResponse", formulario("name=\"redirectForm\"", RAIZ + "/Proxy2/AfirmaResponse", testigo, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		case "/Proxy2/AfirmaResponse": //$NON-NLS-1$
			return siguiente(sesion, "", "<html><body><form name=\"redirectForm\" method=\"post\" action=\"" + RAIZ + "/sp/Retorno\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "<input name=\"SAMLResponse\" value=\"" + respuestaSaml(sesion[0]) + "\"/></form></body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
		case "/clave1/Ciudadano": //$NON-NLS-1$
			return siguiente(sesion, "/clave1/Afirma", formulario("id=\"AuthenticateCitizen\"", "/clave1/Afirma", testigo, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		case "/clave1/Afirma": //$NON-NLS-1$
			return siguiente(sesion, "/clave1/Respuesta", formulario("id=\"prepareResponseAfirma\"", "/clave1/Respuesta", testigo, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		case "/clave1/Respuesta": //$NON-NLS-1$
			return siguiente(sesion, "", "<html><body><form name=\"redirectForm\" method=\"post\" action=\"#\">" //$NON-NLS-1$ //$NON-NLS-2$
					+ "<input type=\"hidden\" id=\"redirectTo\" value=\"" + RAIZ + "/sp/Retorno\"/>" //$NON-NLS-1$ //$NON-NLS-2$
					+ "<input name=\"SAMLResponse\" value=\"" + respuestaSaml(sesion[0]) + "\"/></form></body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
		default:
			return null;
		}
	}

	private static String siguiente(final String[] sesion, final String ruta, final String pagina) {
		sesion[1] = ruta;
		return pagina;
	}

	private static String respuestaSaml(final String peticion) {
		return Base64.getEncoder().encodeToString(("<samlp:Response InResponseTo=\"" + peticion + "\" Status=\"Success\" Idp=\"AFIRMA\"/>") //$NON-NLS-1$ //$NON-NLS-2$
				.getBytes(StandardCharsets.UTF_8));
	}

	private static String formulario(final String atributo, final String accion, final String testigo, final String mas) {
		return "<html><body><form " + atributo + " method=\"post\" action=\"" + accion + "\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "<input type=\"hidden\" name=\"token\" value=\"" + testigo + "\"/>" + mas + "</form></body></html>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static void responder(final HttpExchange ex, final int codigo, final String tipo, final String texto) throws IOException {
		final byte[] datos = texto.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo); //$NON-NLS-1$
		ex.sendResponseHeaders(codigo, datos.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(datos);
		}
	}
}
