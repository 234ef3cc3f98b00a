/*
 * Wraps the server's property, logging, version and time endpoints. Each method joins
 * Configuration.baseRestUrl with a fixed path, sometimes followed by a name, and returns whatever
 * ErrorObj the matching JsonReader call yields. Plain reads go through readJsonFromUrl. Bulk
 * lookups, property get and set by POST, the error log and the version check use JsonReader's post
 * and update helpers.
 */
package at.talbeno.facades;

import android.util.Log;

import at.talbeno.dto.Configuration;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

import org.json.JSONObject;

public class SystemFacade {
	
	
	public ErrorObj getPropertiesBulk(JSONObject propertyNamesJson){
		
		String url = Configuration.baseRestUrl + "/iqDroid/propertiesBulk";
		
		//logging..
		Log.i("SystemFacade", "getPropertyBulk() URL - " + url);
		// The whole JSON object of property names is sent as one request body, not as one request
		// per name.
		return JsonReader.post(url, propertyNamesJson); 
		
	}
	
	public ErrorObj GetProperty(final String name)
	{
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/properties/" + name);
	}

	public ErrorObj GetPropertyByPOST(final String name, String val)
	{
		return JsonReader.executePost1parameter(Configuration.baseRestUrl + "/properties/getbypost", name, val);
	}
	
	public ErrorObj SetPropertyByPOST(final String name, String val)
	{
		return JsonReader.executePost2parameter(Configuration.baseRestUrl + "/properties/set/bypost", name, val);
	}
	
	public ErrorObj updateErrorToServer(final String log) throws JsonParseException, JsonMappingException, IOException
	{
		return JsonReader.UpdateError(Configuration.baseRestUrl + "/android/log", log);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ErrorObj SetProperty(String name, Object val)
	{
		return JsonReader.Update1(Configuration.baseRestUrl + "/properties/" + name, val);		
	}
	
	public ErrorObj GetOrdermanConfiguration() 
	{
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/ordermanConfiguration" );
	}
	
	public static ErrorObj getLatestAndroidVersion(String ipAddress){
		
		//Create the Url
		ErrorObj error = null;
		try{
			String url = Configuration.baseRestUrl + "/android/version";
			// Any exception here is printed and swallowed, so callers get null instead of an
			// ErrorObj and must check for it.
			error = JsonReader.executePost1parameter(url, "serverIp", ipAddress);
						
		}catch(Exception e){
			
			e.printStackTrace();
		}
		
		return error;
	}
	
	public ErrorObj GetServertime()
	{
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/properties/getservertime");
	}
}
