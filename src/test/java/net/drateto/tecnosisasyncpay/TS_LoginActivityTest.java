package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_LoginActivityTest extends PruebaModulo {

    @Test
    public void entraConElUsuarioDelServidor() throws Exception {
        ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García");

        entrar("ana", "clave1");

        JSONObject login = ServidorPagos.peticiones().get(0);
        assertEquals("app/log/lgi", login.getString("cla") + "/" + login.getString("ins") + "/" + login.getString("tipo"));
        assertEquals("ana", TS_GlobalAplication.Companion.getCredencialesLogin().getUsuario());
        assertTrue(TS_GlobalAplication.Companion.getEncryptedSharedPref()
                .contains("perf" + TS_GlobalAplication.Companion.getCredencialesLogin().getKey()));
    }
}
