/*
 * Wraps a prebuilt CommandAPDU, so send uses it as-is and only the generic status table applies.
 */
package card.apdu;

import javax.smartcardio.CommandAPDU;

final class CardCommand extends ApduCommand {

    CardCommand(final CommandAPDU cmd) {
        super(cmd);
    }

    @Override
    protected final byte[] buildData() {
        return null;
    }

    @Override
    protected final void checkStatus() {

    }
}
