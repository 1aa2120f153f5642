package card.apdu;

/**
 * Modes and curve numbers in this package are 1-based; switches work on the 0-based result.
 */
public final class ReferenceIndex {

    // maps a 1-based value to its 0-based index
    public static int decrement(int value) {
        // Zero has no 0-based index, so it fails with a NullPointerException.
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    public static final int[] values = {1, 2, 3, 4, 5, 6, 7};

}
