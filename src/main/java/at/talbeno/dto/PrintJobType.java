/*
 * Integer codes for kinds of print job, 0 to 13 plus -1 for unknown. They are declared out of
 * numeric order, so a new code must be checked against all the existing values.
 */
package at.talbeno.dto;

public interface PrintJobType {

	public static final int KITCHENMESSAGE = 2;
	public static final int BILL = 1;
	public static final int ORDER = 0;
	public static final int ORDERSUM = 3;
	public static final int CANCELATIONS = 4;
	public static final int TURNOVER = 5;
	public static final int CONSUMPTION = 6;
	public static final int GROUPS_TURNOVER = 7;
	public static final int CANCELATION = 8;
	public static final int LABEL = 9;
	public static final int USERTIME = 10;
	public static final int STOCK = 11;
	public static final int REPORT = 12;
	public static final int ALL_IN_ONE_SLIP = 13;
	
	public static final int UNKNOWN = -1;

}
