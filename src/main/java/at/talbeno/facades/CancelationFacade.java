/*
 * Reads, creates and prints cancellations over the REST API. Reading and creating return
 * JsonReader's ErrorObj, while Print hands the list to NetworkManager and only prints a stack
 * trace on failure, so callers get no result from it.
 */
package at.talbeno.facades;

import at.talbeno.dto.Cancelation;
import at.talbeno.dto.Configuration;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;
import at.talbeno.util.NetworkManager;

import java.util.List;

public class CancelationFacade {

	public ErrorObj Get(long id) {
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/cancelations/" + id);
	}

	public static ErrorObj Create(List<Cancelation> cancelations, String ipAdress) {
		return JsonReader.Create(Configuration.baseRestUrl + "/cancelations", cancelations, ipAdress);
	}
	
	public static void Print(List<Cancelation> cancelations, String ipAdress) {

		try {
			NetworkManager.printCancellation(Configuration.baseRestUrl + "/cancelations/print", cancelations, ipAdress);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
