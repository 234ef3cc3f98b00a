/*
 * String constants naming printer connection kinds and the setting keys for port, IP and type;
 * each value is the same text as its constant's name.
 */
package at.talbeno.printer.interfaces;

public interface IPrinterConstants {

    String USB_PRINTER = "USB_PRINTER";
    String SERIAL_PRINTER = "SERIAL_PRINTER";
    String NETWORK_PRINTER = "NETWORK_PRINTER";
    String SERIAL_PORT = "SERIAL_PORT";
    String NETWORK_IP = "NETWORK_IP";
    String NETWORK_PORT = "NETWORK_PORT";
    String PRINTER_TYPE = "PRINTER_TYPE";
}
