package servidores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the HTTPS hosts the program calls (stubs/hosts/hosts points them at 127.0.0.1): one
 * HTTPS server on 127.0.0.1:443 with the certificate of stubs/hosts/servidores.p12, whose names
 * cover every host of the hosts file; the test JVM trusts it through stubs/hosts/confianza.p12
 * (javax.net.ssl.trustStore in the surefire argLine). Each stand-in registers its paths here.
 * The server lives once per JVM (kept in the system properties, as Robolectric loads the test
 * classes anew for each sandbox); registering a path again replaces its handler.
 */
public final class ServidorHttps {

    private static final String CLAVE = "servidores.ServidorHttps";
    private static final String ALMACEN = "stubs/hosts/servidores.p12";
    private static final char[] CONTRASENA = "servidores".toCharArray();

    private ServidorHttps() { }

    /** What a stand-in does with a request to its path. */
    public interface Manejador {
        void atender(HttpExchange intercambio) throws Exception;
    }

    /** Serves the path (and everything below it) with the handler. */
    public static synchronized void registrar(String ruta, Manejador manejador) {
        HttpsServer servidor = servidor();
        try {
            servidor.removeContext(ruta);
        } catch (IllegalArgumentException sinContexto) {
            // first registration of this path
        }
        servidor.createContext(ruta, intercambio -> {
            try {
                manejador.atender(intercambio);
            } catch (Throwable t) {
                responder(intercambio, 500, "text/plain", String.valueOf(t));
            } finally {
                intercambio.close();
            }
        });
    }

    private static HttpsServer servidor() {
        Object guardado = System.getProperties().get(CLAVE);
        if (guardado != null) return (HttpsServer) guardado;
        try {
            KeyStore almacen = KeyStore.getInstance("PKCS12");
            try (InputStream entrada = Files.newInputStream(Paths.get(ALMACEN))) {
                almacen.load(entrada, CONTRASENA);
            }
            KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            claves.init(almacen, CONTRASENA);
            SSLContext contexto = SSLContext.getInstance("TLS");
            contexto.init(claves.getKeyManagers(), null, null);
            HttpsServer servidor = crear();
            servidor.setHttpsConfigurator(new HttpsConfigurator(contexto));
            servidor.setExecutor(Executors.newCachedThreadPool(tarea -> {
                Thread hilo = new Thread(tarea, "servidor-https");
                hilo.setDaemon(true);
                return hilo;
            }));
            servidor.start();
            System.getProperties().put(CLAVE, servidor);
            return servidor;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo arrancar el servidor HTTPS de prueba", e);
        }
    }

    /** Binds 127.0.0.1:443, waiting while another test run on this machine holds the port. */
    private static HttpsServer crear() throws Exception {
        long fin = System.currentTimeMillis() + 10 * 60 * 1000;
        while (true) {
            try {
                return HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            } catch (java.net.BindException ocupado) {
                if (System.currentTimeMillis() > fin) throw ocupado;
                Thread.sleep(1000);
            }
        }
    }

    public static String leerCuerpo(HttpExchange intercambio) throws IOException {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        intercambio.getRequestBody().transferTo(salida);
        return salida.toString(StandardCharsets.UTF_8);
    }

    /** Parameters of the query string. */
    public static Map<String, String> parametros(HttpExchange intercambio) {
        String consulta = intercambio.getRequestURI().getRawQuery();
        return consulta == null ? new HashMap<>() : campos(consulta);
    }

    /** Fields of a URL-encoded text (a query string or a form body). */
    public static Map<String, String> campos(String codificado) {
        Map<String, String> parametros = new HashMap<>();
        for (String par : codificado.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                parametros.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return parametros;
    }

    public static void responder(HttpExchange intercambio, int estado, String tipo, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        intercambio.sendResponseHeaders(estado, bytes.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(bytes);
        }
    }
}
