/* Stand-in for the transit data server (datos.transporte.example, plain HTTP on port 80 of the loopback
   address, which the hosts file points the host at): one handler per path. Serves the files of its data
   folder, stubs/hosts/servidores/datos (the cycle network's KML layers under /kml/). Tests and the start
   call start(); later calls do nothing. Each Robolectric sandbox has its own copy of this class: the running
   server is kept in the JVM's system properties, so that the copy that starts takes the port over.
   It also holds the published transit data (config.json; at start, the data bundled with the app,
   src/main/assets/config_inicial.json; publicarDatos, the stand-in's own, publishes another set as an
   operator would) and, with Basic auth movil:talnetor, answers the pre-update POST from the version
   it holds and the client's (an older x.y.z prefix: app obsolete, error 2; same or newer: nothing new;
   older: exito with the new version) and serves that data zipped at /descarga/<client version>.
   Real time (/tiemposdepaso/<stop id>): a vehicle of each line of lineastr leaves the head of each
   direction every INTERVALO minutes and reaches each stop after the termometro's tiempo; the reply
   gives, for each direction that passes the stop before its end, the minutes until the next one. */
package servidores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ServidorDatosTransporte {

    private static final Path DATOS = Paths.get("stubs", "hosts", "servidores", "datos").toAbsolutePath();
    private static final Path DATOS_APP = Paths.get("src", "main", "assets", "config_inicial.json").toAbsolutePath();
    private static final String AUTORIZACION = "Basic "
            + Base64.getEncoder().encodeToString("movil:talnetor".getBytes(StandardCharsets.UTF_8));
    private static final int INTERVALO = 10;
    private static HttpServer sServidor;
    private static volatile String sDatos;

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
        sDatos = new String(Files.readAllBytes(DATOS_APP), StandardCharsets.UTF_8);
        servidor.createContext("/kml/", ServidorDatosTransporte::servirKml);
        servidor.createContext("/preactualizacion", ServidorDatosTransporte::preactualizar);
        servidor.createContext("/descarga/", ServidorDatosTransporte::descargar);
        servidor.createContext("/tiemposdepaso/", ServidorDatosTransporte::tiemposDePaso);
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

    /** From now on the server publishes this data set (a config.json). */
    public static void publicarDatos(String json) {
        sDatos = json;
    }

    /** POST /preactualizacion, body version=<the client's data version>. */
    private static void preactualizar(HttpExchange intercambio) throws IOException {
        if (!autorizado(intercambio)) {
            return;
        }
        String version = "";
        for (String campo : new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (campo.startsWith("version=")) {
                version = URLDecoder.decode(campo.substring(8), StandardCharsets.UTF_8);
            }
        }
        String publicada = JsonParser.parseString(sDatos).getAsJsonObject()
                .getAsJsonObject("configuracion").get("version").getAsString();
        JsonObject respuesta = new JsonObject();
        if (comparar(version, publicada, 3) < 0) {
            respuesta.addProperty("exito", false);
            respuesta.addProperty("error", 2);
            respuesta.addProperty("descripcion", "Los datos " + publicada + " necesitan una versión nueva de la aplicación");
        } else if (comparar(version, publicada, Integer.MAX_VALUE) >= 0) {
            respuesta.addProperty("exito", false);
            respuesta.addProperty("error", 0);
            respuesta.addProperty("descripcion", "Los datos están al día");
        } else {
            respuesta.addProperty("exito", true);
            respuesta.addProperty("version", publicada);
            respuesta.addProperty("descripcion", "Hay datos nuevos");
        }
        responder(intercambio, 200, "application/json", respuesta.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Compares the first partes numeric components of two versions ("4.4.3.1"). */
    private static int comparar(String a, String b, int partes) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < partes && (i < pa.length || i < pb.length); i++) {
            int diferencia = Integer.compare(i < pa.length ? Integer.parseInt(pa[i]) : 0, i < pb.length ? Integer.parseInt(pb[i]) : 0);
            if (diferencia != 0) {
                return diferencia;
            }
        }
        return 0;
    }

    /** GET /descarga/<client version>: the published data as config.json in a zip. */
    private static void descargar(HttpExchange intercambio) throws IOException {
        if (!autorizado(intercambio)) {
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream salida = new ZipOutputStream(zip)) {
            salida.putNextEntry(new ZipEntry("config.json"));
            salida.write(sDatos.getBytes(StandardCharsets.UTF_8));
            salida.closeEntry();
        }
        responder(intercambio, 200, "application/zip", zip.toByteArray());
    }

    private static boolean autorizado(HttpExchange intercambio) throws IOException {
        if (AUTORIZACION.equals(intercambio.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        responder(intercambio, 401, "text/plain", "No autorizado".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    /** GET /tiemposdepaso/<stop id>: {"vehiculos":[{codigo_linea, sentido, nombre_sentido, tiempo}]}. */
    private static void tiemposDePaso(HttpExchange intercambio) throws IOException {
        int idParada = Integer.parseInt(intercambio.getRequestURI().getPath().substring("/tiemposdepaso/".length()));
        JsonObject datos = JsonParser.parseString(sDatos).getAsJsonObject();
        int minuto = LocalTime.now().toSecondOfDay() / 60;
        JsonArray vehiculos = new JsonArray();
        for (JsonElement idLinea : datos.getAsJsonArray("lineastr")) {
            String codigo = null;
            for (String modo : datos.getAsJsonObject("lineas").keySet()) {
                for (JsonElement linea : datos.getAsJsonObject("lineas").getAsJsonArray(modo)) {
                    if (linea.getAsJsonObject().get("id").getAsInt() == idLinea.getAsInt()) {
                        codigo = linea.getAsJsonObject().get("codigo").getAsString();
                    }
                }
            }
            JsonObject sentidos = datos.getAsJsonObject("termometros").getAsJsonObject(idLinea.getAsString()).getAsJsonObject("datos");
            for (String sentido : sentidos.keySet()) {
                JsonArray paradas = sentidos.getAsJsonArray(sentido);
                for (int i = 0; i < paradas.size() - 1; i++) {
                    JsonObject parada = paradas.get(i).getAsJsonObject();
                    if (parada.get("idParada").getAsInt() == idParada) {
                        String ultima = paradas.get(paradas.size() - 1).getAsJsonObject().get("idParada").getAsString();
                        JsonObject vehiculo = new JsonObject();
                        vehiculo.addProperty("codigo_linea", codigo);
                        vehiculo.addProperty("sentido", sentido);
                        vehiculo.addProperty("nombre_sentido", datos.getAsJsonObject("paradas").getAsJsonObject(ultima).get("nombre").getAsString());
                        vehiculo.addProperty("tiempo", Math.floorMod(parada.get("tiempo").getAsInt() - minuto, INTERVALO));
                        vehiculos.add(vehiculo);
                    }
                }
            }
        }
        JsonObject respuesta = new JsonObject();
        respuesta.add("vehiculos", vehiculos);
        responder(intercambio, 200, "application/json", respuesta.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange intercambio, int codigo, String tipo, byte[] cuerpo) throws IOException {
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
