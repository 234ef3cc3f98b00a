/*
 * String constants naming printer kinds: connections, print technologies, sizes, combined kinds
 * such as DOTMATRIX_USB and MM58_BLUETOOTH, and UNKNOWN. Each value is identical to its constant's
 * name.
 */
package at.talbeno.printer.interfaces;

public interface IPrinterType {

    String BLUETOOTH = "BLUETOOTH";
    String USB = "USB";
    String THERMAL = "THERMAL";
    String DOTMATRIX_USB = "DOTMATRIX_USB";
    String DOTMATRIX_SERIAL = "DOTMATRIX_SERIAL";
    String DOTMATRIX_NETWORK = "DOTMATRIX_NETWORK";
    String DOTMATRIX = "DOTMATRIX";
    String A4 = "A4";
    String UNKNOWN = "UNKNOWN";
    String MM58 = "MM58";
    String MM58_BLUETOOTH = "MM58_BLUETOOTH";
    String MM58_USB = "MM58_USB";
    String MM80 ="MM80";
}
