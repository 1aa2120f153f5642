package servidores;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the payment gateway of the top-up (https://pago.example, and https://pruebas.pago.example
 * for testing), served on the HTTPS stand-in (ServidorHttps):
 * - POST /api/iniciarPago (form: importe in cents, usuario, clv, idSesion, usuarioToken = the session,
 *   ...): checks the user and the session against the payments stand-in and opens a payment with its
 *   document numbers; answers estado 100 with urlDePago, or another estado with "errores".
 * - GET /pasarela/index.html?id=N: the payment page (card form; its cancel button calls
 *   Android.cancelarPago()). POST /pasarela/pagar pays it with a card: a valid card (Luhn, not expired,
 *   3-digit CVV) credits the account on the payments stand-in; the page that answers hands the result
 *   to the app with Android.TransmitirJSON(...).
 * - GET /monedero.json: the wallet's notice, the file pasarela/monedero.json beside this class.
 */
public final class ServidorPasarela {

    /** Highest balance an account may reach, in cents. */
    static final int SALDO_MAXIMO = 50000;

    static final class Pago {
        String ada;
        String doc095;
        String doc909;
        String usuario;
        int importe;
        String estado = "abierto";
    }

    private static final Map<String, Pago> pagos = new HashMap<>();
    private static int siguiente = 1;

    private ServidorPasarela() { }

    /** Starts (or restarts) the gateway with no payments. */
    public static synchronized void iniciar() {
        pagos.clear();
        siguiente = 1;
        ServidorHttps.registrar("/api/iniciarPago", ServidorPasarela::iniciarPago);
        ServidorHttps.registrar("/pasarela/", ServidorPasarela::pasarela);
        ServidorHttps.registrar("/monedero.json", intercambio -> ServidorHttps.responder(intercambio, 200, "application/json",
                new String(Files.readAllBytes(Paths.get("stubs/hosts/servidores/pasarela/monedero.json")), StandardCharsets.UTF_8)));
    }

    // ------------------------------------------------------------------ the account, on the payments stand-in

    /** The user exists, the password is his and the session is the one he opened at the login. */
    static boolean usuarioValido(String usu, String clv, String idSesion) {
        ServidorPagos.Usuario usuario = ServidorPagos.usuario(usu);
        return usuario != null && usuario.clv.equals(clv) && String.valueOf(ServidorPagos.sesionDe(usuario)).equals(idSesion);
    }

    static int saldo(String usu) {
        return ServidorPagos.usuario(usu).cuenta.saldo;
    }

    /** Credits the top-up to the user's account: the movement made. */
    static JSONObject abonar(String usu, int importe) {
        return ServidorPagos.recargar(ServidorPagos.usuario(usu), importe);
    }

    // ------------------------------------------------------------------ HTTP

    private static synchronized void iniciarPago(HttpExchange intercambio) throws Exception {
        Map<String, String> f = ServidorHttps.campos(ServidorHttps.leerCuerpo(intercambio));
        JSONArray errores = new JSONArray();
        int importe = 0;
        try {
            importe = Integer.parseInt(f.getOrDefault("importe", ""));
        } catch (NumberFormatException e) {
            // below
        }
        String usu = f.getOrDefault("usuario", "");
        if (!usuarioValido(usu, f.get("clv"), f.get("idSesion")) || !f.get("idSesion").equals(f.get("usuarioToken"))) {
            errores.put("Usuario no válido o sesión caducada");
        } else if (importe <= 0) {
            errores.put("Importe no válido");
        } else if (saldo(usu) + importe > SALDO_MAXIMO) {
            errores.put("La recarga superaría el saldo máximo de la cuenta");
        }
        JSONObject respuesta = new JSONObject();
        if (errores.length() > 0) {
            respuesta.put("estado", 200).put("errores", errores);
        } else {
            Pago pago = new Pago();
            int n = siguiente++;
            pago.ada = String.valueOf(700000 + n);
            pago.doc095 = String.format("095%07d", n);
            pago.doc909 = String.format("909%07d", n);
            pago.usuario = usu;
            pago.importe = importe;
            pagos.put(pago.ada, pago);
            respuesta.put("estado", 100)
                    .put("urlDePago", "https://" + intercambio.getRequestHeaders().getFirst("Host") + "/pasarela/index.html?id=" + pago.ada)
                    .put("numeroDocumento095", pago.doc095)
                    .put("numeroDocumento909", pago.doc909)
                    .put("numeroDocumentoADASURNET", pago.ada);
        }
        ServidorHttps.responder(intercambio, 200, "application/json", respuesta.toString());
    }

    private static synchronized void pasarela(HttpExchange intercambio) throws Exception {
        String ruta = intercambio.getRequestURI().getPath();
        if (ruta.equals("/pasarela/index.html")) {
            Pago pago = pagos.get(ServidorHttps.parametros(intercambio).get("id"));
            if (pago == null || !pago.estado.equals("abierto")) {
                ServidorHttps.responder(intercambio, 200, "text/html", resultado(pago, "El pago no existe o ya está cerrado", null, intercambio));
                return;
            }
            ServidorHttps.responder(intercambio, 200, "text/html", "<html><head><meta charset=\"utf-8\"><title>Pasarela de pago</title></head><body>"
                    + "<h2>Pago de " + String.format("%d,%02d €", pago.importe / 100, pago.importe % 100) + "</h2><p>Documento " + pago.doc095 + "</p>"
                    + "<form method=\"post\" action=\"/pasarela/pagar\"><input type=\"hidden\" name=\"id\" value=\"" + pago.ada + "\">"
                    + "<p>Tarjeta <input name=\"tarjeta\" inputmode=\"numeric\"></p><p>Caducidad (MM/AA) <input name=\"caducidad\"></p>"
                    + "<p>CVV <input name=\"cvv\" inputmode=\"numeric\"></p><button type=\"submit\">Pagar</button></form>"
                    + "<button onclick=\"Android.cancelarPago()\">Cancelar</button></body></html>");
        } else if (ruta.equals("/pasarela/pagar") && intercambio.getRequestMethod().equals("POST")) {
            Map<String, String> f = ServidorHttps.campos(ServidorHttps.leerCuerpo(intercambio));
            Pago pago = pagos.get(f.get("id"));
            String error = null;
            if (pago == null || !pago.estado.equals("abierto")) {
                error = "El pago no existe o ya está cerrado";
            } else if (!tarjetaValida(f.getOrDefault("tarjeta", ""), f.getOrDefault("caducidad", ""), f.getOrDefault("cvv", ""))) {
                error = "Tarjeta rechazada";
                pago.estado = "rechazado";
            }
            JSONObject movimiento = null;
            if (error == null) {
                movimiento = abonar(pago.usuario, pago.importe);
                pago.estado = "pagado";
            }
            ServidorHttps.responder(intercambio, 200, "text/html", resultado(pago, error, movimiento, intercambio));
        } else {
            ServidorHttps.responder(intercambio, 404, "text/plain", "No encontrado");
        }
    }

    /** The page that hands the payment's result to the app (Android.TransmitirJSON). */
    private static String resultado(Pago pago, String error, JSONObject movimiento, HttpExchange intercambio) throws Exception {
        String ahora = ServidorPagos.fecha(new Date());
        JSONObject r = new JSONObject()
                .put("estado", error == null ? 101 : 200)
                .put("numeroDocumentoADASURNET", pago == null ? "" : pago.ada)
                .put("numeroDocumento095", pago == null ? "" : pago.doc095)
                .put("referenciaPagoTS", movimiento == null ? "" : String.valueOf(movimiento.getInt("id")))
                .put("importe", pago == null ? 0 : pago.importe)
                .put("errores", error == null ? new JSONArray() : new JSONArray().put(error))
                .put("fechaHoraTS", ahora)
                .put("nif", "")
                .put("ip", intercambio.getRemoteAddress().getAddress().getHostAddress())
                .put("infoSPMT_fec", movimiento == null ? "" : movimiento.getString("fecha"))
                .put("infoSPMT_coderr", movimiento == null ? "" : "0")
                .put("infoSPMT_descerr", "")
                .put("infoSPMT_msj", movimiento == null ? "" : "Recarga realizada")
                .put("infoSPMT_sdo", movimiento == null ? 0 : movimiento.getInt("saldo"));
        return "<html><head><meta charset=\"utf-8\"></head><body><p>" + (error == null ? "Pago realizado" : error) + "</p>"
                + "<script>Android.TransmitirJSON(" + JSONObject.quote(r.toString()) + ");</script></body></html>";
    }

    /** Number of 13 to 19 digits that passes the Luhn check, expiry MM/AA not past, CVV of 3 digits. */
    static boolean tarjetaValida(String numero, String caducidad, String cvv) {
        if (!numero.matches("\\d{13,19}") || !cvv.matches("\\d{3}") || !caducidad.matches("(0[1-9]|1[0-2])/\\d{2}")) return false;
        int suma = 0;
        for (int i = 0; i < numero.length(); i++) {
            int d = numero.charAt(numero.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            suma += d;
        }
        Calendar hoy = Calendar.getInstance();
        int mes = Integer.parseInt(caducidad.substring(0, 2));
        int anyo = 2000 + Integer.parseInt(caducidad.substring(3));
        return suma % 10 == 0 && (anyo > hoy.get(Calendar.YEAR) || anyo == hoy.get(Calendar.YEAR) && mes >= hoy.get(Calendar.MONTH) + 1);
    }

}
