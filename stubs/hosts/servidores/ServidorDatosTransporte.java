/* Stand-in for the transit data server (datos.transporte.example, plain HTTP on port 80 of the loopback
   address, which the hosts file points the host at): one handler per path. Serves the files of its data
   folder, stubs/hosts/servidores/datos (the cycle network's KML layers under /kml/). Tests and the start
   call start(); later calls do nothing. Each Robolectric sandbox has its own copy of this class: the running
   server is kept in the JVM's system properties, so that the copy that starts takes the port over. */
package servidores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class ServidorDatosTransporte {

    private static final Path DATOS = Paths.get("stubs", "hosts", "servidores", "datos").toAbsolutePath();
    private static HttpServer sServidor;

    private ServidorDatosTransporte() {
    }

    public static synchronized void start() throws IOException {
        Object anterior = System.getProperties().get("servidor.80");
        if (sServidor != null && anterior == sServidor) {
            return;
        }
        if (anterior != null) {
            ((HttpServer) anterior).stop(0);
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        servidor.createContext("/kml/", ServidorDatosTransporte::servirKml);
        servidor.setExecutor(Executors.newCachedThreadPool(tarea -> {
            Thread hilo = new Thread(tarea, "servidor-datos-transporte");
            hilo.setDaemon(true);
            return hilo;
        }));
        servidor.start();
        sServidor = servidor;
        System.getProperties().put("servidor.80", servidor);
    }

    /** GET /kml/<file>: the KML file of that name in the data folder, 404 if there is none. */
    private static void servirKml(HttpExchange intercambio) throws IOException {
        Path fichero = DATOS.resolve(intercambio.getRequestURI().getPath().substring(1));
        if (!Files.isRegularFile(fichero)) {
            responder(intercambio, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
        } else {
            responder(intercambio, 200, "application/vnd.google-earth.kml+xml", Files.readAllBytes(fichero));
        }
    }

    private static void responder(HttpExchange intercambio, int codigo, String tipo, byte[] cuerpo) throws IOException {
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
