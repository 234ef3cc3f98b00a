/*
 * Reads the current booking from the server and confirms a booking by sending it with the caller's
 * IP address; both calls go through JsonReader.
 */
package at.talbeno.facades;

import at.talbeno.dto.Booking;
import at.talbeno.dto.Configuration;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;

public class BookingFacade {
    public ErrorObj GetCurrent() {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/bookings/current");
    }
    
    public ErrorObj Confirm(Booking booking, String ipAddress) {
    	return JsonReader.bookingUpdate(Configuration.baseRestUrl + "/bookings/confirm", booking, ipAddress);
    }
}
