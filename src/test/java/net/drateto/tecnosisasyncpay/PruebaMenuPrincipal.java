package net.drateto.tecnosisasyncpay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.drateto.tecnosisasyncpay.Objects.TS_Util;

import org.json.JSONObject;

import java.util.List;

import servidores.ServidorPagos;

/** The module's screens reached from the main screen's menu, and what the log endpoint received. */
public abstract class PruebaMenuPrincipal extends PruebaModulo {

    /** A user of the server with that profile (0 user, 1 debug, 2 advanced debug), password "clave1". */
    protected static ServidorPagos.Usuario usuario(String usu, int perfil) {
        // Every user made here shares the password "clave1".
        ServidorPagos.Usuario usuario = ServidorPagos.nuevoUsuario(usu, "clave1", "Ana", "García");
        usuario.perfil = perfil;
        return usuario;
    }

    /** Logs the user in and picks the menu entry of the main screen. */
    protected static TS_MainActivity abrirDesdeMenu(ServidorPagos.Usuario usuario, int idMenu) {
        // Each call logs in from the splash screen, so it starts a fresh login flow.
        TS_MainActivity principal = abrir(TS_MainActivity.class, entrar(usuario.usu, usuario.clv));
        shadowOf(principal).clickMenuItem(idMenu);
        // Idling lets the screen opened by the menu entry start before the caller looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return principal;
    }

    /** The last record that the log endpoint received with that program, waiting for it. */
    protected static JSONObject ultimoLog(String prg) {
        // A one-element array lets the lambda hand its result out.
        JSONObject[] log = new JSONObject[1];
        esperar(() -> {
            List<JSONObject> logs = ServidorPagos.logs();
            // Later matches overwrite earlier ones, so the last record with that program wins.
            // esperar keeps retrying until one exists.
            for (JSONObject l : logs) if (prg.equals(l.optString("prg"))) log[0] = l;
            return log[0] != null;
        });
        return log[0];
    }

    /** The text of a log record, which travels in hexadecimal. */
    protected static String texto(JSONObject log) throws Exception {
        // The "txt" field holds hex and must be decoded before comparing.
        return TS_Util.INSTANCE.decodeHex(log.getString("txt"));
    }
}
