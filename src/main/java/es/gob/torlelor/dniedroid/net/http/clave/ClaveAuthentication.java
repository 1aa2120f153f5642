package es.gob.torlelor.dniedroid.net.http.clave;

import android.content.Context;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ClaveAuthentication {

    public static final String KNOWN_SEARCH_EXCEPTION= ClaveAuthentication.class.getName() + ".Exception";

    /**
     * Used as the Referer header whenever no request properties are configured.
     */
    public static String CLAVE_HEADER_REFERER = "https://pasarela.clave.gob.es/"; //$NON-NLS-1$

    public static final class Builder {
        private final ClaveAuthentication authentication;

        public ClaveAuthentication build() {
            return this.authentication;
        }

        /** Indica el cliente HTTP que usar durante la autenticación.
         * @param httpClient Cliente HTTP.
         * @return Constructor de la autenticación.
         */
        public Builder setHttpClient(final HTTPBase httpClient) {
            this.authentication.httpClient = httpClient;
            return this;
        }

        /** Asigna las propiedades de petición HTTP que se usar&aacute;n al realizar la conexión.
         * @param requestProperties Propiedades configuradas.
         * @return Constructor de la autenticación.
         */
        public Builder setRequestProperties(final Map<String,String> requestProperties) {
            this.authentication.requestProperties = requestProperties;
            return this;
        }

        /** Establece el <i>factory</i> para la creaci&oacute;n de sockets TLS.
         * @param sslSocketFactory <i>Factory</i> para la creacion de sockets TLS.
         * @return Constructor del cliente.
         */
        public Builder setSSLSocketFactory(final javax.net.ssl.SSLSocketFactory sslSocketFactory) {
            this.authentication.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public Builder(final String url, final String formAttributeName, final String formAttributeValue, final Context context) {

            this.authentication = new ClaveAuthentication(url, formAttributeName, formAttributeValue, context);
        }
    }
    private String url;

    private final String formAttributeName;

    private final String formAttributeValue;

    private final Context context;

    private Map<String,String> requestProperties= null;

    private javax.net.ssl.SSLSocketFactory sslSocketFactory= null;

    private HTTPBase httpClient = null;

    /**
     * Static, so the base captured from the first request is shared by all instances and is never
     * reset.
     */
    private static String baseUrl = null;

    private ClaveAuthentication(final String url, final String formAttributeName, final String formAttributeValue, Context context) {
        this.url = url;
        this.formAttributeName = formAttributeName;
        this.formAttributeValue = formAttributeValue;
        this.context = context;
    }

    /** Realiza la autenticación en CL@VE mediante el protocolo: CLAVE 1 fase con Certifivado Digital seleccionando el IdP AFIRMA
     * @throws Exception Cuando ocurre algún problema durante la autenticación segun el siguiente criterio:
     * - Se produce al buscar el elemento &lt;form&gt;.
     * - Al crear o utilizar un cliente HTTP.
     * - Error procesando las cabeceras de respuesta (argumentos null)
     */
    public ClaveBean doClave() throws Exception {

        if (url.contains("https://pasarela.clave.gob.es/Proxy2/ServiceProvider")) {
            // Runs only after the URL has already been dereferenced by contains, so a null url
            // fails before this check.
            ToolBox.notNull(url, formAttributeName, formAttributeValue, context);

            // Path definition
            final List<FormField> targetFieldsFuture = new ArrayList<>();
            // The first step matches the caller's attribute; the three identical redirectForm
            // steps follow consecutive redirect pages.
            targetFieldsFuture.add(new FormField(formAttributeName, formAttributeValue, "own:action")); //$NON-NLS-1$
            targetFieldsFuture.add(new FormField("name", "idpRedirect", "own:action"));
            targetFieldsFuture.add(new FormField("name", "redirectForm", "own:action"));
            targetFieldsFuture.add(new FormField("name", "redirectForm", "own:action"));
            targetFieldsFuture.add(new FormField("name", "redirectForm", "own:action"));

            // Processing variables
            String uri;
            byte[] response = null;
            int responseCode = HttpURLConnection.HTTP_OK;

            // ACTION
            for (final FormField targetField : targetFieldsFuture) {
                final Map<String, String> formFields = new HashMap<>();
                // ANALYZE: We load a HTML from HTTP Response to search a HTML form
                final Document htmlContent = (Document) new HTMLParser(url, context).getDocument();

                final Elements forms = htmlContent.getElementsByTag("form");
                if (forms == null || forms.size() == 0) {
                    throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected");
                }

                // Se busca el formulario que tiene el atributo indicado.
                Element selectedForm = null;
                for (final Element e : forms) {
                    if (e.attr(targetField.attrName).equalsIgnoreCase(targetField.attrValue)) {
                        selectedForm = e;
                        break;
                    }
                }

                // In this flow a step whose form is absent is skipped and the same page is
                // searched again by the next step.
                if (selectedForm == null) {
                    // Si no se encuentra el formulario, se pasa al siguiente paso
                    continue;
                }

                // COLLECT: According to source (own / attribute) colect uri from appropriate source
                final String[] splitted = targetField.source.split(":");
                if (splitted[0].equalsIgnoreCase("own")) {
                    uri = selectedForm.attr(splitted[1]);
                } else {
                    final Elements el = htmlContent.getElementsByAttributeValue(splitted[0], splitted[1]);
                    uri = el.attr(splitted[2]);
                }

                // Relative URIs are completed with the base URL. Until a base URL is known,
                // absolute paths are completed with the Cl@ve host.
                if (!uri.startsWith("http") && baseUrl != null) {
                    uri = baseUrl + uri;
                } else if (uri.startsWith("/")) {
                    uri = "https://pasarela.clave.gob.es" + uri;
                }

                // Collect the named input fields of the form.
                final Elements inputElements = selectedForm.getElementsByTag("input");

                if (!inputElements.isEmpty()) {
                    for (final Element e : inputElements) {
                        final String n = e.attr("name");
                        if (n != null && !n.isEmpty()) {
                            // An empty IdP selection is filled with AFIRMA so the gateway uses
                            // that identity provider.
                            if (targetField.attrValue.equalsIgnoreCase("idpRedirect") && e.val().isEmpty()) {
                                // Se fuerza el IdP AFIRMA
                                e.val("AFIRMA");
                            }
                            formFields.put(n, e.val());
                        }
                    }
                }
                if (uri == null) {
                    continue;
                }

                // REQUEST: With collect uri and forms
                if (ClaveAuthentication.baseUrl == null && uri.startsWith("http")) {
                    ClaveAuthentication.baseUrl = uri.substring(0, uri.lastIndexOf('/') + 1);
                }

                // Calculate if is necessary calculate Referer tag
                Map<String, String> headerFields = this.requestProperties;
                if (headerFields == null) {
                    headerFields = new HashMap<>();
                    headerFields.put("Referer", ClaveAuthentication.CLAVE_HEADER_REFERER);
                }

                final HTTPBase client = this.createClient(uri, formFields, headerFields);

                response = client.getByteArrayResponse();
                responseCode = client.getLastResponse();

                if (responseCode == 200) {
                    // The response content is parsed in the next step.
                    url = new String(response, StandardCharsets.UTF_8);
                }
                else {
                    break; // Response Code different to 200. Stop processing.
                }
            }

            // ClaveBean copies the response, so a run where no request was sent leaves response
            // null and fails here.
            return new ClaveBean(responseCode, response);
        }
        else {
            ToolBox.notNull(url, formAttributeName, formAttributeValue, context);

            // Path definition
            final List<FormField> targetFieldsFuture = new ArrayList<>();
            targetFieldsFuture.add(new FormField(formAttributeName, formAttributeValue, "own:action"));
            targetFieldsFuture.add(new FormField("name" , "nationalRedirect", "own:action"));
            targetFieldsFuture.add(new FormField("id" , "AuthenticateCitizen", "own:action"));
            targetFieldsFuture.add(new FormField("id" , "prepareResponseAfirma", "own:action"));
            targetFieldsFuture.add(new FormField("name" , "redirectForm", "id:redirectTo:value"));

            // Processing variables
            String uri;
            String referer = null;
            byte[] response = null;
            int responseCode = HttpURLConnection.HTTP_OK;

            // ACTION
            for (final FormField targetField : targetFieldsFuture) {
                final Map<String, String> formFields = new HashMap<>();
                // ANALYZE: We load a HTML from HTTP Response to search a HTML form
                final Document htmlContent = (Document) new HTMLParser(url, context).getDocument();

                final Elements forms = htmlContent.getElementsByTag("form");
                if (forms == null || forms.size() == 0) {
                    throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected");
                }

                // Se busca el formulario que tiene el atributo indicado o, en su defecto, el que contiene la respuesta SAML.
                Element selectedForm = null;
                for (final Element e : forms) {
                    if (e.attr(targetField.attrName).equalsIgnoreCase(targetField.attrValue)) {
                        selectedForm = e;
                        break;
                    } else {
                        // A form holding a SAMLResponse input is taken as the final step even if
                        // it lacks the expected attribute, and its URI is then read from the
                        // redirectTo element.
                        if (!e.getElementsByAttributeValue("name", "SAMLResponse").isEmpty()) {
                            // Changing source also marks this as the last step, because the check
                            // after the request stops the loop for that source.
                            targetField.source = "id:redirectTo:value";
                            selectedForm = e;
                            break;
                        }
                    }
                }

                if (selectedForm == null) {
                    // Unlike the first flow, a missing form here aborts the whole authentication.
                    throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found.");
                }

                // COLLECT: According to source (own / attribute) colect uri from appropriate source
                final String[] splitted = targetField.source.split(":");
                if (splitted[0].equalsIgnoreCase("own")) {
                    uri = selectedForm.attr(splitted[1]);
                } else {
                    final Elements el = htmlContent.getElementsByAttributeValue(splitted[0], splitted[1]);
                    uri = el.attr(splitted[2]);
                }

                // Absolute paths are completed with the Cl@ve host.
                if (uri.startsWith("/")) {
                    uri = "https://pasarela.clave.gob.es" + uri;
                }

                // Collect the named input fields of the form.
                final Elements inputElements = selectedForm.getElementsByTag("input");

                if (!inputElements.isEmpty()) {
                    for (final Element e : inputElements) {
                        final String n = e.attr("name");
                        if (n != null && !n.isEmpty()) {
                            formFields.put(n, e.val());
                        }
                    }
                }

                // Calculate if is necessary calculate Referer tag
                Map<String, String> headerFields = this.requestProperties;
                if (headerFields == null) {
                    headerFields = new HashMap<>();
                    if (referer != null) {
                        headerFields.put("Referer", referer);
                    } else {
                        headerFields.put("Referer", ClaveAuthentication.CLAVE_HEADER_REFERER);
                    }
                }

                final HTTPBase client = this.createClient(uri, formFields, headerFields);

                response = client.getByteArrayResponse();
                responseCode = client.getLastResponse();

                if (responseCode == 200 && !targetField.source.equalsIgnoreCase("id:redirectTo:value")) {
                    // The response content is parsed in the next step.
                    url = new String(response, StandardCharsets.UTF_8);

                    // Store referer for the next request
                    final URL u = new URL(uri);
                    referer = String.format("%s://%s/", u.getProtocol(), u.getHost());
                }
                else {
                    break; // Last form sent or response code different to 200. Stop processing.
                }
            }

            return new ClaveBean(responseCode, response);
        }
    }

    /** Crea el cliente HTTPBase que se usará durante la autenticación. En caso de que se
     * haya asignado uno específico (y no sea, por tanto, el valor predeterminado), se utilizará ese. <br>
     * Cuando no se le haya indicado otro, se utilizará un cliente HTTPClient, el cual usará el
     * <i>SSLSocketFactory</i> especificado por el usuario.
     * @param uri URI al que conectarse.
     * @param formFields Campos de formulario.
     * @param headerFiels Campos de cabecera de la comunicaci&oacute;n.
     * @return Cliente HTTP.
     */
    private HTTPBase createClient(final String uri, final Map<String, String> formFields, final Map<String, String> headerFiels) {

        final HTTPBase client;
        // A supplied OkHTTPClient is reused for every step; otherwise a fresh HTTPClient is built
        // per request.
        if (this.httpClient == null || this.httpClient instanceof HTTPClient) {
            client = new HTTPClient(uri, formFields);
            ((HTTPClient) client).setSSLSocketFactory(this.sslSocketFactory);
            ((HTTPClient) client).setRequestProperties(headerFiels);
        } else {
            ((OkHTTPClient) this.httpClient).setRequest(new OkHTTPClient.RequestBuilder(uri).setParams(formFields).setRequestProperties(headerFiels));
            client = this.httpClient;
        }

        return client;
    }

    /** Respuesta HTTP.
     * Es un <i>bean</i> que contiene el c&oacute;digo HTTP de la respuesta y el
     * contenido recibido (si lo hubiese). */
    public static class ClaveBean {

        private final byte[] response;

        private final int responseCode;

        /** Obtiene el contenido de la respuesta HTTP.
         * @return Contenido de la respuesta HTTP. */
        public byte[] getResponse() {
            return this.response;
        }

        /** Obtiene el c&oacute;didgo de la respuesta HTTP.
         * @return C&oacute;digo de la respuesta HTTP. */
        public int getResponseCode() {
            return this.responseCode;
        }

        /** Obtiene el contenido de la respuesta en forma de cadena.
         * @param charset Charset con el que codificar la cadena de respuesta.
         * @return Contenido de la respuesta. */
        public String getStringResponse(final Charset charset) {
            return new String(this.response, charset);
        }

        /** Obtiene el contenido de la respuesta en forma de cadena.
         * @return Contenido de la respuesta. */
        public String getStringResponse() {
            return new String(this.response, StandardCharsets.UTF_8);
        }

        private ClaveBean(final int responseCode, final byte[] response) {

            this.responseCode = responseCode;

            // The content is copied so later changes to the caller's array do not affect the bean;
            // a null response throws here.
            this.response = new byte[response.length];
            System.arraycopy(response, 0, this.response, 0, response.length);
        }
    }

    /** Paso de búsqueda de un formulario: atributo, valor y origen de la URI.
     */
    static final class FormField {

        String attrName;
        String attrValue;
        String source;

        FormField (String attrName, String attrValue, String source) {
            this.attrName = attrName;
            this.attrValue = attrValue;
            this.source = source;
        }
    }

}
