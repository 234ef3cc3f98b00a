/*
 * Holds a request's status, raw reply, description and JSON validity flag.
 */
package at.talbeno.util;

public class ErrorObj extends Exception {

	public String status;
	public String resultString;
	public String description;
	public Boolean validJson;

}
