/*
 * Sends INS 0x88 with a body of out followed by in. Example: a 2-byte out and 3-byte in give 5
 * bytes, with in starting at offset 2.
 */
package card.apdu;

public final class InternalAuthenticateCommand extends ApduCommand {

    private byte[] payload;


    public InternalAuthenticateCommand(final byte[] out, final byte[] in) {
        super((byte) 0x88, 00, "InternalAuthenticate");
        this.payload = new byte[out.length + in.length];
        System.arraycopy(out, 0, payload, 0, out.length);
        System.arraycopy(in, 0, payload, out.length, in.length);

    }

    @Override
    protected final byte[] buildData() {
        return payload;
    }

    @Override
    protected final void checkStatus() {
    }

}
