/*
 * Wraps each NetworkManager request in an ErrorObj that tells callers whether the server answered
 * and whether the answer parses as JSON. Every ErrorObj-returning method follows one pattern: it
 * stores the raw reply in resultString, treats the literal reply "error" in any case as an
 * unreachable server, and otherwise marks success and runs isValidJSON. Exceptions, including a
 * NullPointerException from a null reply, are caught and reported with status "Connection lost";
 * post also checks for null and for the text "null". Apart from that, the methods differ only in
 * the NetworkManager call and in the payload and ipAddress they pass.
 */
package at.talbeno.util;

import at.talbeno.dto.BillProperties;
import at.talbeno.dto.Cancelation;
import at.talbeno.dto.KitchenMessage;
import at.talbeno.dto.Order;
import at.talbeno.dto.User;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * Utility class to send and retrieve content from a server
 */
public class JsonReader {

	public static final int HTTP_TIMEOUT = 2000; // ms

	/**
	 * This method fetches by URL through getJsonFromUrl; validJson stays null on every path except
	 * success, so test status first.
	 */
	public static ErrorObj readJsonFromUrl(String url) {
		ErrorObj errorObj = new ErrorObj();

		try {
			String returnString = "";
			returnString = NetworkManager.getJsonFromUrl(url);
			// resultString is stored before any check, so it holds the raw reply even when that
			// reply is "error"; if the network call throws, it stays null.
			errorObj.resultString = returnString;
			// Because the match ignores case, a reply of "Error" or "ERROR" also counts as
			// unreachable, so a body that is exactly that word is never treated as data.
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				// This description is set whether or not the JSON check passed, so only validJson
				// tells the two outcomes apart.
				errorObj.description = "Json is not valid";
				
			}

		}

		catch (Exception e) {
			// This status differs only in case from the one in the unreachable branch, so an exact
			// comparison can tell them apart but equalsIgnoreCase cannot.
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}

	/**
	 * This follows the same pattern as readJsonFromUrl, but goes through NetworkManager.GET with
	 * the target ipAddress.
	 */
	public static ErrorObj GET(String jsonUri, String ipAddress) {
		ErrorObj errorObj = new ErrorObj();
		try {
			String returnString = NetworkManager.GET(jsonUri,
					ipAddress);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}

	/**
	 * Sends the order through NetworkManager.Put, while the Update counterpart sends the same
	 * payload through POST.
	 */
	public static ErrorObj Create(String url, Order order,String ipAddress) {
		ErrorObj errorObj = new ErrorObj();

		try {
			String returnString = NetworkManager.Put(url, order ,ipAddress);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}

	public static ErrorObj Update(String url, Order order,String ipAddress) {
		ErrorObj errorObj = new ErrorObj();
		try {
			String returnString = NetworkManager.POST(url, order, ipAddress);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}
	
	/**
	 * Posts any object with an empty ipAddress, as Update(String, User) also does.
	 */
	public static ErrorObj Update1(String url, Object object) {
		ErrorObj errorObj = new ErrorObj();
		try {
			String returnString = NetworkManager.POST(url, object, "");
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}
	
	/**
	 * Identical to Update1 except that it forwards the caller's ipAddress.
	 */
	public static ErrorObj bookingUpdate(String url, Object object,String ipAddress) {
		ErrorObj errorObj = new ErrorObj();
		try {
			String returnString = NetworkManager.POST(url, object, ipAddress);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}
	
	/**
	 * The error text is posted as the form value str through executeHttpPost, not serialized as an object.
	 */
	public static ErrorObj UpdateError(String url, String error) {
		ErrorObj errorObj = new ErrorObj();
		try {
			String returnString = NetworkManager.executeHttpPost(url, error);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}
	
	public static ErrorObj executePost1parameter(String url,String name, String value) {
		ErrorObj errorObj = new ErrorObj();
		try {
			String returnString = NetworkManager.executePost1parameter(url, name, value);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}
	
	/**
	 * Takes the same name-and-value shape as the one-parameter variant; only the NetworkManager
	 * method differs.
	 */
	public static ErrorObj executePost2parameter(String url,
			String name, String value) {
		ErrorObj errorObj = new ErrorObj();
		try {
			String returnString = NetworkManager.executePost2parameter(url, name,  value);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}

	/**
	 * Passes userName and ipAddress as its two values.
	 */
	public static ErrorObj executePost3parameter(String url, String userName,
			String ipAddress) {
		ErrorObj errorObj = new ErrorObj();
		try {
			String returnString = NetworkManager.executePost3parameter(url, userName,  ipAddress);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}
	
	/**
	 * Posts a User with an empty ipAddress; the reply handling matches Update(String, Order).
	 */
	public static ErrorObj Update(String url, User user) {
		ErrorObj errorObj = new ErrorObj();
		try {
			String returnString = NetworkManager.POST(url, user,"");
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}

	/**
	 * Uses the same Put path as the Order version, carrying bill properties and the caller's
	 * ipAddress.
	 */
	public static ErrorObj Create(String url, BillProperties billPropertiesObj,String ipAddress) {
		ErrorObj errorObj = new ErrorObj();

		try {
			String returnString = NetworkManager.Put(url, billPropertiesObj,ipAddress);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
				errorObj.status = "Connection lost";
				errorObj.description = "Connection lost";
				e.printStackTrace();
			
		}
		return errorObj;
	}
	
	/**
	 * Passes null as ipAddress, unlike the Order and BillProperties versions, which forward the
	 * caller's value.
	 */
	public static ErrorObj Create(String url, KitchenMessage kitchenMessage) {
		ErrorObj errorObj = new ErrorObj();

		try {
			String returnString = NetworkManager.Put(url, kitchenMessage,null);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}
	
	/**
	 * Sends the whole cancellation list in one Put request.
	 */
	public static ErrorObj Create(String url, List<Cancelation> cancelationObj, String ipAddress) {
		ErrorObj errorObj = new ErrorObj();

		try {
			String returnString = NetworkManager.Put(url, cancelationObj,ipAddress);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}

	/**
	 * Fires the request and drops the reply: no ErrorObj is built, and any exception from
	 * getJsonFromUrl is not caught here.
	 */
	public static void GetAsync(String url) {
		NetworkManager.getJsonFromUrl(url);
	}
	
	/**
	 * The suppression covers the deprecated getJsonFactory and createJsonParser calls.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isValidJSON(String jsonString) {
	    boolean valid = false;
	    try {
	        final JsonParser parser = new ObjectMapper().getJsonFactory().createJsonParser(jsonString);
	        // The loop reads tokens to the end, so an error anywhere in the text surfaces, not
	        // just one at the start. For example, {"a":1} returns true, while {"a": fails at the
	        // missing value and returns false. An empty string yields no tokens and counts as
	        // valid.
	        while (parser.nextToken() != null) {
	        }
	        valid = true;
	    } catch (JsonParseException jpe) {
	        jpe.printStackTrace();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }

	    // Any parse or read failure leaves valid false; the exception is printed, not rethrown.
	    return valid;
	}
	
	/**
	 * Hands only the URL to NetworkManager.sendPost, with no body or ipAddress supplied here.
	 */
	public static ErrorObj sendPost(String url) {
		ErrorObj errorObj = new ErrorObj();

		try {
			String returnString = NetworkManager.sendPost(url);
			errorObj.resultString = returnString;
			if (returnString.equalsIgnoreCase("error")) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			errorObj.status = "Connection lost";
			errorObj.description = "Connection lost";
			e.printStackTrace();
		}
		return errorObj;
	}

	/**
	 * Uses the two-argument POST overload for a JSONObject body, with no ipAddress.
	 */
	public static ErrorObj post(String fullUrl, JSONObject SelectedTable) {
		ErrorObj errorObj = new ErrorObj();

		try {
			String returnString = NetworkManager.POST(fullUrl, SelectedTable);
			errorObj.resultString = returnString;
			// The null test comes first, so equalsIgnoreCase is never called on null. A literal
			// "null" reply is also treated as unreachable, which the other methods do not do.
			if ((errorObj.resultString == null)
					|| (returnString.equalsIgnoreCase("error"))
					|| (errorObj.resultString.equalsIgnoreCase("null"))) {
				errorObj.status = "connection lost";
				errorObj.description = "Server Not Reachable";
			} else {
				
				errorObj.status = "success";
				errorObj.validJson = isValidJSON(returnString);
				errorObj.description = "Json is not valid";
				

			}

		}

		catch (Exception e) {
			
				errorObj.status = "Connection lost";
				errorObj.description = "Connection lost";
				e.printStackTrace();
			
		}
		return errorObj;

	}
}
