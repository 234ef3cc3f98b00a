/*
 * Fetches the special-configuration prepositions or nouns for a group by joining
 * Configuration.baseRestUrl, a fixed path and the group id, then returns JsonReader's ErrorObj
 * unchanged.
 */
package at.talbeno.facades;

import at.talbeno.dto.Configuration;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class SpecialConfigFacade {

	public ErrorObj GetPrepositions(Long groupId)
	{
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/specialConfigPrepositions/" + groupId);
	}
	

	public ErrorObj GetNouns(Long groupId) throws JsonParseException, JsonMappingException, IOException
	{
		return  JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/specialConfigNouns/" + groupId);
	}
	
}
