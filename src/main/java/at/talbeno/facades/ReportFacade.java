/*
 * Triggers server reports and admin actions through JsonReader: day sales, user turnover, closed
 * orders and day closure, printed on slip or A4, plus closing the day, maintenance start and stop,
 * and releasing table locks. Reads use readJsonFromUrl, and print requests use sendPost with only
 * a URL. Actions that need the caller's IP use JsonReader.GET or executePost3parameter.
 */
package at.talbeno.facades;

import at.talbeno.dto.Configuration;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class ReportFacade {
	
	public ReportFacade() {
	}
	
	public ErrorObj GetCurrentDayUserTurnover() throws JsonParseException, JsonMappingException, IOException {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/android/userturnover/currentday");
    }
	
	public ErrorObj GetCurrentDaySales() throws JsonParseException, JsonMappingException, IOException {
        return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/CurrentDaySales");
    }
	
	public ErrorObj currentDaySalesPrint() {
        return JsonReader.sendPost(Configuration.baseRestUrl + "/CurrentDaySales/printOnSlip");
    }

	public ErrorObj GetClosedOrders() {
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/closedOrders");
	}
	
	public ErrorObj closedOrdersPrint() {
		return JsonReader.sendPost(Configuration.baseRestUrl + "/closedOrders/printOnSlip");
	}
	
	public ErrorObj closedOrdersA4Print() {
		return JsonReader.sendPost(Configuration.baseRestUrl + "/closedOrders/print");
	}
	
	public ErrorObj GetDayClosure() {
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/dayclosure");
	}
	
	/**
	 * Closing the day sends the caller's IP through JsonReader.GET rather than a plain read.
	 */
	public ErrorObj closeDayClosure(String IP) {
		return JsonReader.GET(Configuration.baseRestUrl + "/dayclosure/close", IP);
	}
	
	public ErrorObj startMaintenance() {
		// Starting and stopping maintenance are plain reads through readJsonFromUrl, with no
		// sender or IP.
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/admin/remote/maintenance/start");
	}
	
	public ErrorObj stoptMaintenance() {
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/admin/remote/maintenance/stop");
	}
	/**
	 * Releasing table locks passes the IP through JsonReader.GET to /admin/locks.
	 */
	public ErrorObj releaseTableLocks(String IP) {
		return JsonReader.GET(Configuration.baseRestUrl + "/admin/locks",IP);
	}
	
	/**
	 * Sends both the waiter name and the IP through executePost3parameter to /turnover/receipt.
	 */
	public ErrorObj turnoverReciept(String waiter,String IP) {
		return JsonReader.executePost3parameter(Configuration.baseRestUrl + "/turnover/receipt",waiter,IP);
	}
	
	public ErrorObj turnoverPrintOnSlip() {
		return JsonReader.sendPost(Configuration.baseRestUrl + "/turnover/printOnSlip");
	}
	
	public ErrorObj turnoverA4Print() {
		return JsonReader.sendPost(Configuration.baseRestUrl + "/turnover/print");
	}
	
	public ErrorObj turnoverPrintTotalOnSlip() {
		return JsonReader.sendPost(Configuration.baseRestUrl + "/turnover/printTotalOnSlip");
	}
	
	public ErrorObj SalesSlip(String IP) {
		return JsonReader.GET(Configuration.baseRestUrl + "/android/salesreport/slip", IP);
	}
	
	public ErrorObj SalesA4Print(String IP) {
		return JsonReader.sendPost(Configuration.baseRestUrl + "/CurrentDaySales/print");
	}
}
