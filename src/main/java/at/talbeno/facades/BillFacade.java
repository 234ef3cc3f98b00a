/*
 * Posts bill properties to the REST server through JsonReader.Create, tagging each request with a
 * sender. The two methods differ only in the endpoint path under Configuration.baseRestUrl: /bills
 * or /iqDroid/bills.
 */
package at.talbeno.facades;

import at.talbeno.dto.BillProperties;
import at.talbeno.dto.Configuration;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class BillFacade {
	public ErrorObj Create(BillProperties billProperties, String sender) throws JsonParseException, JsonMappingException, IOException  {	
    	return JsonReader.Create(Configuration.baseRestUrl + "/bills", billProperties, sender);
    }
	
	public ErrorObj CreateAndGet(BillProperties billProperties, String sender) throws JsonParseException, JsonMappingException, IOException  {	
    	return JsonReader.Create(Configuration.baseRestUrl + "/iqDroid/bills", billProperties, sender);
    }
}
