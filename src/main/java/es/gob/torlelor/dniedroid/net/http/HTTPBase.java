package es.gob.torlelor.dniedroid.net.http;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;

import logging.ErrorReporter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;

/**
 * Clase padre de todos los Clientes HTTP.
 * Actualmente se puede utilizar la implementacion "es.gob.torlelor.dniedroid.net.http.java.HTTPClient"
 * o "es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient".
 */
public abstract class HTTPBase {

	
	protected static final ErrorReporter logger = new ErrorReporter("HTTPClient");
	public static boolean ShowConnectionTrace=false;

	/**
	 * Sets a JVM-wide property, so it affects every TLS client connection in the process created
	 * after the call, not only this client.
	 */
	public static void SetTlsClientCompatibleAlgorithm() {
		try {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {

					System.setProperty("jdk.tls.client.SignatureSchemes", "rsa_pkcs1_sha1, rsa_pkcs1_sha256, rsa_pkcs1_sha384, rsa_pkcs1_sha512");
					return null;
				}
			});
		} catch (RuntimeException e) {
			// A failure is only logged; connections then use the default signature schemes.
			logger.error("Failed to get system property: " + e.getMessage());
		}
	}

	/** Indica el estado de conexion al servidor.
     */
	protected int lastResponseCode = -1;

	/** Codificacion de caracteres para la respuesta. */
	protected Charset charset = StandardCharsets.UTF_8;

	/** Cabeceras recibidas en la respuesta. */
	protected Map<String,List<String>> responseHeaders = null;
	

	/**
	 * Returns an empty string for codes without a known constant.
	 */
	protected static String statusText(int code) {
		switch (code) {
		case HttpURLConnection.HTTP_ACCEPTED:
			return "ACCEPTED";
		case HttpURLConnection.HTTP_BAD_GATEWAY:
			return "BAD_GATEWAY";
		case HttpURLConnection.HTTP_BAD_METHOD:
			return "BAD_METHOD";
		case HttpURLConnection.HTTP_BAD_REQUEST:
			return "BAD_REQUEST";
		case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			return "CLIENT_TIMEOUT";
		case HttpURLConnection.HTTP_CONFLICT:
			return "CONFLICT";
		case HttpURLConnection.HTTP_CREATED:
			return "CREATED";
		case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
			return "ENTITY_TOO_LARGE";
		case HttpURLConnection.HTTP_FORBIDDEN:
			return "FORBIDDEN";
		case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
			return "GATEWAY_TIMEOUT";
		case HttpURLConnection.HTTP_GONE:
			return "GONE";
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			return "INTERNAL_ERROR";
		case HttpURLConnection.HTTP_LENGTH_REQUIRED:
			return "LENGTH_REQUIRED";
		case HttpURLConnection.HTTP_MOVED_PERM:
			return "MOVED_PERM";
		case HttpURLConnection.HTTP_MOVED_TEMP:
			return "MOVED_TEMP";
		case HttpURLConnection.HTTP_MULT_CHOICE:
			return "MULT_CHOICE";
		case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
			return "NOT_ACCEPTABLE";
		case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
			return "NOT_AUTHORITATIVE";
		case HttpURLConnection.HTTP_NOT_FOUND:
			return "NOT_FOUND";
		case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
			return "NOT_IMPLEMENTED";
		case HttpURLConnection.HTTP_NOT_MODIFIED:
			return "NOT_MODIFIED";
		case HttpURLConnection.HTTP_NO_CONTENT:
			return "NO_CONTENT";
		case HttpURLConnection.HTTP_OK:
			return "OK";
		case HttpURLConnection.HTTP_PARTIAL:
			return "PARTIAL";
		case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
			return "PAYMENT_REQUIRED";
		case HttpURLConnection.HTTP_PRECON_FAILED:
			return "PRECON_FAILED";
		case HttpURLConnection.HTTP_PROXY_AUTH:
			return "PROXY_AUTH";
		case HttpURLConnection.HTTP_RESET:
			return "RESET";
		case HttpURLConnection.HTTP_SEE_OTHER:
			return "SEE_OTHER";
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			return "UNAUTHORIZED";
		case HttpURLConnection.HTTP_UNAVAILABLE:
			return "UNAVAILABLE";
		case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
			return "HTTP_UNSUPPORTED_TYPE";
		case HttpURLConnection.HTTP_USE_PROXY:
			return "USE_PROXY";
		case HttpURLConnection.HTTP_VERSION:
			return "VERSION";
		case HttpURLConnection.HTTP_REQ_TOO_LONG:
			return "REQ_TOO_LONG";
		default:
	}
	return ""; //$NON-NLS-1$
}

	/** Obtiene el c&oacute;digo de la &uacute;ltima respuesta del servidor.
	 * @return C&oacute;digo de la &uacute;ltima respuesta HTTP del servidor.
	 * @throws IOException Si no se encuentra operativa una conexión o si el servidor no devuelve una respuesta HTTP.
	 */
	public int getLastResponse() throws IOException {
		// Only HTTPClient instances reject the call before a response; other subclasses return
		// minus one.
		if (lastResponseCode == -1 && this instanceof HTTPClient){
			throw new IOException("Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods."); //$NON-NLS-1$
		}
		return lastResponseCode;
	}

	/** Obtiene las cabeceras de la ˙ltima respuesta recibida desde el servidor.
	 * @return Cabeceras de la respuesta.
	 * @throws IOException Si no se encuentra operativa una conexión o si el servidor no devuelve una respuesta HTTP.
	 */
	public Map<String,List<String>> getResponseHeaders() throws IOException {
		if (lastResponseCode == -1 && this instanceof HTTPClient){
			throw new IOException("Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods."); //$NON-NLS-1$
		}
		return this.responseHeaders;
	}
	
	/** Obtiene una respuesta del servidor a partir de los datos enviados.
	 * @return 	Respuesta.
	 * @throws IOException Cuando hay problemas de comunicaci&oacute;n.
	 */
	public abstract int getResponse () throws IOException;

	/** Obtiene el contenido de la ˙ltima respuesta recibida como secuencia.
	 * @return Contenido de la respuesta.
	 * @throws IOException Si no se encuentra operativa una conexión o si el servidor no devuelve una respuesta HTTP.
	 */
	public abstract InputStream getStreamResponse () throws IOException;

	/** Obtiene el contenido de una respuesta por parte del servidor como cadena de texto.
	 * @return Contenido de la respuesta.
	 * @throws IOException Cuando hay problemas de comunicaci&oacute;n.
	 */
	public abstract String getStringResponse() throws IOException;

	/** Obtiene el contenido de la ˙ltima respuesta recibida como cadena de texto y forzando un <i>charset</i>.
	 * @param c <i>charset</i> que se aplicar&aacute; al cargar la cadena de texto.
	 * @return Contenido de la respuesta.
	 * @throws IOException Si no se encuentra operativa una conexión o si el servidor no devuelve una respuesta HTTP.
	 */
	public abstract String getStringResponse(final Charset c) throws IOException;

	/** Obtiene el contenido de la ˙ltima respuesta recibida como array de bytes.
	 * @return 	Array con el contenido de la respuesta.
	 * @throws IOException Si no se encuentra operativa una conexión o si el servidor no devuelve una respuesta HTTP.
	 */
	public abstract byte[] getByteArrayResponse() throws IOException;
}
