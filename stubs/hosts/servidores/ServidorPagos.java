/*
 * Answers a JSON command API from in-memory users, accounts, sessions, balance tokens, tickets and
 * messages; iniciar() discards that state, fills the command table keyed "cla/ins" and registers
 * its paths on ServidorHttps, so a command sent before it gets coderr "99". Each command request
 * is recorded, then checked for the "pwd" query parameter, then matched to its command; a command
 * that needs a session also needs a "ses" query parameter naming an open one, or it gets
 * CODERR_SESION. Requests and the test-facing setters and readers hold the class lock while they
 * touch the shared state. Replies carry coderr "0", or an error code with descerr and sometimes
 * cpoerr.
 */
package servidores;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the payments server of the payment module: the JSON API at
 * https://payments.example/api/app/cmd (each request names its command with "cla"/"ins"), its log
 * endpoint /api/app/log (which keeps what it receives), the terms page of https://condiciones.example,
 * and the app's help page /ayuda.html and incident form /incidencia.html (TS_Util.getUrlLimpia(),
 * https://pago.example/; the HTTPS stand-in serves each path on every host). It keeps users,
 * accounts, sessions, balance tokens, tickets, movements and messages in memory and computes each
 * reply from them. Replies carry "coderr" ("0" = done) and, on error, "descerr" and, for a field,
 * "cpoerr". Commands are registered in registrarComandos(): one line each.
 */
public final class ServidorPagos {

    public static final String PWD = "PASSWORD_PLACEHOLDER";
    public static final String URL_CONDICIONES = "https://condiciones.example/CondicionesUso.html";
    /** coderr of a request whose session does not exist (the app sends the user back to the login). */
    public static final String CODERR_SESION = "50";

    /** A command of the API: the request, its user (null before the login) and the reply it computes. */
    public interface Comando {
        JSONObject ejecutar(Peticion peticion) throws Exception;
    }

    public static final class Peticion {
        public final JSONObject cuerpo;
        public final Usuario usuario;
        public final int ses;

        Peticion(JSONObject cuerpo, Usuario usuario, int ses) {
            this.cuerpo = cuerpo;
            this.usuario = usuario;
            this.ses = ses;
        }
    }

    public static final class Titulo {
        public final int codtit;
        public final String tit;
        public final String nomtit;

        public Titulo(int codtit, String tit, String nomtit) {
            this.codtit = codtit;
            this.tit = tit;
            this.nomtit = nomtit;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("codtit", codtit).put("tit", tit).put("nomtit", nomtit);
        }
    }

    public static final class Cuenta {
        public final int id;
        public int saldo;
        public final List<JSONObject> movimientos = new ArrayList<>();
        public final List<JSONObject> billetes = new ArrayList<>();

        Cuenta(int id) {
            this.id = id;
        }
    }

    public static final class Mensaje {
        public final int id;
        public final String titulo;
        public final String texto;
        public boolean leido;
        /** Update number: messages are sent in its order ("msj/nuevos" after "ultidactu"). */
        public final int idactu = estado.siguienteActualizacion++;
        public final String fec = fecha(new Date());
        public boolean caducado;

        Mensaje(int id, String titulo, String texto) {
            this.id = id;
            this.titulo = titulo;
            this.texto = texto;
        }
    }

    public static final class Usuario {
        public final String usu;
        public String clv;
        public String nom;
        public String ape;
        public String email = "";
        public String tel = "";
        public int perfil;
        public int adm = 1;
        public String docid = "";
        public String sexo = "O";
        public String fnac;
        public String mun;
        public String prov;
        public String foto;
        public String fuente = "MAN";
        /** What a DNIe reading adds (fuente "DNI"): support number, issuer, nationality, expiry yyyyMMdd, signature. */
        public String numsop, emi, nacionalidad, fval, firmadni;
        public boolean eulaAceptada = true;
        public final List<Titulo> titulos = new ArrayList<>();
        public final List<Mensaje> mensajes = new ArrayList<>();
        public final Cuenta cuenta;

        Usuario(String usu, String clv, String nom, String ape, Cuenta cuenta) {
            this.usu = usu;
            this.clv = clv;
            this.nom = nom;
            this.ape = ape;
            this.cuenta = cuenta;
        }

        /** Code of the user as the app shows it: account.user. */
        public String codigo() {
            return cuenta.id + "." + usu;
        }

        JSONObject perfilJson(String imagenes) throws Exception {
            JSONObject perfil = new JSONObject()
                    .put("email", email).put("tel", tel).put("nom", nom).put("ape", ape)
                    .put("docid", docid).put("sexo", sexo).put("fnac", fnac).put("mun", mun).put("prov", prov)
                    .put("adm", adm).put("perfil", this.perfil).put("fuente", fuente);
            JSONArray tit = new JSONArray();
            for (Titulo t : titulos) tit.put(t.json());
            perfil.put("titulos", tit);
            if (imagenes != null && imagenes.contains("foto") && foto != null) perfil.put("foto", foto);
            perfil.put("numsop", numsop).put("emi", emi).put("nacionalidad", nacionalidad).put("fval", fval);
            if (imagenes != null && imagenes.contains("firmadni") && firmadni != null) perfil.put("firmadni", firmadni);
            return perfil;
        }
    }

    /** Everything the server holds; iniciar() starts it empty. */
    static final class Estado {
        final Map<String, Usuario> usuarios = new LinkedHashMap<>();
        final Map<Integer, Usuario> sesiones = new HashMap<>();
        final Map<Integer, JSONObject> tokens = new HashMap<>();
        final Map<String, Integer> billetesCobrados = new HashMap<>();
        final List<JSONObject> peticiones = Collections.synchronizedList(new ArrayList<>());
        final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());
        final List<String> correos = Collections.synchronizedList(new ArrayList<>());
        final Map<String, Comando> comandos = new HashMap<>();
        final Map<String, Boolean> conSesion = new HashMap<>();
        int siguienteCuenta = 100;
        int siguienteSesion = 1000;
        int siguienteToken = 1;
        int siguienteMovimiento = 5000;
        int siguienteMensaje = 1;
        int siguienteActualizacion = 300;
        int minutosToken = 15;
        boolean caido;
    }

    private static Estado estado = new Estado();
    private static final byte[] SECRETO = "secreto-del-servidor-de-pagos".getBytes(StandardCharsets.UTF_8);

    private ServidorPagos() { }

    /** Starts (or restarts) the server empty, serving its paths on the HTTPS stand-in. */
    public static synchronized void iniciar() {
        estado = new Estado();
        registrarComandos();
        ServidorHttps.registrar("/api/app/cmd", ServidorPagos::atenderComando);
        ServidorHttps.registrar("/api/app/log", ServidorPagos::atenderLog);
        ServidorHttps.registrar("/CondicionesUso.html", intercambio -> ServidorHttps.responder(intercambio, 200, "text/html",
                "<html><body><h2 id=\"esp\">Condiciones de uso</h2><p>Condiciones del monedero virtual.</p>"
                        + "<h2 id=\"eng\">Terms of use</h2><p>Terms of the virtual wallet.</p></body></html>"));
        ServidorHttps.registrar("/ayuda.html", intercambio -> ServidorHttps.responder(intercambio, 200, "text/html",
                "<html><body><h2 id=\"esp\">Ayuda</h2><p>Cómo usar el monedero virtual.</p>"
                        + "<h2 id=\"eng\">Help</h2><p>How to use the virtual wallet.</p></body></html>"));
        ServidorHttps.registrar("/incidencia.html", intercambio -> ServidorHttps.responder(intercambio, 200, "text/html",
                "<html><body><div id=\"main\"><input id=\"n\"><input id=\"a\"><input id=\"d\">"
                        + "<textarea id=\"e\"></textarea><textarea id=\"s\"></textarea><button onclick=\""
                        + "Android.EnviarIncidencia(n.value, a.value, d.value, e.value, s.value)\">Enviar</button></div></body></html>"));
    }

    /** The API's commands: cla/ins, whether it needs a session, and what it does. */
    private static void registrarComandos() {
        comando("app", "log", false, ServidorPagos::appLog);
        comando("usu", "eula", false, ServidorPagos::usuEula);
        comando("usu", "lee", true, ServidorPagos::usuLee);
        comando("dni", "val", false, p -> validarDni(p.cuerpo, p.usuario));
        comando("msj", "numpend", true, ServidorPagos::msjNumPend);
        comando("tok", "cre", true, ServidorPagos::tokCre);
        comando("app", "bil", true, ServidorPagos::appBil);
        comando("cta", "sdo", true, p -> ok().put("sdo", p.usuario.cuenta.saldo));
        comando("cta", "mov", true, ServidorPagos::ctaMov);
        comando("cta", "bil", true, ServidorPagos::ctaBil);
        comando("msj", "nuevos", true, ServidorPagos::msjNuevos);
        comando("msj", "pend", true, ServidorPagos::msjPend);
        comando("msj", "lee", true, ServidorPagos::msjLee);
        comando("msj", "leido", true, p -> msjMarcar(p, true));
        comando("msj", "noleido", true, p -> msjMarcar(p, false));
        comando("usu", "lis", true, ServidorPagos::usuLis);
        comando("usu", "bid", true, ServidorPagos::usuBid);
        comando("usu", "val", false, ServidorPagos::usuVal);
        comando("usu", "act", true, ServidorPagos::usuAct);
        comando("usu", "cre", false, ServidorPagos::usuCre);
        comando("cta", "cre", false, ServidorPagos::ctaCre);
    }

    public static void comando(String cla, String ins, boolean conSesion, Comando comando) {
        estado.comandos.put(cla + "/" + ins, comando);
        estado.conSesion.put(cla + "/" + ins, conSesion);
    }

    // ------------------------------------------------------------------ what tests set and read

    public static synchronized Usuario nuevoUsuario(String usu, String clv, String nom, String ape) {
        Usuario usuario = new Usuario(usu, clv, nom, ape, new Cuenta(estado.siguienteCuenta++));
        estado.usuarios.put(usu, usuario);
        return usuario;
    }

    public static synchronized Usuario usuario(String usu) {
        return estado.usuarios.get(usu);
    }

    /** A top-up of the account ("Carga"), as the payment gateway makes it. */
    public static synchronized JSONObject recargar(Usuario usuario, int importe) {
        return movimiento(usuario.cuenta, "CAR", "Carga", importe, 0, null);
    }

    /** A secondary user in the account of another (as "usu/cre" adds it). */
    public static synchronized Usuario usuarioVinculado(Usuario administrador, String usu, String clv, String nom, String ape) {
        Usuario usuario = new Usuario(usu, clv, nom, ape, administrador.cuenta);
        usuario.adm = 0;
        estado.usuarios.put(usu, usuario);
        return usuario;
    }

    public static synchronized Mensaje nuevoMensaje(Usuario usuario, String titulo, String texto) {
        Mensaje mensaje = new Mensaje(estado.siguienteMensaje++, titulo, texto);
        usuario.mensajes.add(mensaje);
        return mensaje;
    }

    public static synchronized void minutosToken(int minutos) {
        estado.minutosToken = minutos;
    }

    /** While down, a request gets its connection closed without a reply. */
    public static synchronized void caido(boolean caido) {
        estado.caido = caido;
    }

    /** The requests received, in order (the JSON bodies, with "ses" from the URL when it had one). */
    public static List<JSONObject> peticiones() {
        synchronized (estado.peticiones) {
            return new ArrayList<>(estado.peticiones);
        }
    }

    public static List<JSONObject> logs() {
        synchronized (estado.logs) {
            return new ArrayList<>(estado.logs);
        }
    }

    public static List<String> correos() {
        synchronized (estado.correos) {
            return new ArrayList<>(estado.correos);
        }
    }

    /** The session the server opened for the user at the last login, or 0. */
    public static synchronized int sesionDe(Usuario usuario) {
        int ses = 0;
        for (Map.Entry<Integer, Usuario> e : estado.sesiones.entrySet()) {
            if (e.getValue() == usuario && e.getKey() > ses) ses = e.getKey();
        }
        return ses;
    }

    /** Ends every session (as when the server forgets them). */
    public static synchronized void cerrarSesiones() {
        estado.sesiones.clear();
    }

    // ------------------------------------------------------------------ HTTP

    private static void atenderComando(HttpExchange intercambio) throws Exception {
        if (estado.caido) return;
        Map<String, String> parametros = ServidorHttps.parametros(intercambio);
        JSONObject cuerpo = new JSONObject(ServidorHttps.leerCuerpo(intercambio));
        JSONObject respuesta;
        synchronized (ServidorPagos.class) {
            if (parametros.containsKey("ses")) cuerpo.put("ses_url", parametros.get("ses"));
            estado.peticiones.add(cuerpo);
            respuesta = ejecutar(cuerpo, parametros);
        }
        ServidorHttps.responder(intercambio, 200, "application/json", respuesta.toString());
    }

    private static JSONObject ejecutar(JSONObject cuerpo, Map<String, String> parametros) throws Exception {
        if (!PWD.equals(parametros.get("pwd"))) return error("98", "Aplicación no autorizada");
        String nombre = cuerpo.optString("cla") + "/" + cuerpo.optString("ins");
        Comando comando = estado.comandos.get(nombre);
        if (comando == null) return error("99", "Comando desconocido: " + nombre);
        int ses = 0;
        Usuario usuario = null;
        if (parametros.containsKey("ses")) {
            ses = Integer.parseInt(parametros.get("ses"));
            usuario = estado.sesiones.get(ses);
        }
        if (estado.conSesion.get(nombre) && usuario == null) {
            return error(CODERR_SESION, "Sesión no válida o caducada");
        }
        return comando.ejecutar(new Peticion(cuerpo, usuario, ses));
    }

    private static void atenderLog(HttpExchange intercambio) throws Exception {
        if (estado.caido) return;
        JSONObject cuerpo = new JSONObject(ServidorHttps.leerCuerpo(intercambio));
        estado.logs.add(cuerpo);
        ServidorHttps.responder(intercambio, 200, "application/json", ok().toString());
    }

    // ------------------------------------------------------------------ commands

    private static JSONObject appLog(Peticion p) throws Exception {
        JSONObject c = p.cuerpo;
        if ("res".equals(c.optString("tipo"))) {
            Usuario usuario = estado.usuarios.get(c.optString("usu"));
            if (usuario == null || !usuario.email.equalsIgnoreCase(c.optString("email"))) {
                return error("11", "El usuario y el correo indicados no corresponden a ninguna cuenta");
            }
            estado.correos.add(usuario.email);
            return ok().put("msj", "Le hemos enviado a " + usuario.email + " las instrucciones para restablecer su contraseña.");
        }
        if (!"lgi".equals(c.optString("tipo"))) return error("20", "Tipo de petición desconocido").put("cpoerr", "tipo");
        Usuario usuario = autenticar(c);
        if (usuario == null) return error("10", "Usuario o contraseña incorrectos");
        int ses = estado.siguienteSesion++;
        estado.sesiones.put(ses, usuario);
        JSONObject respuesta = ok()
                .put("ses", ses)
                .put("desses", usuario.nom + " " + usuario.ape)
                .put("hashid", md5(usuario.perfilJson("foto").toString()))
                .put("aceptareula", usuario.eulaAceptada ? "NO" : "SI")
                .put("nfclog", 1)
                .put("nfclen", 245)
                .put("tknext", fecha(new Date()))
                .put("usu", usuario.codigo())
                .put("nom", usuario.nom)
                .put("ape", usuario.ape)
                .put("perfil", usuario.perfil)
                .put("adm", usuario.adm);
        JSONArray tit = new JSONArray();
        for (Titulo t : usuario.titulos) tit.put(t.json());
        return respuesta.put("tit", tit);
    }

    private static JSONObject usuEula(Peticion p) throws Exception {
        String accion = p.cuerpo.optString("accion");
        if ("lee".equals(accion)) return ok().put("url", URL_CONDICIONES);
        Usuario usuario = p.usuario != null ? p.usuario : autenticar(p.cuerpo);
        if (usuario == null) return error("10", "Usuario o contraseña incorrectos");
        if ("acepta".equals(accion)) usuario.eulaAceptada = true;
        else if ("rechaza".equals(accion)) usuario.eulaAceptada = false;
        else return error("20", "Acción desconocida").put("cpoerr", "accion");
        return ok();
    }

    private static JSONObject usuLee(Peticion p) throws Exception {
        return p.usuario.perfilJson(p.cuerpo.optString("imag", null)).put("coderr", "0");
    }

    /**
     * Checks the data read from a DNIe before a user is registered or verified with them: the
     * DNI/NIE and its letter, that the document has not expired and that no other user is verified
     * with it (the session's user may verify itself again).
     */
    private static JSONObject validarDni(JSONObject c, Usuario actual) throws Exception {
        String docid = c.optString("docid");
        if (!letraDniCorrecta(docid)) return error("61", "El número del DNI/NIE no es válido").put("cpoerr", "docid");
        if (c.optString("fval").compareTo(fecha(new Date()).substring(0, 8)) < 0) {
            return error("62", "El documento está caducado").put("cpoerr", "fval");
        }
        for (Usuario u : estado.usuarios.values()) {
            if (u != actual && !"MAN".equals(u.fuente) && docid.equals(u.docid)) {
                return error("63", "Ya hay otro usuario verificado con este DNI/NIE").put("cpoerr", "docid");
            }
        }
        return ok();
    }

    /** A DNI (8 digits) or NIE (X, Y or Z and 7 digits) with its control letter. */
    static boolean letraDniCorrecta(String docid) {
        if (!docid.matches("[XYZ0-9][0-9]{7}[A-Z]")) return false;
        int numero = Integer.parseInt("XYZ".indexOf(docid.charAt(0)) >= 0 ? "XYZ".indexOf(docid.charAt(0)) + docid.substring(1, 8) : docid.substring(0, 8));
        return "TRWAGMYFPDXBNJZSQVHLCKE".charAt(numero % 23) == docid.charAt(8);
    }

    private static JSONObject msjNumPend(Peticion p) throws Exception {
        int pendientes = 0;
        for (Mensaje m : p.usuario.mensajes) if (!m.leido) pendientes++;
        return ok().put("numreg", pendientes);
    }

    /** Balance token: TKS|id|user|account|title|created yyyyMMddHHmmss|minutes|balance|signature. */
    private static JSONObject tokCre(Peticion p) throws Exception {
        Usuario u = p.usuario;
        int id = estado.siguienteToken++;
        String cuerpo = "TKS|" + id + "|" + u.usu + "|" + u.cuenta.id + "|" + p.cuerpo.optString("tit") + "|"
                + fecha(new Date()) + "|" + estado.minutosToken + "|" + u.cuenta.saldo;
        String token = cuerpo + "|" + firma(cuerpo);
        estado.tokens.put(id, new JSONObject().put("tkn", token).put("usu", u.usu));
        return ok().put("tkn", token);
    }

    /**
     * Sales made at the validator, sent later: each record is the owner's balance token and the
     * validator's ticket token (tipoOp|instanciaApp|numOperacion|fechaVenta|idToken|importe|
     * saldoRestante|codLin|codSen|fechaExp|codOri|zonaOri|codDes|zonaDes|saltos|codTar|codTer|
     * juntos|numBillete|codBus|codCons|codOprd|tipoExp|numSec|tipoPrueba; tipoOp 1 sale, 2
     * cancellation). Charges each one once; numreg = records taken, in order, up to the first bad one.
     */
    private static JSONObject appBil(Peticion p) throws Exception {
        JSONArray registros = p.cuerpo.optJSONArray("registros");
        if (registros == null) {
            registros = new JSONArray().put(new JSONObject()
                    .put("toksdo", p.cuerpo.optString("toksdo")).put("tokbil", p.cuerpo.optString("tokbil")));
        }
        int procesados = 0;
        for (int i = 0; i < registros.length(); i++) {
            JSONObject registro = registros.getJSONObject(i);
            String motivo = cobrar(p, registro.optString("toksdo"), registro.optString("tokbil"));
            if (motivo != null) {
                if (procesados == 0) return error("40", motivo);
                break;
            }
            procesados++;
        }
        return ok().put("numreg", procesados);
    }

    private static String cobrar(Peticion p, String toksdo, String tokbil) throws Exception {
        String[] saldo = toksdo.split("\\|");
        if (saldo.length < 9 || !firma(toksdo.substring(0, toksdo.lastIndexOf('|'))).equals(saldo[8])) {
            return "Token de saldo no válido";
        }
        Usuario usuario = estado.usuarios.get(saldo[2]);
        if (usuario == null || usuario.cuenta != p.usuario.cuenta) return "Token de saldo de otra cuenta";
        String[] b = tokbil.split("\\|");
        if (b.length < 25) return "Token de billete no válido";
        String clave = b[0] + "|" + b[18];
        if (estado.billetesCobrados.containsKey(clave)) return null;
        int importe = Integer.parseInt(b[5]);
        Cuenta cuenta = usuario.cuenta;
        JSONObject mov;
        if ("2".equals(b[0])) {
            JSONObject billete = billetePorNumero(cuenta, Long.parseLong(b[18]));
            mov = movimiento(cuenta, "ANU", "Anulación billete", importe, p.ses,
                    billete == null ? null : String.valueOf(billete.getInt("id")));
            if (billete != null) billete.put("tipoanu", 1).put("idanu", mov.getInt("id"));
        } else {
            mov = movimiento(cuenta, "BIL", "Billete línea " + b[7], -importe, p.ses, null);
            String titulo = saldo[4];
            String nomtit = titulo;
            for (Titulo t : usuario.titulos) if (t.tit.equals(titulo)) nomtit = t.nomtit;
            cuenta.billetes.add(new JSONObject()
                    .put("id", mov.getInt("id")).put("fecha", b[3]).put("tipo", "BIL").put("fechamov", b[3])
                    .put("titulo", titulo).put("nomtit", nomtit)
                    .put("saldoant", mov.getInt("saldoant")).put("importe", -importe).put("saldo", mov.getInt("saldo"))
                    .put("concepto", mov.getString("concepto")).put("codexp", b[9])
                    .put("codlin", Integer.parseInt(b[7])).put("nomlin", "Línea " + b[7])
                    .put("codori", Integer.parseInt(b[10])).put("nomori", "Parada " + b[10]).put("zori", b[11])
                    .put("coddes", Integer.parseInt(b[12])).put("nomdes", "Parada " + b[12]).put("zdes", b[13])
                    .put("saltos", Integer.parseInt(b[14])).put("etapa", 1).put("juntos", Integer.parseInt(b[17]))
                    .put("numbil", Long.parseLong(b[18])).put("instapp", Integer.parseInt(b[1])));
        }
        estado.billetesCobrados.put(clave, mov.getInt("id"));
        return null;
    }

    /** Movements newest first: one by "id", those of a session ("sesion"), or a page ("nummov", "tipo", "ultid"). */
    private static JSONObject ctaMov(Peticion p) throws Exception {
        JSONObject c = p.cuerpo;
        List<JSONObject> todos = p.usuario.cuenta.movimientos;
        JSONArray mov = new JSONArray();
        int maximo = c.optInt("nummov", 20);
        for (int i = todos.size() - 1; i >= 0 && mov.length() < maximo; i--) {
            JSONObject m = todos.get(i);
            if (c.has("id") && m.getInt("id") != c.getInt("id")) continue;
            if (c.has("sesion") && m.optInt("sesion") != c.getInt("sesion")) continue;
            if (c.has("tipo") && !m.getString("tipo").equalsIgnoreCase(c.getString("tipo"))) continue;
            if (c.has("ultid") && c.getInt("ultid") > 0 && m.getInt("id") >= c.getInt("ultid")) continue;
            mov.put(m);
        }
        return ok().put("mov", mov);
    }

    /** A ticket by id; id 0 is the last ticket (of the app installation "instapp" when not 0). */
    private static JSONObject ctaBil(Peticion p) throws Exception {
        int id = p.cuerpo.optInt("id");
        int instapp = p.cuerpo.optInt("instapp");
        List<JSONObject> billetes = p.usuario.cuenta.billetes;
        JSONArray bil = new JSONArray();
        for (int i = billetes.size() - 1; i >= 0 && bil.length() == 0; i--) {
            JSONObject b = billetes.get(i);
            if (id == 0 ? (instapp == 0 || b.optInt("instapp") == instapp) : b.getInt("id") == id) bil.put(b);
        }
        if (id != 0 && bil.length() == 0) return error("30", "Billete no encontrado");
        return ok().put("bil", bil);
    }

    // ------------------------------------------------------------------ messages, users and accounts

    /** A message as the app reads it: title and text in hexadecimal of UTF-8; the text only when read whole. */
    private static JSONObject mensajeJson(Mensaje m, boolean conTexto) throws Exception {
        JSONObject json = new JSONObject().put("id", m.id).put("idactu", m.idactu).put("fec", m.fec)
                .put("tit", hex(m.titulo)).put("leido", m.leido ? 1 : 0).put("caducado", m.caducado ? 1 : 0);
        return conTexto ? json.put("txt", hex(m.texto)) : json;
    }

    /** The user's messages updated after "ultidactu", in update order, at most "nummsj" (without their text). */
    private static JSONObject msjNuevos(Peticion p) throws Exception {
        JSONArray msj = new JSONArray();
        for (Mensaje m : mensajesDesde(p)) msj.put(mensajeJson(m, false));
        return ok().put("msj", msj);
    }

    /** The update numbers of the unread ones among them. */
    private static JSONObject msjPend(Peticion p) throws Exception {
        JSONArray idactu = new JSONArray();
        for (Mensaje m : mensajesDesde(p)) if (!m.leido) idactu.put(m.idactu);
        return ok().put("idactu", idactu);
    }

    private static List<Mensaje> mensajesDesde(Peticion p) {
        List<Mensaje> lista = new ArrayList<>();
        int ultima = p.cuerpo.optInt("ultidactu"), maximo = p.cuerpo.optInt("nummsj", 20);
        List<Mensaje> todos = new ArrayList<>(p.usuario.mensajes);
        todos.sort((a, b) -> Integer.compare(a.idactu, b.idactu));
        for (Mensaje m : todos) if (m.idactu > ultima && lista.size() < maximo) lista.add(m);
        return lista;
    }

    /** One message, whole, by its id. */
    private static JSONObject msjLee(Peticion p) throws Exception {
        for (Mensaje m : p.usuario.mensajes) {
            if (m.id == p.cuerpo.optInt("id")) return ok().put("msj", mensajeJson(m, true));
        }
        return error("31", "Mensaje no encontrado");
    }

    /** Marks the message of that update number read (or unread); 0 marks them all. */
    private static JSONObject msjMarcar(Peticion p, boolean leido) throws Exception {
        int idactu = p.cuerpo.optInt("idactu");
        int marcados = 0;
        for (Mensaje m : p.usuario.mensajes) {
            if (idactu == 0 || m.idactu == idactu) {
                m.leido = leido;
                marcados++;
            }
        }
        if (marcados == 0) return error("31", "Mensaje no encontrado");
        return ok();
    }

    /** The users of the session's account. */
    private static JSONObject usuLis(Peticion p) throws Exception {
        JSONArray usu = new JSONArray();
        for (Usuario u : estado.usuarios.values()) {
            if (u.cuenta != p.usuario.cuenta) continue;
            JSONArray tit = new JSONArray();
            for (Titulo t : u.titulos) tit.put(t.json());
            usu.put(new JSONObject().put("indusu", u.codigo()).put("usu", u.usu).put("nom", u.nom).put("ape", u.ape)
                    .put("adm", u.adm).put("perfil", u.perfil).put("tit", tit));
        }
        return ok().put("usu", usu);
    }

    /** Cancels the DNI verification: the data become the user's own ("MAN") and the titles it gave go. */
    private static JSONObject usuBid(Peticion p) throws Exception {
        Usuario u = p.usuario;
        if ("MAN".equals(u.fuente)) return error("60", "El usuario no está verificado");
        u.fuente = "MAN";
        u.titulos.clear();
        return ok();
    }

    /** Checks the data of a new user (acc "cre") before it is created. */
    private static JSONObject usuVal(Peticion p) throws Exception {
        JSONObject c = p.cuerpo;
        if (!"cre".equals(c.optString("acc"))) return error("20", "Acción desconocida").put("cpoerr", "acc");
        return validar(c, null);
    }

    /** Updates the session's user with the fields sent (a new password in "clvnue"). */
    private static JSONObject usuAct(Peticion p) throws Exception {
        JSONObject c = p.cuerpo;
        Usuario u = p.usuario;
        JSONObject error = validar(c, u);
        if (!"0".equals(error.getString("coderr"))) return error;
        if (c.has("clvnue")) u.clv = c.getString("clvnue");
        datos(u, c);
        return ok().put("msj", "Datos actualizados correctamente").put("desses", u.nom + " " + u.ape);
    }

    /** A new user in an existing account, with its administrator's user, password and login session. */
    private static JSONObject usuCre(Peticion p) throws Exception {
        JSONObject c = p.cuerpo;
        Usuario adm = estado.usuarios.get(c.optString("usuadm"));
        if (adm == null || !adm.clv.equals(c.optString("clvadm")) || estado.sesiones.get(c.optInt("ses")) != adm) {
            return error("10", "Usuario o contraseña de la cuenta incorrectos").put("cpoerr", "usuadm");
        }
        if (adm.adm != 1) return error("12", "Solo el administrador de la cuenta puede agregar usuarios").put("cpoerr", "usuadm");
        return crear(c, adm.cuenta, 0);
    }

    /** A new account with its first user, the administrator. */
    private static JSONObject ctaCre(Peticion p) throws Exception {
        return crear(p.cuerpo, null, 1);
    }

    private static JSONObject crear(JSONObject c, Cuenta cuenta, int adm) throws Exception {
        JSONObject error = validar(c, null);
        if (!"0".equals(error.getString("coderr"))) return error;
        for (String campo : new String[] {"clv", "nom", "ape", "tel", "email"}) {
            if (c.optString(campo).isEmpty()) return error("21", "Falta el campo obligatorio " + campo).put("cpoerr", campo);
        }
        Usuario u = new Usuario(c.getString("usu"), c.getString("clv"), c.getString("nom"), c.getString("ape"),
                cuenta != null ? cuenta : new Cuenta(estado.siguienteCuenta++));
        u.adm = adm;
        Object eula = c.opt("eula");
        u.eulaAceptada = Boolean.TRUE.equals(eula) || "si".equals(eula);
        datos(u, c);
        estado.usuarios.put(u.usu, u);
        return ok();
    }

    /** The field that is wrong, as "cpoerr": a taken or short user name, a short password, a bad email or phone. */
    private static JSONObject validar(JSONObject c, Usuario actual) throws Exception {
        if (actual == null) {
            String usu = c.optString("usu");
            if (usu.length() < 8) return error("21", "El usuario debe tener al menos 8 caracteres").put("cpoerr", "usu");
            if (estado.usuarios.containsKey(usu)) return error("22", "El usuario ya existe").put("cpoerr", "usu");
            if (c.optString("clv").length() < 10) return error("21", "La contraseña debe tener al menos 10 caracteres").put("cpoerr", "clv");
        }
        if (c.has("clvnue") && c.getString("clvnue").length() < 10) {
            return error("21", "La contraseña debe tener al menos 10 caracteres").put("cpoerr", "clvnue");
        }
        if (c.has("email") && !c.getString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error("23", "El correo electrónico no es válido").put("cpoerr", "email");
        }
        if (c.has("tel") && !c.getString("tel").matches("\\+?[0-9]{9,15}")) {
            return error("23", "El teléfono no es válido").put("cpoerr", "tel");
        }
        for (String campo : new String[] {"nom", "ape"}) {
            if (c.has(campo) && c.getString(campo).trim().isEmpty()) {
                return error("21", "Falta el campo obligatorio " + campo).put("cpoerr", campo);
            }
        }
        // Data that verify the user are checked again as "dni/val" checks them.
        return "DNI".equals(c.optString("fuente")) ? validarDni(c, actual) : ok();
    }

    /** The personal and contact data sent, onto the user. */
    private static void datos(Usuario u, JSONObject c) throws Exception {
        if (c.has("nom")) u.nom = c.getString("nom");
        if (c.has("ape")) u.ape = c.getString("ape");
        if (c.has("tel")) u.tel = c.getString("tel");
        if (c.has("email")) u.email = c.getString("email");
        if (c.has("sexo")) u.sexo = c.getString("sexo");
        if (c.has("fnac")) u.fnac = c.getString("fnac");
        if (c.has("docid")) u.docid = c.getString("docid");
        if (c.has("mun")) u.mun = c.getString("mun");
        if (c.has("prov")) u.prov = c.getString("prov");
        // Data read from the DNIe verify the user; only "usu/bid" takes the verification back.
        if ("DNI".equals(c.optString("fuente"))) {
            u.fuente = "DNI";
            u.foto = c.optString("foto");
            u.firmadni = c.optString("firmadni");
            u.numsop = c.optString("numsop");
            u.emi = c.optString("emi");
            u.nacionalidad = c.optString("nacionalidad");
            u.fval = c.optString("fval");
        }
    }

    static String hex(String texto) {
        StringBuilder hex = new StringBuilder();
        for (byte b : texto.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ------------------------------------------------------------------ helpers

    private static Usuario autenticar(JSONObject c) {
        Usuario usuario = estado.usuarios.get(c.optString("usu"));
        return usuario != null && usuario.clv.equals(c.optString("clv")) ? usuario : null;
    }

    private static JSONObject movimiento(Cuenta cuenta, String tipo, String concepto, int importe, int ses, String idrel) {
        try {
            JSONObject m = new JSONObject()
                    .put("id", estado.siguienteMovimiento++).put("fecha", fecha(new Date())).put("tipo", tipo)
                    .put("titulo", "").put("saldoant", cuenta.saldo).put("importe", importe)
                    .put("saldo", cuenta.saldo + importe).put("concepto", concepto).put("numbonif", 0)
                    .put("sesion", ses);
            if (idrel != null) m.put("idrel", idrel);
            cuenta.saldo += importe;
            cuenta.movimientos.add(m);
            return m;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject billetePorNumero(Cuenta cuenta, long numero) {
        for (JSONObject b : cuenta.billetes) if (b.optLong("numbil") == numero) return b;
        return null;
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("coderr", "0");
    }

    static JSONObject error(String coderr, String descerr) throws Exception {
        return new JSONObject().put("coderr", coderr).put("descerr", descerr);
    }

    static String fecha(Date fecha) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(fecha);
    }

    static String md5(String texto) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Signature of a balance token, so that only tokens this server issued are charged. */
    static String firma(String texto) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRETO, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        byte[] resumen = mac.doFinal(texto.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 8; i++) hex.append(String.format("%02x", resumen[i]));
        return hex.toString();
    }
}
