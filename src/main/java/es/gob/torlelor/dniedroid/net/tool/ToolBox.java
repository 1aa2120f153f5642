package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for host checks, HTTP form encoding, stream reading and writing, and loading
 * trust stores from raw resources.
 */
public class ToolBox {

	/**
	 * Format used by the overloads that take no explicit keystore type.
	 */
	public static final String DEFAULT_TRUSTED_KEYSTORE_TYPE = "BKS";

	/**
	 * Provider name used by those same overloads. It must be registered before loading, or
	 * getInstance throws NoSuchProviderException.
	 */
	public static final String DEFAUTL_TRUSTED_KEYSTORE_PROVIDER = "BC";

	/**
	 * Resolves a host on a separate thread so the caller can give up after a timeout.
	 */
	private static final class HostResolver implements Runnable {

		private InetAddress address;
		private final String host;


		public HostResolver(String host)
		{
			this.host = host;
		}

		/**
		 * Synchronized so the value written by the resolver thread is visible to the caller's
		 * thread.
		 */
		public final synchronized InetAddress getAddress()
		{
			return this.address;
		}

		@Override
		public final void run() {

			try
			{
				// Can block for a long time. That is why it runs off the caller's thread.
				InetAddress result = InetAddress.getByName(this.host);
				synchronized(this)
				{
					this.address = result;
				}
			}
			catch (UnknownHostException e)
			{
				// Leaves address as null, which the caller reads as unreachable.
				this.address = null;
			}
		}
	}

	private ToolBox(){
	}

	/**
	 * Comprueba si el host pasado está resolviéndose en una dirección válida o no. Si no, se lanza una excepción. 
	 * A pesar de no ser una manera completamente fiable para comprobar si un host está accesible, si que puede ser útil 
	 * para detectar casos donde el host fuera inexistente.
	 * @param host Nombre de host a comprobar.
	 * @param maxQuerySeconds Máximo tiempo para intentar la resolución de dirección. En segundos. Si se da un valor nulo (0), se usarán 10 seg como valor predeterminado. 
	 * @throws UnknownHostException No se ha conseguido resolver la dirección del host requerido.
	 */
	public static void checkHostAvailable(String host, int maxQuerySeconds) throws UnknownHostException {

		// Fails fast on a null host, before any thread is started.
		notNull(host);
		
		// La resolución se hace en un hilo aparte para poder limitar el tiempo de espera.
		HostResolver helper = new HostResolver(host);
		// The thread is never interrupted or stopped. After a timeout it keeps running until the
		// lookup finishes.
		Thread resolverThread = new Thread(helper);
		resolverThread.start();

		// Tiempo máximo de espera en milisegundos
		long timeoutMillis = (maxQuerySeconds == 0) ? 10000L : maxQuerySeconds * 1000;

		try {
			// Returns when the lookup ends or the timeout passes, whichever happens first.
			resolverThread.join(timeoutMillis);

		} catch (InterruptedException ie) {
			// An interrupt is reported the same way as an unresolvable host.
			throw new UnknownHostException( "Host resolution was interrupted." + (ie==null? "" : " " + ie.getMessage()));
		}

		// A lookup still running at the timeout also leaves address null, so it counts as
		// unreachable.
		if (helper.getAddress() == null)
			throw new UnknownHostException( "Host is not reachable.");
	}


	/**
	 * Extrae el encoding de charset contenido en un array de Headers containiéndo propiedades del encabezado 
	 * de una respuesta HTTP de un servidor web.
	 * @param headers Mapeado donde se tiene cada uno de los valores de las propiedades contenidas como Headers.
	 * @return Juego de caracteres facilitado por la entidad dentro del array de propiedades recibido. Será nulo si no se ha
	 *     establecido valor alguno.
	 */
	public static Charset getEncondingFromHeaders(Map<String, List<String>> headers) {

		String attachmentValue;

		// Only the exact key "Content-Type" is looked up, so the match on the header name is
		// case-sensitive.
		final List<String> attachmentRequests = headers.get("Content-Type");

		if(attachmentRequests != null && !attachmentRequests.isEmpty()) {

			for(final String req : attachmentRequests){

				// The parameter name is matched in any case ("charset=", "Charset=").
				if(req.toLowerCase().contains("charset=")){

					// Example: "text/html; charset=UTF-8; x=y" gives "charset=UTF-8; x=y".
					attachmentValue = req.substring(req.toLowerCase().indexOf("charset="));
					int index;

					// The charset value ends at the next ';' or at the end of the string.
					if ( ( index = attachmentValue.indexOf(";") ) == -1 )
						index = attachmentValue.length();

					// The first header value that has a charset wins. An unknown or badly formed
					// name throws an unchecked exception from Charset.forName.
					return Charset.forName(attachmentValue.substring("charset=".length(), index));


				}

			}
		}

		return null;
	}
	
	/**
	 * Recupera un almacén de confianza de tipo BKS (proveedor BC) y sin contraseña desde un recurso raw de la aplicación.
	 * @param resourceId Identificador del recurso Android donde se ha ubicado el fichero keystore.
	 * @param caller Contexto que realiza la llamada para extraer el almacén de confianza.
	 * @return Almacén de confianza cargado.
	 * @throws NoSuchProviderException Si no se encuentra el proveedor de acceso al almacén de claves.
	 * @throws KeyStoreException Si ocurre algún error al instanciar el almacén de claves.
	 * @throws CertificateException Si ocurre algún error al cargar los certificados del almacén de claves.
	 * @throws NoSuchAlgorithmException Si el algoritmo criptográfico utilizado es incorrecto.
	 * @throws IOException Si ocurre un error al recuperar el fichero de claves de la aplicación.
	 */
	public static KeyStore getKeyStoreFromResource(int resourceId, Context caller) throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException{
		// Loads with an empty password using the default type and provider.
		return ToolBox.getKeyStoreFromResource(resourceId, "", ToolBox.DEFAULT_TRUSTED_KEYSTORE_TYPE, ToolBox.DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, caller);
	}

	/**
	 * Codifica los valores de una tabla de pares clave-valor como una cadena con los campos url-encoded.
	 * Se suele utilizar en escenarios en los que se realiza una invocación de tipo POST HTTP, por que este
	 * formato es el más typical para este tipo de llamadas.
	 * @param dataToProvide Valores de los campos clave-valor.
	 * @param charset Codificación con la que tratarán los campos en la codificación URL.
	 * @return Cadena me datos url encoded.
	 * @throws UnsupportedEncodingException Si el juego de caracteres no está soportado.
	 */
	public static String getURLEncodedStringData(Map<String, String> dataToProvide, Charset charset) throws IOException {

		// Only the map and charset are checked. A null value in the map would throw on isEmpty
		// below.
		notNull(dataToProvide, charset);

		boolean first = true;

		final StringBuilder dataStringParams = new StringBuilder();

		for (Map.Entry<String, String> entry : dataToProvide.entrySet()) {

			// Puts '&' between pairs, but not before the first one.
			if (first)
				first = false;
			else
				dataStringParams.append("&");

			// Keys are always encoded, even when empty.
			dataStringParams.append(URLEncoder.encode(entry.getKey(), charset.name()));

			dataStringParams.append("=");

			// Los valores vacíos se dejan sin codificar
			if(!entry.getValue().isEmpty()){
				// Example: {"a":"x y","b":""} gives "a=x+y&b=" (pair order follows the map's
				// iteration order).
				dataStringParams.append(URLEncoder.encode(entry.getValue(), charset.name()));
			}
		}

		return dataStringParams.toString();
	}

	/**
	 * Valida una lista de referencias contra un nulo y lanza un runtime-exception en caso de que sea así.
	 * Es una versión simplificada de la validación de parámetros.
	 * @param args Argumentos a validar.
	 */

	public static void notNull(Object... args) {

		// The first null found throws. Passing no arguments never throws.
		for ( Object param : args )
			if ( param == null )
				throw new IllegalArgumentException( "Argument == null" );
	}

	/**
	 * Recupera el contenido de un stream en forma de array de bytes.
	 * @param inputStream Stream con la información.
	 * @return Array de bytes con el independientemente del tipo del contenido.
	 * @throws IOException Cuando no se puede acceder satisfactoriamente al contenido del objeto InputStream como
	 *     consecuencia de cualquier error en su acceso.
	 */
	public static byte[] streamToByteArray(InputStream inputStream) throws IOException {

		notNull(inputStream);

		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// Reads in 4 KB chunks until end of stream.
		final byte[] buffer = new byte[4096];

		for(int bytesRead = 0; ((bytesRead = inputStream.read(buffer)) != -1 );)
			outputStream.write(buffer, 0, bytesRead);

		// Closes the caller's stream, but only on success. If a read fails, the stream stays open.
		inputStream.close();

		outputStream.flush();
		outputStream.close();

		return outputStream.toByteArray();
	}

	/**
	 * Recupera el contenido de un stream de entrada como una cadena de texto codificada con UTF-8.
	 * @param inputStream Stream con información textual.
	 * @return Cadena con el contenido del stream.
	 * @throws IOException Cuando no se puede acceder a la información del objeto InputStream como
	 *     consecuencia de cualquier error en su acceso.
	 */
	public static String streamToString(InputStream inputStream) throws IOException {

		// Line breaks are kept, as in the overload this calls.
		return streamToString(inputStream, StandardCharsets.UTF_8);
	}

	/**
	 * Escribe en un {@linkplain OutputStream} un formulario POST con parámetros y valores 
	 * codificado en formato URL/UTF-8.
	 * @param outputStream Stream de salida por el que se envía el formulario.
	 * @param formData Datos del formulario.
	 * @throws IOException Si ocurre un error al escribir en el stream.
	 */
	public static void writePostDataToStream(OutputStream outputStream, Map<String, String> formData) throws IOException {

		// Encodes and writes as UTF-8, then closes the stream.
		writePostDataToStream(outputStream, formData, StandardCharsets.UTF_8);
	}

	public static KeyStore getKeyStoreFromResource(final int resourceId, final String caPassword, final Context caller) throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException{
		// Uses the default type and provider with the given password. A null password throws on
		// toCharArray.
		return ToolBox.getKeyStoreFromResource(resourceId, caPassword, ToolBox.DEFAULT_TRUSTED_KEYSTORE_TYPE, ToolBox.DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, caller);
	}

	/**
	 * Recupera un objeto de tipo KeyStore desde un recurso raw de la aplicación.
	 * 
	 * @param keyStoreResourceId Identificador del recurso Android donde se ha ubicado el fichero keystore.
	 * @param caPassword Contraseña del keystore, si la tuviera.
	 * @param type Formato de keystore.
	 * @param provider Nombre del proveedor de criptografía, o nulo para usar el predeterminado.
	 * @param caller Contexto que ejecuta la llamada.
	 * @return Dispositivo criptográfico KeyStore abierto y disponible para su uso.
	 * @throws NoSuchProviderException Si no se encuentra el proveedor indicado.
	 * @throws KeyStoreException Si ocurre algún error al instanciar el almacén de claves.
	 * @throws CertificateException Si ocurre algún error al cargar los certificados del almacén de claves.
	 * @throws NoSuchAlgorithmException Si el algoritmo criptográfico utilizado es incorrecto.
	 * @throws IOException Si ocurre un error al leer el recurso.
	 */
	public static KeyStore getKeyStoreFromResource(
			final int keyStoreResourceId, 
			final String caPassword,
			final String type,
			final String provider,
			final Context caller
			) throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException{

		// Only caller is checked. A null caPassword fails on toCharArray, and a null type fails in
		// KeyStore.getInstance.
		notNull(caller);

		try{

			// Cargamos el almacén (keyStore) y recuperamos los certificados
			// Es importante que antes se haya incluido el proveedor de JCE (BC)
			final KeyStore keyStore = (provider == null)? 
					KeyStore.getInstance(type) : 
						KeyStore.getInstance(type, provider);

			// Opens the keystore file from the app's raw resources.
			final InputStream is = caller.getResources().openRawResource(keyStoreResourceId);

			// If load throws, the stream below is not closed.
			keyStore.load(is, caPassword.toCharArray());

			is.close();

			return keyStore;			
		}catch( NoSuchProviderException nspee ) {
			// The message always names BC, even when some other provider was requested.
			throw new NoSuchProviderException( "BC JCE provider must be added. " + nspee.getMessage() );
		}
	}

	/**
	 * Escribe en un {@linkplain OutputStream} un formulario POST con parámetros y valores
	 * codificado en formato URL/UTF-8.
	 * 
	 * @param outputStream Stream de salida por el que se envía el formulario.
	 * @param formData Cadena con los datos del formulario, codificados en formato URL/UTF-8.
	 * @throws IOException Si ocurre un error al escribir en el stream.
	 */
	public static void writePostDataToStream(OutputStream outputStream, String formData) throws IOException {

		// Writes the string as UTF-8 and closes the stream.
		writePostDataToStream(outputStream, formData, StandardCharsets.UTF_8);
	}

	/**
	 * Recupera el contenido de un stream de entrada como una cadena de texto.
	 * @param inputStream Stream con información textual.
	 * @param encoding Codificación de caracteres a utilizar para recuperar el texto contenido en el stream de entrada
	 *     o manejado, habitualmente, a través del Content-Type.
	 * @return Cadena con el contenido del stream.
	 * @throws IOException Cuando no se puede acceder a la información del objeto InputStream como
	 *     consecuencia de cualquier error en su acceso.
	 */
	public static String streamToString(InputStream inputStream, Charset encoding) throws IOException {

		notNull(inputStream, encoding);

		final StringBuilder resultBuilder = new StringBuilder();

		// try-with-resources also closes the underlying stream when reading fails.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, encoding))) {

			final char[] buffer = new char[4096];
			int charsRead;

			// Reads raw characters, so line terminators are kept as they are.
			while ((charsRead = br.read(buffer)) != -1) {
				resultBuilder.append(buffer, 0, charsRead);
			}

			// Explicit close on the success path; closing an already-closed stream again is
			// harmless.
			inputStream.close();
		}

		return resultBuilder.toString();
	}

	/**
	 * Escribe en un {@linkplain OutputStream} un formulario POST con parámetros y valores
	 * codificado en formato URL con el juego de caracteres indicado.
	 * 
	 * @param outputStream Stream de salida por el que se envía el formulario.
	 * @param formData Datos del formulario.
	 * @param contentTypeCharset Juego de caracteres utilizado en la codificación del Content-Type.
	 * @throws IOException Si ocurre un error al escribir en el stream.
	 */
	public static void writePostDataToStream(OutputStream outputStream, Map<String, String> formData, Charset contentTypeCharset) throws UnsupportedEncodingException, IOException {

		notNull(outputStream, formData, contentTypeCharset);

		// Encodes with the same charset that is used to write the bytes.
		writePostDataToStream(outputStream, getURLEncodedStringData(formData, contentTypeCharset), contentTypeCharset);
	}

	/**
	 * Escribe en un {@linkplain OutputStream} un formulario POST ya codificado,
	 * usando el juego de caracteres indicado.
	 * 
	 * @param outputStream Stream de salida por el que se envía el formulario.
	 * @param formData Cadena con los datos del formulario, codificados en formato URL.
	 * @param contentTypeCharset Juego de caracteres utilizado en la codificación del Content-Type.
	 * @throws UnsupportedEncodingException Si el juego de caracteres no está soportado.
	 * @throws IOException Si ocurre un error al escribir en el stream.
	 */
	public static void writePostDataToStream(OutputStream outputStream, String formData, Charset contentTypeCharset) throws UnsupportedEncodingException, IOException {

		notNull(outputStream, formData, contentTypeCharset);

		// Wraps the caller's stream; closing the writer also closes it.
		final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, contentTypeCharset));

		writer.write(formData);
		writer.flush();
		// Once the writer is closed, outputStream is already closed. The flush and close below
		// rely on the stream tolerating calls after close.
		writer.close();

		outputStream.flush();
		outputStream.close();
	}
}
