/*
 * Stand-in (see README) for the constants of the card's signing-channel protocol, which are not in the
 * tree: the card answers GET CHALLENGE with the name of its channel algorithm (A or B), and the
 * terminal answers with the matching key reference.
 */
package apdu;

public final class ApduData {

	public static final byte[] ALG_A = { 0x41, 0x4C, 0x47, 0x5F, 0x41, 0x00, 0x00, 0x01 };
	public static final byte[] ALG_B = { 0x41, 0x4C, 0x47, 0x5F, 0x42, 0x00, 0x00, 0x02 };
	public static final byte[] ALG_A_RESULT = { (byte) 0x84, 0x01, 0x0A };
	public static final byte[] ALG_B_RESULT = { (byte) 0x84, 0x01, 0x0B };
	public static final byte[] AUTH_SELECT = { 0x02, 0x2F };
	public static final byte[] EAC_SELECT = { (byte) 0x84, 0x01, 0x0E };
	public static final byte[] RESULT_OK = { (byte) 0x90, 0x00 };

	private ApduData() { }
}
