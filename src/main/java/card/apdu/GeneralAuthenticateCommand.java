/*
 * Builds a command with INS 0x86 whose body is the DER encoding of one AuthenticationData part.
 * The encoding happens once in the constructor, so its errors surface there as IOException.
 */
package card.apdu;

import java.io.IOException;

import app.keyencoding.AuthenticationData;

public final class GeneralAuthenticateCommand extends ApduCommand {
    private byte[] payload;

    public GeneralAuthenticateCommand(final boolean chaining, final AuthenticationData part) throws IOException {
        // CLA 0x10 marks a chained part; ApduCommand.send resends on 0x6C only for CLA 0x00.
        super(chaining ? 0x10 : 0x00);
        payload = part.toASN1Primitive().getEncoded("DER");
    }

    @Override
    protected final byte[] buildData() {
        return payload;
    }

    @Override
    protected final void checkStatus() throws IOException {
        switch (sw) {
            case 0x6984:
                errorDescription = "Reference data not usable. The password is deactivated";
                throw new IOException(errorDescription);
        }
    }

}
