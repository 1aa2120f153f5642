/*
 * Fetches pending response bytes with INS 0xC0 and a caller-set le; ApduCommand.send creates it
 * when response.d() is 0x61.
 */
package card.apdu;

public final class GetResponseCommand extends ApduCommand {

    public GetResponseCommand(final int le) {
        super((byte) 0xc0, 00, "GetResponse");
        this.le = le;
    }

    @Override
    protected final byte[] buildData() {
        return null;
    }

    @Override
    protected final void checkStatus() {
    }

}
