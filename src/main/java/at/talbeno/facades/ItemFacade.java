/*
 * Builds GET requests against Configuration.baseRestUrl for item groups, a group's items, single
 * items, item additions, out-of-stock data and scale receipts, and returns JsonReader's ErrorObj
 * unchanged. Ids and query values are concatenated into the URL without encoding, so string ids
 * must already be valid in a URL path.
 */
package at.talbeno.facades;

import at.talbeno.dto.Configuration;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class ItemFacade {

    /**
     * Groups come from the groupsPDA endpoint, not from /groups, which GetGroup uses together with
     * an id.
     */
    public ErrorObj getGroups() {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/groupsPDA");
    }

    public ErrorObj GetGroup(long id) throws JsonParseException, JsonMappingException, IOException {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/groups/" + id);
    }

    public ErrorObj GetItems(long id) {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/groups/" + id + "/items");
    }

    public ErrorObj getItemServer(String id) {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/items/" + id);
    }
    
    /**
     * Appends /additions to the item path, so id "42" requests .../items/42/additions.
     */
    public ErrorObj getAdditions(String id) {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/items/" + id + "/additions");
    }
    
    public ErrorObj getOutOfStock() {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/outOfStock");
    }
    
    /**
     * Both overloads send the scale receipt number and date. This one calls readJournal and adds
     * the order id as the orderId parameter. The two-argument overload calls createBill instead.
     */
    public ErrorObj processMTScale(int barCodeNumber, long barCodeDate, long orderId){
    	return JsonReader.readJsonFromUrl(Configuration.baseRestUrl+"/MTScale/getBon/readJournal?bonnr="+barCodeNumber+"&datum="+barCodeDate+"&orderId="+orderId);
    }
    
    public ErrorObj processMTScale(int barCodeNumber, long barCodeDate){
    	return JsonReader.readJsonFromUrl(Configuration.baseRestUrl+"/MTScale/getBon/createBill?bonnr="+barCodeNumber+"&datum="+barCodeDate);
    }
}
