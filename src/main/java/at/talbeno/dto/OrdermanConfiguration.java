/*
 * Flat set of settings read from JSON: print switches for slip contents, bill and customer header
 * and footer text, and billing, VAT, currency and price level options. Booleans default to false,
 * and strings and lists to null until they are set.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Unknown JSON properties are skipped rather than causing a read error, so this class can hold a
 * subset of the settings it receives.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrdermanConfiguration {
	public boolean printLogo = false;
	public boolean printParty = false;
	public boolean printTime = false;
	public boolean printUser = false;
	public boolean printBillHead1 = false;
	public boolean printTable = false;
	public boolean useItemColor = false;
	public String customerAddress = null;
	public String customerPlace = null;
	public boolean printAddress = false;
	public boolean reorderPositions = false;
	public boolean useTableOrderId = false;
	public boolean bookings = false;
	public boolean enableFax = false;
	public String billTitle = null;
	public List<String> customerName = null;
	public List<String> customerHead = null;
	public List<String> customerUid = null;
	public List<String> billHeader = null;
	public List<String> billFooter = null;
	public boolean directBilling = false;
	public boolean directBillingPrintOrderSlip = false;
	public boolean forceDirectBilling = false;
	public boolean forceDirectBillingPrint = false;
	public boolean enableCopyBill = false;
	public boolean copyBillDefault = false;
	public boolean vatDefault = false;
	public boolean displayRegulars = false;
	public boolean forceVatReceipt = false;
	public boolean vatSplit = false;
	public boolean disallowPartyMove = false;
	public boolean consumationSlip = false;
	public String currencyCode = null;
	public boolean districtSupport = false;
	public String priceLevel = null;
	public boolean printBillHead2 = false;
}
