/*
 * Wraps the order REST calls: reading orders and closed orders, creating and updating, deleting,
 * printing, locking, merging, moving and dearchiving. Calls that report back return JsonReader's
 * ErrorObj. Delete, the print calls and CloseOrderDelete go through NetworkManager, and when they
 * throw, the exception is only printed as a stack trace. Lock, Unlock and Login are sent
 * asynchronously through JsonReader.GetAsync and return nothing. Waiter names are URL-encoded as
 * UTF-8, with '+' replaced by '%20' so that spaces are valid in a path segment.
 */
package at.talbeno.facades;

import at.talbeno.dto.Configuration;
import at.talbeno.dto.KitchenMessage;
import at.talbeno.dto.Order;
import at.talbeno.dto.Table;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;
import at.talbeno.util.NetworkManager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OrderFacade {

    public OrderFacade() {

    }

    public ErrorObj GetOrder(long id) {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/orders/" + id);
    }

    public static ErrorObj GetTableOrders(long id) throws JsonParseException, JsonMappingException, IOException {
    	return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/tables/" + id + "/orders");
    }

	public ErrorObj GetClosedOrders(long tableId, String waiter) {
		ErrorObj errorObj = null;
		try {
			// URLEncoder uses form encoding and turns a space into '+'. The replace changes that
			// to '%20', so "Head Waiter" becomes "Head%20Waiter" in the path.
			errorObj = JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/closedOrders/" + tableId + "/" + URLEncoder.encode(waiter, "UTF-8").replace("+", "%20"));
		} catch ( UnsupportedEncodingException e) {
			// When this catch runs, the method returns null, so callers must handle a null
			// ErrorObj.
			e.printStackTrace();
		}
		return errorObj;
	}

    public ErrorObj Update(Order order, String sender) throws JsonParseException, JsonMappingException, IOException {
    	return JsonReader.Update(Configuration.baseRestUrl + "/orders", order, sender);
    }
    
    public ErrorObj Create(Order order, String sender) {
        return JsonReader.Create(Configuration.baseRestUrl + "/orders", order, sender);
    }
    
    public void Delete(long id) {
        try {
			NetworkManager.Delete(Configuration.baseRestUrl + "/orders/" + id);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ;
    }
    
    /**
     * Sends the closed-order id as a string to the closedOrder ajax endpoint through
     * NetworkManager.dearchive; failures are only printed.
     */
    public void CloseOrderDelete(String id) {
        try {
			NetworkManager.dearchive(Configuration.baseRestUrl + "/closedOrder/ajax", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ;
    }
    
    public void Print(long id, String sender) {
        try {
			NetworkManager.executeHttpGet(Configuration.baseRestUrl + "/orders/" + id + "/print", sender);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ;
    }
    
    public void PrintOrderSum(long id, String sender) {
        try {
			NetworkManager.executeHttpGet(Configuration.baseRestUrl + "/orders/" + id + "/printOrderSum", sender);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ;
    }
    
    public void PrintKitchenMessage(KitchenMessage kitchenMessage) {
    	// The request is sent without waiting on a result: whatever JsonReader.Create returns is
    	// discarded, so failures do not reach the caller.
    	JsonReader.Create(Configuration.baseRestUrl + "/kitchenMessages", kitchenMessage);
    }

	public void Lock(long id){
	// Async lock
		JsonReader.GetAsync(Configuration.baseRestUrl + "/orders/" + id + "/lock");
	}
	
	public void Unlock() {
    // Async unlock
		JsonReader.GetAsync(Configuration.baseRestUrl + "/orders/unlock" );
	}
	
    /**
     * Merge orders
     * sourceOrder is to be removed from the table and merged with targetOrder
     *
     * @param sourceOrderId source order ID
     * @param targetOrderId target order ID
     * @return ErrorObj object
     */
	public ErrorObj Merge(long sourceOrderId, long targetOrderId) {
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/orders/" + sourceOrderId + "/merge/" + targetOrderId);	
	}

    /**
     * Dearchive a closed order
     *
     * @param closedOrderId closed order ID
     * @param waiter user name
     * @return ErrorObj object, null if the user name could not be encoded
     */
	public ErrorObj Dearchive(long closedOrderId, String waiter) {
		ErrorObj errorObj = null;
		try {
			errorObj = JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/closedOrders/dearchive/" + closedOrderId + "/" + URLEncoder.encode(waiter, "UTF-8").replace("+", "%20"));
		} catch ( UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return errorObj;
	}

	/**
	 * Reads order.id and table.id directly, so both arguments must be non-null. The method returns
	 * null only if encoding the waiter name fails.
	 */
	public static ErrorObj Move(Order order, Table table, String waiter) {
		ErrorObj errorObj = null;
        try {
			errorObj = JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/orders/" + order.id + "/move/" + table.id + "/" + URLEncoder.encode(waiter, "UTF-8").replace("+", "%20"));
        } catch ( UnsupportedEncodingException e) {
			e.printStackTrace();
        }
        return errorObj;
	}

	public static void Login(String waiter){
	// Async login
		try {
			// The encoded waiter name becomes the last path segment of the async login request; if
			// encoding fails, no request is sent.
			JsonReader.GetAsync(Configuration.baseRestUrl + "/login/" + URLEncoder.encode(waiter, "UTF-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
