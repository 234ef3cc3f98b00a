/*
 * Voucher lifecycle states with integer codes. fromInt maps 0, 1 and 2 to OPEN, REDEEMED and
 * CANCELLED and every other value, including -1, to UNKNOWN, so toInt and fromInt round-trip for
 * all four constants.
 */
package at.talbeno.dto;

public enum VoucherStatus {

    UNKNOWN(-1), OPEN(0), REDEEMED(1), CANCELLED(2);

    private final int value;


    private VoucherStatus(int value) {
        this.value = value;
    }

    public int toInt() {
        return this.value;
    }

    public static VoucherStatus fromInt(int value) {
        VoucherStatus voucherStatus = UNKNOWN;
        switch (value) {
            case 0:
                voucherStatus = OPEN;
                break;
            case 1:
                voucherStatus = REDEEMED;
                break;
            case 2:
                voucherStatus = CANCELLED;
                break;
        }
        return voucherStatus;
    }

}
