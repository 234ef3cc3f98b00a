/*
 * Jackson-bound record of one receipt's signature data: register and receipt identifiers, receipt
 * time as text and as a number, per-rate amounts, counter state, and the previous and current
 * signatures. Unknown JSON properties are skipped on input.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CashRegisterSecurity {
	public long billid;
	public Long id;
	private Long company;
	public String registerId;
	public String receiptNo;
	public String receiptDateTime;
	public Long receiptDateTimeInLong;
	public String plainDataString;
	public double amtRateStandard;
	public double amtRateReduced1;
	public double amtRateReduced2;
	public double amtRateSpecial;
	public double amtRateZero;
	public String statusSalesCounter;
	public String sigPreviousReceipt;
	public String jwsCompact;
	public TypeOfReceipt typeOfReceipt;
	public Boolean isSignatureDeviceDamage;
	
}
