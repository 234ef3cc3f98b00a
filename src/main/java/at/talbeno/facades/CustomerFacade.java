/*
 * Fetches the customer list from the customers endpoint of the configured REST base URL.
 */
package at.talbeno.facades;

import at.talbeno.dto.Configuration;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;

public class CustomerFacade {
	
	public CustomerFacade() {
	}
	
	public ErrorObj GetCustomer() {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/" + "customers");
    }
}
