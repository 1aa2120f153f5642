package card.apdu;

import java.io.IOException;

/**
 * INS 0x82 with P1 and P2 zero; only the three listed status words get a specific message.
 */
public final class ExternalAuthenticateCommand extends ApduCommand {

    private byte[] payload;


    public ExternalAuthenticateCommand(final byte[] aData) {
        super((byte) 0x82, 00, "ExternalAuthenticate");
        payload = aData;
    }


    @Override
    protected final byte[] buildData() {
        return payload;
    }

    @Override
    protected final void checkStatus() throws IOException {
        switch (sw) {
            // 6300: Warning. Signature verification failed
            case 0x6300:
                errorDescription = "Warning. Signature verification failed";
                break;

            // 6982: Security status not satisfied. The authentication failed as the current authentication level of the terminal does not allow to use Terminal Authentication (e.g. Terminal Authentication was already performed, etc.)
            case 0x6982:
                errorDescription = "Security status not satisfied. The authentication failed as the current authentication level of the terminal does not allow to use Terminal Authentication (e.g. Terminal Authentication was already performed, etc.)";
                break;
            // 6985: Conditions of use not satisfied. Terminal type set by PACE does not match terminal type contained in certificate chain
            case 0x6985:
                errorDescription = "Conditions of use not satisfied. Terminal type set by PACE does not match terminal type contained in certificate chain";
                break;
        }

        // Only reached with a text set by the switch above, because send() calls this while
        // errorDescription is still null.
        if (errorDescription != null) {
            throw new IOException(errorDescription);
        }
    }

}
