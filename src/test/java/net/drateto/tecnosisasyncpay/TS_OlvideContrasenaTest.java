/*
 * Runs the forgotten-password flow end to end. The test opens login in Spanish and fills in the
 * user and e-mail. After sending, it expects exactly one mail from the fake server and a message
 * screen quoting the address. That screen's button leads back to login.
 */
package net.drateto.tecnosisasyncpay;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import servidores.ServidorPagos;

@RunWith(RobolectricTestRunner.class)
public class TS_OlvideContrasenaTest extends PruebaModulo {

    /** Login → "olvidé" → app/log tipo=res → the server's message → back to login. */
    @Test
    public void pideElCorreoYMuestraElMensajeDelServidor() {
        // The e-mail set on the user is the address the form must match and the mail must go to.
        ServidorPagos.nuevoUsuario("ana", "clave1", "Ana", "García").email = "ana@correo.example";
        TS_LoginActivity login = abrir(TS_LoginActivity.class, abrirModulo("es"));
        pulsar(login.findViewById(R.id.TS_btnOlvidePass));

        TS_OlvideContrasena olvide = abrir(TS_OlvideContrasena.class, siguienteActividad(TS_OlvideContrasena.class));
        escribir(olvide, R.id.TS_tlOlvPassUsuario, "ana");
        escribir(olvide, R.id.TS_tlOlvPassEmail, "ana@correo.example");
        pulsar(olvide.findViewById(R.id.TS_btnOlvPassEnviar));

        Intent aMensaje = siguienteActividad(TS_MensajesActivity.class);
        // Exactly one mail is sent, to the user's address.
        assertEquals(Collections.singletonList("ana@correo.example"), ServidorPagos.correos());
        TS_MensajesActivity mensaje = abrir(TS_MensajesActivity.class, aMensaje);
        assertEquals("Le hemos enviado a ana@correo.example las instrucciones para restablecer su contraseña.",
                texto(mensaje, R.id.TS_txtMensajeTexto));
        // The message screen's only button returns to login.
        pulsar(mensaje.findViewById(R.id.TS_btnMensajeBoton));
        siguienteActividad(TS_LoginActivity.class);
    }
}
