/*
 * Exercises the library's HTTP clients and its Cl@ve login flow against a simulated gateway that
 * is started once for the whole class. Each request goes to the gateway's echo path or to a
 * provider page it serves, and passes the gateway's socket factory so the TLS handshake is made
 * with it. The assertions read the echoed text, which, judging by the checks, starts with the
 * method and ends with the body after " | ". The gateway also records the requests it receives,
 * and the Cl@ve test inspects that record after its loop.
 */
package es.gob.torlelor.dniedroid.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.java.MultipartData;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import simulado.web.ServidorPasarela;

/** Clientes HTTP de la librería y acceso con Cl@ve, contra la pasarela simulada. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpYClaveTest {

	private static ServidorPasarela pasarela;
	/**
	 * Every HTTP check goes to this path on the gateway's host, and each reply is read as an echo
	 * of the request.
	 */
	private static final String ECO = "https://" + ServidorPasarela.HOST + "/eco";

	@BeforeClass
	public static void arrancar() throws Exception {
		// Started once before any test and shared by both tests, so the requests it records
		// accumulate across them.
		pasarela = new ServidorPasarela();
	}

	@AfterClass
	public static void parar() {
		// Closes the gateway after the last test of the class.
		pasarela.close();
	}

	@Test
	public void losClientesEnvianYRecibenPorHttps() throws Exception {
		final HTTPClient get = new HTTPClient(ECO).setSSLSocketFactory(pasarela.getFabricaConfiable());
		final String eco = get.getStringResponse();
		// A request built with no fields goes out as GET, so the echo opens with that method.
		assertTrue(eco, eco.startsWith("GET | "));
		assertEquals(200, get.getLastResponse());

		final Map<String, String> campos = new LinkedHashMap<>();
		campos.put("nombre", "José Luis");
		final String formulario = new HTTPClient(ECO, campos).setSSLSocketFactory(pasarela.getFabricaConfiable()).getStringResponse();
		// The field is form-encoded in UTF-8: é becomes its two bytes %C3%A9 and the space becomes
		// +, which gives Jos%C3%A9+Luis.
		assertTrue(formulario, formulario.endsWith(" | nombre=Jos%C3%A9+Luis"));

		final File fichero = File.createTempFile("adjunto", ".txt");
		Files.write(fichero.toPath(), "contenido del fichero".getBytes(StandardCharsets.UTF_8));
		// All parts share one boundary, and it is read back from this object to check the
		// Content-Type the server saw.
		final MultipartData partes = new MultipartData(StandardCharsets.UTF_8);
		partes.addPart("campo", "valor");
		partes.addPart("fichero", fichero);
		final String multiparte = new HTTPClient(ECO, partes).setSSLSocketFactory(pasarela.getFabricaConfiable()).getStringResponse();
		assertTrue(multiparte, multiparte.contains("multipart/form-data; boundary=" + partes.getBoundary()));
		assertTrue(multiparte, multiparte.contains("name=\"campo\"") && multiparte.contains("valor") && multiparte.contains("contenido del fichero"));
		// La respuesta conserva sus saltos de línea
		assertTrue(multiparte, multiparte.contains("\r\n\r\nvalor\r\n"));

		// Con juego de caracteres, el valor se codifica una sola vez
		final String ok = OkHTTPClient.getBuilder(pasarela.getFabricaConfiable()).setTrustCertStore(pasarela.getConfianza()).build()
				.setRequest(new OkHTTPClient.RequestBuilder(ECO).setMethod("POST").addParam("texto", "a b")
						.setEncodeCharsetParams(StandardCharsets.UTF_8)).getStringResponse();
		// With the charset set, the space becomes %20 and is not encoded a second time, which
		// would give %2520.
		assertTrue(ok, ok.startsWith("POST | ") && ok.endsWith(" | texto=a%20b"));
		// Con un fichero, el texto va tal cual en su parte
		final String okPartes = OkHTTPClient.getBuilder(pasarela.getFabricaConfiable()).setTrustCertStore(pasarela.getConfianza()).build()
				.setRequest(new OkHTTPClient.RequestBuilder(ECO).setMethod("POST").addParam("texto", "a b").addFileParam("fichero", fichero)
						.setEncodeCharsetParams(StandardCharsets.UTF_8)).getStringResponse();
		// Once a file is added the request is multipart, so the text field appears raw between the
		// blank line after its part headers and the CRLF that closes the part.
		assertTrue(okPartes, okPartes.contains("\r\n\r\na b\r\n"));

		// Sin servidor que responda, la petición falla en lugar de dar una respuesta
		assertThrows(IOException.class, () -> new HTTPClient("https://" + ServidorPasarela.HOST + ":1/eco")
				.setSSLSocketFactory(pasarela.getFabricaConfiable()).getResponse());

		// The charset parameter is matched regardless of its letter case, written here as Charset.
		assertEquals(StandardCharsets.ISO_8859_1, ToolBox.getEncondingFromHeaders(
				Collections.singletonMap("Content-Type", Collections.singletonList("text/html; Charset=ISO-8859-1"))));
	}

	@Test
	public void clavePasaPorLaPasarelaHastaLaRespuestaSaml() throws Exception {
		// Runs the same flow for both values of the flag passed to the provider page, each with
		// its own request ID, so each SAML reply must echo PETICION-true or PETICION-false.
		for (final boolean clave2 : new boolean[] { true, false }) {
			final ClaveAuthentication.ClaveBean resultado = new ClaveAuthentication.Builder(
					ServidorPasarela.paginaProveedor(clave2, "PETICION-" + clave2), "id", "loginClave", RuntimeEnvironment.getApplication())
					.setSSLSocketFactory(pasarela.getFabricaConfiable()).build().doClave();
			assertEquals(200, resultado.getResponseCode());
			assertTrue(resultado.getStringResponse(), resultado.getStringResponse().contains(
					"Sesión iniciada: <samlp:Response InResponseTo=\"PETICION-" + clave2 + "\" Status=\"Success\" Idp=\"AFIRMA\"/>"));
		}
		// Checked after the loop against the requests recorded over both runs, so one matching
		// entry is enough to pass.
		assertTrue(pasarela.recibidas.toString(), pasarela.recibidas.contains("POST /Proxy2/ServiceProvider https://pasarela.clave.gob.es/"));
	}
}
