/*
 * Offers one shared Jackson ObjectMapper as a static field for reuse.
 */
package at.talbeno.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class MapperFactory {

	public static final ObjectMapper mapper = new ObjectMapper();
	
}
