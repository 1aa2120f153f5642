package es.gob.torlelor.dniedroid.net.http.java;

import text.TextBuilder;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** 
  <p>Simple HTTP/HTTPS client to perform HTTP requests (e.g. 'GET' , 'POST')
  and retrieve the response</p>
  <p>Encoding of response will be checked on first analysis,
  then will be UTF-8 charset by default.</p> */
public class HTTPClient extends HTTPBase {

	/**
	 * Null keeps the connection's default socket factory; only a non-null value is applied before
	 * connecting.
	 */
	private SSLSocketFactory sslSocketFactory = null;  
	private final String url;
	private final String method;
	private Map<String, String> requestProperties = null;  
	private Object body = null;
	/**
	 * Charset used to write form bodies, kept apart from the inherited charset, which is used to
	 * read responses.
	 */
	private Charset charset2;

	
	/** <p>Builds an HTTP 'GET' client.</p>
	 * @param serverUrl Server URL
	 */
	public HTTPClient(final String serverUrl) {
		url = serverUrl;
		method = "GET";
	}

	
	@Override
	public byte[] getByteArrayResponse() throws IOException {
		// The stream may be null when neither the input nor the error stream is available, so the
		// null result passes through.
		final InputStream bais = getStreamResponse();
		if (bais != null) {
			return ToolBox.streamToByteArray(bais);
		}
		return null;
	}

	
	@Override
	public int getResponse() throws IOException {
		// getStreamResponse may return null, so close is called only on a non-null stream.
		final InputStream stream = getStreamResponse();
		// Close the stream to finish the connection
		if (stream != null) {
			stream.close();
		}
		return lastResponseCode;
	}

	
	@Override
	public InputStream getStreamResponse() throws IOException {
		// Create the connection
		final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Set request Method
		if (method.equalsIgnoreCase("get") || method.equalsIgnoreCase("post")) {
			conn.setRequestMethod(method.toUpperCase());
		} else {
			throw new IllegalArgumentException("Invalid method '" + method + "'.");
		}

		// certificate selection
		if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
		}

		// Request properties
		if (requestProperties != null) {
			for (final Map.Entry<String, String> entry : requestProperties.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		// Body
		if (body != null) {
			conn.setDoOutput(true);
			// A Map body is written as form data in charset2, which is set only by the Map
			// constructors; other constructors leave it null.
			if (body instanceof Map) {
				// Body content
				ToolBox.writePostDataToStream(conn.getOutputStream(), (Map<String, String>) body, 
						charset2 );
			} else if (body instanceof MultipartData) {
				// The Content-Type header must carry the same boundary that separates the parts,
				// so it is set from the same MultipartData.
				conn.setRequestProperty("Content-Type", ((MultipartData) body).getContentTypeProperty());
				final OutputStream outputStream = conn.getOutputStream();
				// finishData appends the closing boundary and closes the buffer, so a
				// MultipartData body can be sent only once.
				outputStream.write(((MultipartData) body).finishData());
				outputStream.flush();
				outputStream.close();
			}
		}

		// HTTP response. Will be not null because response is returned even if is not 200 (e.g. 404 - page not found)
		try {
			// The status is read even for error codes; a failure here, with no response, is logged
			// and thrown to the caller.
			lastResponseCode = conn.getResponseCode();
			responseHeaders = conn.getHeaderFields();
			if (!responseHeaders.isEmpty()) {
				final Charset customCharset = ToolBox.getEncondingFromHeaders(responseHeaders);
				// The response charset is replaced only when the headers name one, otherwise the
				// previous value stays.
				charset = customCharset == null ? charset : customCharset;
			}
		} catch (IOException e) {
			logger.error(TextBuilder.of("Connection response cannot be recovered.").append(e.getMessage()).toString());
			throw e;
		}

		// Trace the connection
		if (ShowConnectionTrace) {
			final String traceMessage = TextBuilder.of("HTTP response code ").append(lastResponseCode).append("(").
					append(statusText(lastResponseCode)).append(") from ")
					.append(url).append(".").toString();
			if (lastResponseCode == HttpsURLConnection.HTTP_OK) {
				logger.info(traceMessage);
			} else {
				logger.warn(traceMessage);
			}
		}	

		// InputStream. Will be null if response code is not OK (200) ...
		InputStream resultStream = null;
		try {
			// getInputStream throws for error statuses such as 404, which is why the error stream
			// is the fallback below.
			resultStream = conn.getInputStream();
		} catch (IOException e) {
			logger.error(TextBuilder.of("InputStream response cannot be recovered. InputStream error is returned. ").
					append(e.getMessage()).toString());
		}
		// ... then return ErrorStream
		return resultStream == null ? conn.getErrorStream() : resultStream;
	}

	
	@Override
	public String getStringResponse() throws IOException {
		return getStringResponse(null);
	}

	
	@Override
	public String getStringResponse(final Charset charset) throws IOException {
		final InputStream bais = getStreamResponse();
		if (bais != null) {
			// An explicit charset wins; null falls back to the charset found in the last response
			// headers.
			return ToolBox.streamToString(bais, charset == null ? this.charset : charset);
		}
		return null;
	}

	
	/**
	 * <p>Establishes request properties (headers parameters)</p>
	 * @param requestProperties Request headers.
	 * @return HTTPClient
	 */
	public HTTPClient setRequestProperties(final Map<String, String> requestProperties) {
		this.requestProperties = requestProperties;
		return this;
	}
	
	
	/**
	 * <p>Establishes secure socket for HTTPS connection.</p>
	 * @param ssf SSLSocketFactory for the connection
	 * @return HTTPClient
	 */
	public HTTPClient setSSLSocketFactory(final SSLSocketFactory ssf) {
		this.sslSocketFactory = ssf;
		return this;
	}

	
	/**
	 * Builds a client for the given URL and HTTP method.
	 * @param serverUrl Server URL
	 * @param method Method name, e.g. 'GET', 'POST'
	 */
	public HTTPClient(final String serverUrl, final String method) {
		url = serverUrl;
		this.method = method;
	}

	
	/** 
	 * Sets content for forms submits (method 'POST')
	 * @param serverUrl Server URL
	 * @param paramsMap Content of the form, as couples 'parameter name/value'
	 */
	public HTTPClient(final String serverUrl, final Map<String, String> paramsMap) {
		this(serverUrl, paramsMap, StandardCharsets.UTF_8);
	}
	
	
	/** 
	 * Sets for forms submits (method 'POST') the content and the request charset
	 * @param serverUrl Server URL
	 * @param paramsMap Content of the form, as couples 'parameter name/value'
	 * @param charset Charset used to write the form content
	 */
	public HTTPClient(final String serverUrl, final Map<String, String> paramsMap, final Charset charset) {
		url = serverUrl;
		method = "POST";
		// A null or empty map leaves body null, so the POST is sent without a body.
		body = paramsMap == null || paramsMap.isEmpty() ? null : paramsMap;
		// Sets only the request charset; responses are still read with the inherited charset.
		charset2 = charset;
	}

	
	/** 
	 * Sets content for multipart/form-data submits (method 'POST')
	 * @param serverUrl Server URL
	 * @param multipartData Multipart content of the form
	 */
	public HTTPClient(final String serverUrl, final MultipartData multipartData) {
		url = serverUrl;
		method = "POST";
		body = multipartData;
	}
}
