/*
 * Lists users, registers a login by user name and updates a user, each through a JsonReader call
 * on a URL built from Configuration.baseRestUrl.
 */
package at.talbeno.facades;

import at.talbeno.dto.Configuration;
import at.talbeno.dto.User;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class UserFacade {
	
	public ErrorObj GetAllUsers() {
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/users" );		
	}
	
	public void Login(User user)
	{
		// The result of this request is discarded, so callers cannot see whether it succeeded.
		JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/login/" + user.name );
		
	}
	
	public ErrorObj Update(User user) throws JsonParseException, JsonMappingException, IOException
	{
		return JsonReader.Update(Configuration.baseRestUrl + "/users", user);
	}

}
