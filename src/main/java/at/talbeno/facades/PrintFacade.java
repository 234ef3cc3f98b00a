/*
 * Turns bill lists into slip print jobs, queues them on PrinterSpoolerService and returns one of
 * the status strings declared here. Both printBills overloads tag the job with the device IP. Each
 * returns PRINT_FAILED for a null or empty list or for any exception. The first overload also
 * works out the copy count from properties read through SystemService and may queue nothing.
 */
package at.talbeno.facades;

import android.content.Context;
import android.util.Log;

import at.talbeno.dto.Bill;
import at.talbeno.dto.BillHq;
import at.talbeno.dto.BillProperties;
import at.talbeno.dto.PrintJob;
import at.talbeno.dto.PrintJobType;
import at.talbeno.printer.impl.PrinterSpoolerService;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;

import java.util.List;

/*
 * This class uses the PrinterSpoolerService.
 */
public class PrintFacade {
	
	private final String TAG = PrintFacade.class.getSimpleName();
	public static final String PRINT_SUCCESS = "Print Successful.";
	public static final String PRINT_FAILED = "Print Failed.";
	public static final String PRINTER_NOT_CONNECTED = "Printer not connected. Failed to print.";
	public static final String NO_PRINT = "No Print.";
	
	private final SystemService systemService;
	private final PrinterSpoolerService printSpoolService;
	
	public PrintFacade(Context context) {
		systemService = SystemService.getInstance(context);
		printSpoolService = PrinterSpoolerService.getInstance(context);
	}
	
	/**
	 * 
	 * @param printProperties the properties used to prepare the bills json object
	 * @param billsResult the bill(s) json object for printing
	 * @return whether the print was performed, skipped or it failed.
	 */
	public String printBills(BillProperties printProperties, List <Bill> billsResult) {
		
		String result = PRINT_SUCCESS;
		try {
			String ipAddress = DeviceDetails.getIPAddress();
			
			PrintJob printJob = new PrintJob();
			printJob.printAfter = null;
			printJob.senderIp = ipAddress;
			printJob.object = billsResult;
			printJob.type = PrintJobType.BILL;
			
			if (billsResult == null || billsResult.size() == 0) {
				result = PRINT_FAILED;
			} else {
				
				/* Set printer preferences */
				boolean specialCasePrinting = false;
				// Only the first bill's paymentTerms decides credit handling; a null paymentTerms
				// throws, and the catch returns PRINT_FAILED. A non-empty
				// print_credit_bill_slip_copies value sets that many copies, skips the per-device
				// settings below and sets printSlip on the caller's properties object.
				if(billsResult.get(0).paymentTerms.equals("Kredit")) {
					String copyCount = systemService.getProperty("print_credit_bill_slip_copies");

					if(!"".equals(copyCount)) {
						printJob.noOfSlipCopies = Integer.parseInt(copyCount);
						specialCasePrinting = true;
						printProperties.printSlip = true;
					}
				}

				if (printProperties.printSlip) {
					// A negative count is raised to one. A zero count is kept and later leaves the
					// job unqueued while the result stays PRINT_SUCCESS.
					if (printJob.noOfSlipCopies < 0)
						printJob.noOfSlipCopies = 1;

					if (!specialCasePrinting) {
						int billCopies = 1;
						// The per-device copy count is keyed by IP; an empty value keeps the
						// default of one. A VAT bill replaces it with the VAT key's value, and
						// printCopy doubles the result, so a configured 2 with printCopy gives 4
						// slips. A non-numeric value throws NumberFormatException, which the catch
						// turns into PRINT_FAILED.
						String copiesSlip = systemService.getProperty("bill_copies_slip_" + ipAddress);
						if(!"".equals(copiesSlip)) {
							billCopies = Integer.parseInt(copiesSlip);
						}

						/* Check for vat copy */
						if (printProperties.vatBill) {
							copiesSlip = systemService.getProperty("bill_vat_copies_slip_" + ipAddress);
							if(!"".equals(copiesSlip)) {
								billCopies = Integer.parseInt(copiesSlip);
							}
						}
						if (printProperties.printCopy != null && printProperties.printCopy) {
							billCopies *= 2;
						}
						printJob.noOfSlipCopies = billCopies;
					}
					printJob.slip = true;
				
					if (printJob.noOfSlipCopies > 0) {
						/* Add print job to queue */	
						printSpoolService.addPrintJob(printJob);
					}
				} else {
					// printSlip is false and was not forced by the credit rule, so nothing is
					// queued.
					result = NO_PRINT;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "printBills() - " + e.toString());
			result = PRINT_FAILED;
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	public String printBills(List<BillHq> billHq) {
		
		String result = PRINT_SUCCESS;
		try {
			String ipAddress = DeviceDetails.getIPAddress();
			
			PrintJob printJob = new PrintJob();
			printJob.printAfter = null;
			printJob.senderIp = ipAddress;
			printJob.object = billHq;
			printJob.type = PrintJobType.BILL;
			
			if (billHq == null || billHq.size() == 0) {
				result = PRINT_FAILED;
			} else {
				
				/* Set printer preferences */
				printJob.noOfSlipCopies = 1;
				// With a single copy, every non-empty list prints exactly one slip, without any
				// property lookups.
				printJob.slip = true;
				
				/* Add print job to queue */	
				printSpoolService.addPrintJob(printJob);
				
			}
		} catch (Exception e) {
			Log.e(TAG, "printBills(single bill) - " + e.toString());
			result = PRINT_FAILED;
			e.printStackTrace();
		}
		
		return result;
		
	}
}
