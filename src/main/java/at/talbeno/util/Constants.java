/*
 * Holds the preferences file name, preference keys, and a changeable Bluetooth printer flag that
 * defaults to false.
 */
package at.talbeno.util;

public class Constants {
	public static final String CONSTANT_PREF = "at.talbeno.util.constants.prefs";
	
	// Bluetooth Printer
	public static final String KEY_USE_BLUETOOTH_PRINTER="USE_BLUETOOTH_PRINTER"; 
	public static boolean USE_BLUETOOTH_PRINTER=false;

	public static final String KEY_MTSCALE_BILL_NO = "MTSCALE_BILL_NO";
}
