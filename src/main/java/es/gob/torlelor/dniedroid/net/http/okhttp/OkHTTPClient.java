package es.gob.torlelor.dniedroid.net.http.okhttp;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** 
  <p>Simple HTTP/HTTPS client to perform HTTP requests (e.g. 'GET' , 'POST')
  and retrieve the response</p>
  <p>Encoding of response will be checked on first analysis,
  then will be UTF-8 charset by default.</p> */
public class OkHTTPClient extends HTTPBase {

	/** Cookies, etc. */
	public static CookieManager _cookieManager;	
	/** The client */
	private final OkHttpClient client;
	/** <p>Request for 'OkHTTPClient'.</p>
	 * @see OkHTTPClient.RequestBuilder */
	private RequestBuilder.RequestSpec requestSpec = null;


	private OkHTTPClient(final OkHttpClient client) {
		this.client = client;
	}

	
	/**
	 * Sends the request and reads the response body.
	 * @param responseType 1: none, 2: String, 3: byte[], 4: InputStream
	 * @param requestSpec Request to send
	 * @return Response body in the requested form, or null
	 */
	private Object performRequest(final int responseType, final RequestBuilder.RequestSpec requestSpec) throws IOException {
		
		// Checks the field, not the parameter; both hold the same spec when called from the public
		// methods.
		if (this.requestSpec == null) {
			throw new IllegalArgumentException("Build a request first! (Use HTTPClient.RequestBuilder class)");
		}
			
		// Request
		final Request.Builder builder = new Request.Builder()
				.url(requestSpec.url);
        if (requestSpec.method.equalsIgnoreCase("GET")) {
        	builder.get();
		} else if (requestSpec.method.equalsIgnoreCase("POST")) {
			final RequestBody requestBody;
			// Any file parameter switches the whole body to multipart, with the plain params sent
			// as text parts.
			if (!requestSpec.fileParams.isEmpty()) {
				final MultipartBody.Builder builder2 = new MultipartBody.Builder().setType(MultipartBody.FORM);
	            if (requestSpec.params != null) {
		            for (final Map.Entry<String, String> entry: requestSpec.params.entrySet()) {
		            	// With a charset set, the value is written as is in that charset, as MultipartData
		            	// does; without it OkHttp writes it in UTF-8.
		            	if (requestSpec.charset != null) {
		                    builder2.addFormDataPart(entry.getKey(), null,
		            				RequestBody.create(entry.getValue().getBytes(requestSpec.charset), null));
		            	} else {
		                    builder2.addFormDataPart(entry.getKey(), entry.getValue());
		            	}
		        	}
	            }
                for(final Map.Entry<String, File> entry: requestSpec.fileParams.entrySet()) {
                    final String contentType = URLConnection.guessContentTypeFromName(entry.getValue().getName());
                    builder2.addFormDataPart(entry.getKey(), entry.getValue().getName(),
                        RequestBody.create(
                        		entry.getValue(),
								contentType != null ? MediaType.parse(contentType) : null));
                }
	            requestBody = builder2.build();
			} else {
				// FormBody URL-encodes names and values itself, in the charset when one is set.
				final FormBody.Builder builder2 = requestSpec.charset != null
						? new FormBody.Builder(requestSpec.charset) : new FormBody.Builder();
	            if (requestSpec.params != null) {
		            for(final Map.Entry<String, String> entry: requestSpec.params.entrySet()) {
		                    builder2.add(entry.getKey(), entry.getValue());
		        	}
	            }
				requestBody = builder2.build();
			}
			// Any method other than GET or POST sends a request with no method set, so OkHttp uses
			// GET.
			builder.post(requestBody);
		}
		if (requestSpec.headers != null) {
	        for(final Map.Entry<String, String> entry: requestSpec.headers.entrySet()) {
	        	builder.addHeader(entry.getKey(), entry.getValue());
	        }
		}
			
		// Send
		synchronized (this) {
			try (Response response = client.newCall(builder.build()).execute()) {
				lastResponseCode = response.code();
				responseHeaders = response.headers().toMultimap();
				if (!responseHeaders.isEmpty()) {
					final Charset customCharset = ToolBox.getEncondingFromHeaders(responseHeaders);
					charset = customCharset == null ? charset : customCharset;
				}
				if (ShowConnectionTrace) {
					final String traceMessage = "HTTP response code "+lastResponseCode + 
							"("+statusText(lastResponseCode)+") from "+requestSpec.url+".";
					if (response.isSuccessful()) {
						logger.info(traceMessage);
					} else {
						logger.warn(traceMessage);
					}
				}
				// The body is read once, in the requested form
				final ResponseBody responseBody = response.body();
				if (responseBody != null) {
					// The body is copied fully before the response closes, so even the stream form
					// (4) stays readable afterwards.
					switch(responseType) {
					case 3: return response.body().bytes();
					case 4: return new ByteArrayInputStream(response.body().bytes());
					case 2: return response.body().string();
					case 1: return null;
					}
				}
			}  // The response is closed by try-with-resources
		}
		return null;
	}

	/**
	 * Get the <code>Builder</code> for the client
	 * @param sslSocketFactory
	 * @return
	 */
	public static Builder getBuilder(final SSLSocketFactory sslSocketFactory) {
		return new Builder(sslSocketFactory);
	}

	
	@Override
	public byte[] getByteArrayResponse() throws IOException {
		return (byte[]) performRequest(3, requestSpec);
	}

	
	@Override
	public int getResponse() throws IOException {
		performRequest(1, requestSpec);
		return lastResponseCode;
	}

	
	@Override
	public InputStream getStreamResponse() throws IOException {
		return (InputStream) performRequest(4, requestSpec);
	}

	
	@Override
	public String getStringResponse() throws IOException {
		return (String) performRequest(2, requestSpec);
	}

	
	@Override
	public String getStringResponse(final Charset charset) throws IOException {
		// Reads the stream body again through a new request, so the request is sent once more.
		return ToolBox.streamToString(getStreamResponse(), charset == null ? this.charset : charset);
	}

	
	/**
	 * Set the <code>RequestBuilder</code>
	 * @param requestBuilder
	 * @return
	 */
	public OkHTTPClient setRequest(final RequestBuilder requestBuilder) {
		responseHeaders = null;
		// Resets the per-request state so values from an earlier request are not reported for the
		// new one.
		lastResponseCode = -1;
		charset = StandardCharsets.UTF_8;
		requestSpec =  RequestBuilder.getSpec(requestBuilder); 
		return this;
	}


	/**
	 * <p>Builder for OkHTTPClient</p>
	 * @see OkHTTPClient#getBuilder(SSLSocketFactory) */
	public static final class Builder {

		private JavaNetCookieJar cookieJar = null;
		private int keepAliveMinutes = 0;
		private final SSLSocketFactory socketFactory;
		private X509TrustManager trustManager = null;


		/**
		 * Builds an inmutable <code>OkHTTPClient</code>
		 * @return
		 */
		public OkHTTPClient build() {
			final OkHttpClient.Builder builder = new OkHttpClient.Builder();
			if (cookieJar == null) {
				// Without a cookie jar, a new CookieManager accepting all cookies replaces the
				// static _cookieManager on every build.
				_cookieManager = new CookieManager();
				_cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			    cookieJar = new JavaNetCookieJar(_cookieManager);
			}
			builder.cookieJar(cookieJar);

			if (HTTPBase.ShowConnectionTrace) {
			}

			// Keep alive
			if (keepAliveMinutes > 0) {
				// Keep-alive applies only above zero; the pool holds up to 20 idle connections for
				// that many minutes.
				builder.connectionPool(new ConnectionPool(20, keepAliveMinutes, TimeUnit.MINUTES));
			}
			
			// SSL connection
			if (trustManager != null) {
				// With a trust manager, OkHttp checks servers with it; otherwise it falls back to
				// the single-argument form.
				builder.sslSocketFactory(socketFactory, trustManager);
			} else {
				builder.sslSocketFactory(socketFactory);
			}
			
			return new OkHTTPClient(builder.build());
		}

		
		/**
		 * Establish the time to keep open the connection to recover response.
		 * @param keepAliveInMinutes Time in minutes
		 * @return
		 */
		public Builder keepAliveConnection(final int keepAliveInMinutes) {
			this.keepAliveMinutes = keepAliveInMinutes;
			return this;
		}

		
		/** <p>Sets the trust manager from a key store with the trusted certificates</p>
		 * @see OkHTTPClient#getBuilder(SSLSocketFactory)
		 * @see OkHTTPClient.Builder#setX509TrustManager(X509TrustManager)
		 * @param certStore key store with certificates for the ones trust connection
		 * @return
		 * @throws NoSuchAlgorithmException
		 * @throws KeyStoreException */
		public Builder setTrustCertStore(final KeyStore certStore) throws NoSuchAlgorithmException, KeyStoreException {
			final TrustManagerFactory trustedManagerFactory =
					TrustManagerFactory.getInstance("X509");
					trustedManagerFactory.init((KeyStore) certStore);
			// Only the first trust manager is taken, assumed to be an X509TrustManager.
			trustManager = (X509TrustManager) trustedManagerFactory.getTrustManagers()[0];
			return this;
		}
		
		
		/**
		 * Set the X509TrustManager to check the server certificate when SSLSocketFactory has been built.<br>
		 * To check server socket it's done into Builder.build() method
		 * @param trustManager The <code>X509TrustManager</code>
		 * @return
		 */
		public Builder setX509TrustManager(final X509TrustManager trustManager) {
			this.trustManager = trustManager;
			return this;
		}

		
		/**
		 * Determines the way to access to set the secure connection
		 * @param socketFactory
		 */
		private Builder(final SSLSocketFactory socketFactory) {
			this.socketFactory = socketFactory;
		}
	}	


	/** <p>Builder for 'OkHTTPClient' (request).</p>
	 * <pre class="brush: java; light: false">
	 * builder = new OkHTTPClient.RequestBuilder(url)
	 *     .addParam("key", "value")
	 *     .addFileParam("fileKey", file);
	 * okHttpClient = okHttpClient.setRequest(builder);
	 * String response = okHttpClient.getStringResponse();
	 * </pre> */
	public static final class RequestBuilder {

		
		/** <p>Object with the request spec required.</p>
		 * @see RequestBuilder
		 * @see OkHTTPClient */
		static final class RequestSpec {
			
			/** Charset to encode params 
			 * @see RequestBuilder#setEncodeCharsetParams(Charset) */
			private Charset charset;
			/** Form files params (use "POST") */
			private final HashMap<String, File> fileParams;
			/** Request headers */
			private Map<String, String> headers;
			/** Request method */
			private String method;
			/** Form plain params (use "POST") */
			private Map<String, String> params;
			/** Target URL */
			private final String url;

			
			/**
			 * Generates a new request input data
			 * @param requestUrl
			 */
			RequestSpec(final String requestUrl) {
				params = null;
				// fileParams is always non-null, so performRequest can call isEmpty on it without
				// a check.
				fileParams = new HashMap<>();
				headers = null;
				url = requestUrl;
				method = "GET";
				charset = null;
			}
		}
		
		
		/**
		 * Get the request
		 * @param mutableBuilder
		 * @return Request spec of the builder
		 */
		static RequestSpec getSpec(final RequestBuilder mutableBuilder) {
			return mutableBuilder.spec;
		}


		/** Request pair params/values */
		private final RequestSpec spec;
		
		
		/** <p>Constructs the builder to add properties to the request</p>
		 * @param url Target URL
		 * @see OkHTTPClient#setRequest(RequestBuilder) */
		public RequestBuilder(final String url) {
			spec = new RequestSpec(url);
		}

		
		/** <p>Add a file parameter to post (request)</p>
		 * @param fileKey File form name
		 * @param file File to send
		 * @see #addParam(String, String)  */
		public RequestBuilder addFileParam(final String fileKey, final File file) {
			// Adding any file or param forces POST, overriding an earlier setMethod("GET").
			spec.fileParams.put(fileKey, file);
			spec.method = "POST";
			return this;
		}

		
		/**
		 * Add a parameter
		 * @param key Parameter name
		 * @param value Parameter value
		 */
		public RequestBuilder addParam(final String key, final String value) {
            if (spec.params == null) {
                spec.params = new HashMap<>();
            }
            spec.params.put(key, value);
            spec.method = "POST";
            return this;
		}
		
		
		/**
		 * Establish the charset used in POST request to formatter values
		 * @param charset Charset to use, e.g. <code>UTF-8</code>, <code>ISO_8859-1</code>
		 */
		public RequestBuilder setEncodeCharsetParams(final Charset charset) {
			spec.charset = charset;
			return this;
		}
		
		
		/**
		 * Establish the (only) HTTP method to use in the request (<code>GET</code> or <code>POST</code>)
		 * @param method
		 */
		public RequestBuilder setMethod(final String method) {
			// Throws NullPointerException for a null method; any case of GET or POST is accepted.
			if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST")) {
				spec.method = method;
			} else {
				throw new IllegalArgumentException("Method must be 'GET' or 'POST'.");
			}
			return this;
		}

		
		 /** 
		 * Set parameters (clean old in request)
		 * @param paramsMap Map pair param/value to set */
		public RequestBuilder setParams(final Map<String, String> paramsMap) {
			// Replaces params added before, and a null map leaves a POST with an empty form body.
			spec.params = paramsMap;
			spec.method = "POST";
			return this;
		}
		
		
		/**
		 * Establishes the HTTP headers for request
		 * @param headerParams HTTP headers in request
		 */
		public RequestBuilder setRequestProperties(final Map<String, String> headerParams) {
			spec.headers = headerParams;
			return this;
		}
	}
}
