package dispositivos;

import android.nfc.cardemulation.HostApduService;

import net.drateto.tecnosisasyncpay.Objects.TS_Util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Stand-in for the bus validator: the NFC reader on board, which sells the ticket to the phone
 * (card emulation, Ts_HostApduService). It talks to the phone as the NFC stack does, calling
 * processCommandApdu with each APDU and onDeactivated when the phone leaves the field: SELECT of
 * the AID 545300000001, then frames "TS"/"TL" (step, payload ciphered with TS_Util.encriptav2),
 * both ways in chunks when a frame is longer than the other side takes. It has its own tariff
 * (TARIFA per traveller, line 5 from Plaza Mayor to Hospital), checks the owner's balance token of
 * the payments server (TKS|id|user|account|title|created|minutes|balance|signature: expiry and
 * balance), builds the ticket line (Billete's field order) and the ticket token that the payments
 * server charges on "app/bil", and computes the new balance. It remembers its last operation to
 * answer a phone that asks to recover it after a lost link (step 51).
 */
public final class Validador {

    public static final int TARIFA = 135;
    public static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x06, 0x54, 0x53, 0x00, 0x00, 0x00, 0x01};
    private static final int LINEA = 5;
    private static final int TERMINAL = 7;

    /** A ticket or a cancellation made here: what the phone was (or should have been) told. */
    private static final class Operacion {
        String tokenPropietario;
        String usuario;
        String tokenServidor;
        long numBillete;
        int viajeros;
        int importe;
        int saldo;
        boolean cobrada;
        boolean anulada;
    }

    private final List<Operacion> vendidas = new ArrayList<>();
    private final Random azar = new Random();
    private Operacion ultima;
    private long siguienteBillete = TERMINAL * 100000L + 1;
    /** Bytes of a frame that this reader sends in one APDU; longer frames go in chunks. */
    private int trozo = 250;

    public Validador trozo(int bytes) {
        trozo = bytes;
        return this;
    }

    /** The phone taps to pay the trip of that many travellers; returns the phone's last answer. */
    public String venta(HostApduService telefono, int viajeros) {
        return pasada(telefono, false, viajeros, false);
    }

    /** The phone taps to cancel the last ticket sold here to its owner. */
    public String anulacion(HostApduService telefono) {
        return pasada(telefono, true, 0, false);
    }

    /** A sale whose link is lost just as the validator charges it: VENDER never reaches the phone. */
    public String ventaSinRespuesta(HostApduService telefono, int viajeros) {
        return pasada(telefono, false, viajeros, true);
    }

    private String pasada(HostApduService telefono, boolean anular, int viajeros, boolean cortar) {
        try {
            String[] r = campos(enviar(telefono, SELECT));
            if (r[0].equals("RECUPERAROPE")) {
                r = recuperar(telefono, r[1]);
            }
            if (!r[0].equals("VIAJERO")) return String.join("#", r);
            return operar(telefono, r[1], r[2], anular, viajeros, cortar);
        } finally {
            telefono.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        }
    }

    /** Step 51: the phone did not hear how its last operation ended. */
    private String[] recuperar(HostApduService telefono, String tokenPropietario) {
        if (ultima == null || !ultima.tokenPropietario.equals(tokenPropietario)) {
            return campos(enviar(telefono, trama(51, "ULTOPEDESC")));
        }
        if (!ultima.cobrada) {
            return campos(enviar(telefono, trama(51, "ULTOPENOACABO")));
        }
        return campos(enviar(telefono, trama(51, "ULTOPEACABO#" + ultima.tokenPropietario + "#" + ultima.tokenServidor
                + "#" + ultima.viajeros + "#" + ultima.importe + "#" + ultima.saldo)));
    }

    private String operar(HostApduService telefono, String token, String previo, boolean anular, int viajeros, boolean cortar) {
        String[] t = token.split("\\|");
        if (t.length < 9 || !t[0].equals("TKS")) return error(telefono, "Token no válido");
        Date ahora = new Date();
        if (fecha(t[5]).getTime() + Long.parseLong(t[6]) * 60000L < ahora.getTime()) {
            return error(telefono, "Saldo obsoleto");
        }
        // The balance of the token, or that left by the last ticket made with this same token.
        String[] p = previo.split("\\|");
        int saldo = p.length >= 25 && p[4].equals(t[1]) ? Integer.parseInt(p[6]) : Integer.parseInt(t[7]);

        Operacion op = new Operacion();
        op.tokenPropietario = token;
        op.usuario = t[2];
        ultima = op;
        Operacion anulada = null;
        if (anular) {
            for (Operacion v : vendidas) if (v.usuario.equals(t[2]) && !v.anulada) anulada = v;
            if (anulada == null) return error(telefono, "No hay billete que anular");
            op.viajeros = anulada.viajeros;
            op.importe = anulada.importe;
            op.numBillete = anulada.numBillete;
            op.saldo = saldo + op.importe;
        } else {
            op.viajeros = viajeros;
            op.importe = TARIFA * viajeros;
            op.numBillete = siguienteBillete++;
            op.saldo = saldo - op.importe;
            if (op.saldo < 0) return error(telefono, "Saldo insuficiente");
        }
        String cuando = fecha(ahora);
        String billete = LINEA + "|Línea " + LINEA + "|" + cuando + "|1|12|Plaza Mayor|31|Hospital|A|A|1|General|0|"
                + op.importe + "|" + cuando;
        String[] r = campos(enviar(telefono, trama(1, (anular ? "ANULACION#" : "BILLETE#") + billete)));
        if (!r[0].equals(anular ? "ANULAR" : "VALIDAR")) return String.join("#", r);

        String eco = Integer.toHexString(azar.nextInt(0x10000));
        r = campos(enviar(telefono, trama(2, "PING#" + eco)));
        if (!r[0].equals("PONG") || !r[1].equals(eco)) return String.join("#", r);

        // tipoOp|instanciaApp|numOperacion|fechaVenta|idToken|importe|saldoRestante|codLin|codSen|fechaExp|codOri|
        // zonaOri|codDes|zonaDes|saltos|codTar|codTer|juntos|numBillete|codBus|codCons|codOprd|tipoExp|numSec|tipoPrueba
        int instancia = p.length >= 25 ? Integer.parseInt(p[1]) : Integer.parseInt(previo);
        int numOperacion = p.length >= 25 ? Integer.parseInt(p[2]) + 1 : 1;
        op.tokenServidor = (anular ? 2 : 1) + "|" + instancia + "|" + numOperacion + "|" + cuando + "|" + t[1] + "|"
                + op.importe + "|" + op.saldo + "|" + LINEA + "|1|" + cuando + "|12|A|31|A|0|1|" + TERMINAL + "|"
                + op.viajeros + "|" + op.numBillete + "|304|1|1|1|" + (vendidas.size() + 1) + "|0";
        op.cobrada = true;
        if (anular) anulada.anulada = true;
        else vendidas.add(op);
        if (cortar) return "";
        String orden = (anular ? "ANULAR#" : "VENDER#") + op.tokenServidor + "#" + op.viajeros + "#" + op.importe + "#" + op.saldo;
        return String.join("#", campos(enviar(telefono, trama(3, orden))));
    }

    /** Step 100: the reader gives up and tells the phone why. */
    private String error(HostApduService telefono, String mensaje) {
        enviar(telefono, trama(100, "ERROR#" + mensaje));
        return "ERROR#" + mensaje;
    }

    // ------------------------------------------------------------------ frames

    /** A frame of the reader: 54 53 step 02 len, or 54 4C step 02 lenLo lenHi over 255 bytes; the payload ciphered. */
    public static byte[] trama(int paso, String texto) {
        byte[] cifrado = TS_Util.INSTANCE.encriptav2(texto.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream trama = new ByteArrayOutputStream();
        if (cifrado.length <= 255) {
            trama.write(0x54);
            trama.write(0x53);
            trama.write(paso);
            trama.write(0x02);
            trama.write(cifrado.length);
        } else {
            trama.write(0x54);
            trama.write(0x4C);
            trama.write(paso);
            trama.write(0x02);
            trama.write(cifrado.length & 0xFF);
            trama.write(cifrado.length >> 8);
        }
        trama.write(cifrado, 0, cifrado.length);
        return trama.toByteArray();
    }

    /** The text of a phone's answer (step, 02 ciphered or 01 plain, text, 90 00). */
    public static String leer(byte[] respuesta) {
        byte[] texto = Arrays.copyOfRange(respuesta, 2, respuesta.length - 2);
        if (respuesta[1] == 0x02) texto = TS_Util.INSTANCE.desencriptav2(texto);
        return new String(texto, StandardCharsets.UTF_8);
    }

    /** Sends a frame, in chunks 54 4D k 00 len when it is longer than this reader's chunk, and gathers the phone's chunks FF 01 n. */
    private byte[] enviar(HostApduService telefono, byte[] trama) {
        byte[] r;
        if (trama.length <= trozo) {
            r = telefono.processCommandApdu(trama, null);
        } else {
            int partes = (trama.length + trozo - 1) / trozo;
            r = null;
            for (int k = partes - 1; k >= 0; k--) {
                int desde = (partes - 1 - k) * trozo;
                int hasta = Math.min(trama.length, desde + trozo);
                ByteArrayOutputStream parte = new ByteArrayOutputStream();
                parte.write(0x54);
                parte.write(0x4D);
                parte.write(k);
                parte.write(0x00);
                parte.write(hasta - desde);
                parte.write(trama, desde, hasta - desde);
                r = telefono.processCommandApdu(parte.toByteArray(), null);
            }
        }
        if ((r[0] & 0xFF) != 0xFF || r[1] != 0x01) return r;
        ByteArrayOutputStream datos = new ByteArrayOutputStream();
        while (true) {
            datos.write(r, 3, r.length - 5);
            int quedan = r[2] & 0xFF;
            if (quedan == 0) return datos.toByteArray();
            r = telefono.processCommandApdu(new byte[]{0x54, 0x4D, 0x02, (byte) quedan, 0x00}, null);
        }
    }

    private static String[] campos(byte[] respuesta) {
        return leer(respuesta).split("#", -1);
    }

    private static String fecha(Date fecha) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(fecha);
    }

    private static Date fecha(String texto) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).parse(texto);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(texto, e);
        }
    }
}
