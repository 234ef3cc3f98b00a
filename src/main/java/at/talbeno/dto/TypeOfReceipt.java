/*
 * Codes receipt kinds as the integers 0 to 4. fromInt, toString(int) and toInt(String) convert
 * between constants, codes and names, and each of them sends anything outside the first four codes
 * or names to NULL_BELEG, code 4.
 */
package at.talbeno.dto;

public enum TypeOfReceipt{
    START_BELEG(0),
	STANDARD_BELEG(1),
	STORNO_BELEG(2),
	TRAINING_BELEG(3),
	NULL_BELEG(4);
	
	private final int value;
		
	private TypeOfReceipt(int value) {
	    this.value = value;
	}
	
	public static TypeOfReceipt fromInt(int value) {
		TypeOfReceipt typeOfReceipt;
		switch(value) {
		case 0:
			typeOfReceipt = START_BELEG;
			break;
		case 1:
			typeOfReceipt = STANDARD_BELEG;
			break;
		case 2:
			typeOfReceipt = STORNO_BELEG;
			break;
		case 3:
			typeOfReceipt = TRAINING_BELEG;
			break;
		default:
			typeOfReceipt = NULL_BELEG;
		}
		return typeOfReceipt;
	}

	
	public static String toString(int value) {
		String typeOfReceipt;
		switch(value) {
		case 0:
			typeOfReceipt = "START_BELEG";
			break;
		case 1:
			typeOfReceipt = "STANDARD_BELEG";
			break;
		case 2:
			typeOfReceipt = "STORNO_BELEG";
			break;
		case 3:
			typeOfReceipt = "TRAINING_BELEG";
			break;
		default:
			typeOfReceipt = "NULL_BELEG";
		}
		return typeOfReceipt;
	}
	public int toInt() {
	    return this.value;
	}
	public static int toInt(String value) {
		// Names are compared ignoring case, so "storno_beleg" gives 2; a null name throws
		// NullPointerException at the first check.
		return value.equalsIgnoreCase("START_BELEG") ? 0 : value.equalsIgnoreCase("STANDARD_BELEG") ? 1
				: value.equalsIgnoreCase("STORNO_BELEG") ? 2 : value.equalsIgnoreCase("TRAINING_BELEG") ? 3 : 4;
	}
}
