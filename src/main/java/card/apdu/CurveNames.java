/*
 * Maps an integer curve code to a curve name string.
 */
package card.apdu;

public final class CurveNames {


    public static String getCurveName(final int ecc) {
        String name = "null";
        // Codes 1 to 7 have names; any other code returns the four-letter string "null", not a
        // null reference.
        switch (ecc) {
            case 1:
                name = "NIST_P256";
                break;
            case 2:
                name = "brainpoolp256r1";
                break;
            case 3:
                name = "brainpoolp320r1";
                break;
            case 4:
                name = "NIST_P384";
                break;
            case 5:
                name = "brainpoolp384r1";
                break;
            case 6:
                name = "brainpoolp512r1";
                break;
            case 7:
                name = "NIST_P521";
                break;
        }
        return name;
    }
}
