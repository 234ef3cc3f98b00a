/*
 * Voucher kinds with integer codes. fromInt maps 0, 1 and 2 to REGULAR, BILL_BARCODE and
 * BILL_BARCODE_NEGATIVE and any other value to UNKNOWN, whose own code is -1.
 */
package at.talbeno.dto;

public enum VoucherType {

    UNKNOWN(-1), REGULAR(0),BILL_BARCODE(1), BILL_BARCODE_NEGATIVE(2);

    private final int value;

    private VoucherType(int value) {
        this.value = value;
    }

    public int toInt() {
        return this.value;
    }

    public static VoucherType fromInt(int value) {
        VoucherType voucherType = UNKNOWN;
        switch (value) {
            case 0:
                voucherType = REGULAR;
                break;
            case 1:
                voucherType = BILL_BARCODE;
                break;
            case 2:
                voucherType = BILL_BARCODE_NEGATIVE;
        }
        return voucherType;
    }


}
