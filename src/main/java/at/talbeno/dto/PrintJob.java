/*
 * Carries one print request as public fields: a payload object, an int job type, a target printer,
 * a Calendar time, the sender, the user and the slip and A4 copy settings. clone copies every
 * field into a new job but shares object, printer and printAfter with the original.
 */
package at.talbeno.dto;

import java.util.Calendar;

public class PrintJob {

	public Object object = null;

	public int type;

	public Printer printer = null;
	
	public Calendar printAfter = null;

	public String senderIp = null;

	public Long id = null;

	public String user = null;

	public Integer noOfSlipCopies = 1;

	public Integer noOfA4Copies = 1;

	public Boolean a4 = false;

	public Boolean slip = false;
	
	public int failedPrintAttempt = 360;

	public PrintJob() {
	}

	@Override
	public Object clone() {
		PrintJob pj = new PrintJob();
		pj.object = this.object;
		pj.type = this.type;
		pj.printer = this.printer;
		pj.printAfter = this.printAfter;
		pj.senderIp = this.senderIp;
		pj.id = this.id;
		pj.user = this.user;

		pj.noOfA4Copies = this.noOfA4Copies;
		pj.noOfSlipCopies = this.noOfSlipCopies;
		pj.a4 = this.a4;
		pj.slip = this.slip;
		pj.failedPrintAttempt = this.failedPrintAttempt;

		return pj;
	}
}
