/*
 * Numbered cancellation states with a two-way mapping. toInt returns the code given to each
 * constant, and fromInt maps codes 0 to 3 back to NONE and the three cancellation causes.
 */
package at.talbeno.dto;

public enum CancellationStatus {
    UNKNOWN(-1),
    NONE(0),
    CANCELLED_BY_ADMIN(1),
    CANCELLED_BY_RESTORE(2),
    CANCELLED_BY_USER(3);

    private final int value;

    private CancellationStatus(int value) {
        this.value = value;
    }
    public int toInt() {
        return value;
    }

    /**
     * Codes outside 0 to 3, for example 7 or -1, come back as UNKNOWN, whose own code is -1.
     */
    public static CancellationStatus fromInt(int val) {
        CancellationStatus ret;
        switch(val) {
            case 0:
                ret = CancellationStatus.NONE;
                break;
            case 1:
                ret = CancellationStatus.CANCELLED_BY_ADMIN;
                break;
            case 2:
                ret = CancellationStatus.CANCELLED_BY_RESTORE;
                break;
            case 3:
                ret = CancellationStatus.CANCELLED_BY_USER;
                break;
            default:
                ret = CancellationStatus.UNKNOWN;
        }
        return ret;
    }
}
