/*
 * Reads a stored balance from a MIFARE Classic card and formats it as a euro amount. The
 * constructor throws when the device has no NFC adapter or the app is debuggable; otherwise it
 * gets a handle from native-lib. getSaldo uses that handle to fetch a sector key, authenticates
 * sector 9, reads block 37 and turns its first four bytes into the amount.
 */
package es.talnetor.movil.nfc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class NfcBalanceReader {
    /**
     * Handle returned by createAPI and passed back to getKey; if the constructor throws, no reader
     * object exists to use it.
     */
    private long nativePtr = 0;


    static {
        System.loadLibrary("native-lib");
    }

    public NfcBalanceReader(Context context) throws Exception
    {
        if(this.invalidExecutionContext(context)) {
            throw new Exception("Contexto no permitido");
        }
        else {
            this.nativePtr = createAPI();
        }


    }

    private static String ByteArrayToHexString(byte[] buffer) {
        StringBuilder str = new StringBuilder(buffer.length * 2);
        byte[] bytes = buffer;
        int length = buffer.length;

        for(int i = 0; i < length; ++i) {
            byte b = bytes[i];
            // Integer.toHexString of a negative byte gives eight digits, so -128 gives ffffff80.
            // Prefixing "00" and keeping the last two characters gives 80 for it and 05 for 5.
            String cadena = "00" + Integer.toHexString(b);
            str.append(cadena.substring(cadena.length() - 2));
        }

        return str.toString();
    }


    private static byte[] hexStringToByteArray(String hex) {
       if(hex == null || hex.length() == 0) {
           return new byte[0];
       }

        hex = hex.trim();
        int i = 0;
        // An odd-length string loses its last digit, because length / 2 rounds down; a pair that
        // is not hex throws NumberFormatException.
        byte[] resultado = new byte[hex.length() / 2];

        while(i < resultado.length) {
            resultado[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            ++i;
        }

        return resultado;
    }


    private boolean invalidExecutionContext(Context context) {
        return NfcAdapter.getDefaultAdapter(context) == null || isInDebuggableMode(context);
    }

    private boolean isInDebuggableMode(Context context) {
        PackageManager pm = context.getPackageManager();

        try {
            // Bit value 2 is ApplicationInfo.FLAG_DEBUGGABLE; a package that cannot be found
            // counts as not debuggable.
            int flags = (pm.getApplicationInfo(context.getPackageName(), 0).flags & 2);
            return flags != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }



    public String getSaldo(MifareClassic tarjeta) throws Exception
    {
        String saldo = "";
        boolean isAuthenticated = false;

        try{

            isAuthenticated = tarjeta.authenticateSectorWithKeyA(9, hexStringToByteArray(getKey(this.nativePtr,9)));

            if(isAuthenticated)
            {
                byte[] data = tarjeta.readBlock(37);
                // Reverses bytes 0 to 3 so they read as a little-endian value; for example, bytes
                // 10 27 00 00 become 00002710, which is 10000.
                final byte[] invertidos = {data[3], data[2], data[1], data[0]};

                String datos = ByteArrayToHexString(invertidos);
                // A value with the top bit set exceeds the int range, so parseInt throws. Like any
                // failure inside the try, a failed read included, it is rethrown as the same
                // authentication error.
                int convertido = Integer.parseInt(datos, 16);

                NumberFormat df = NumberFormat.getNumberInstance();
                df.setRoundingMode(RoundingMode.DOWN);
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);

                // Divides the raw count by 200.0 and truncates to exactly two decimals with the
                // default locale's separators, so 10000 gives 50.00 followed by a euro sign.
                saldo = (df.format(convertido/200.0)) + " €";
            }
            else {
                throw new Exception("Error de autenticación");
            }
        }
        catch(Exception e)
        {
            throw new Exception("Error de autenticación");
        }

        return saldo;
    }

    public native long createAPI();

    public native String getKey(long nativePtr, int sector);

}
