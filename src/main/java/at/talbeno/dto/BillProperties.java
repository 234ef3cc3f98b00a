/*
 * Bundles, with no logic, an order with bill settings: user, customer, discounts, deposits, print
 * flags and settlement. The boxed fields service, voucher, printCopy and printA4 can be null,
 * unlike the primitive fields.
 */
package at.talbeno.dto;

import java.util.Date;

public class BillProperties {
	public String user;
	public Order order;
	public Customer customer;
	public double discountPercent;
	public double discount;
	public Double service;
	public int billType;
	public Double voucher;
	public double cashDeposit;
	public double creditDeposit;
	public String paymentTerms;
	public String footer;
	public Date billingDate;
	public Boolean printCopy;
	public boolean vatIncluded;
	public boolean vatBill;
	public boolean printSlip;
	public Boolean printA4;
	public BillSettlement billSettlement;
}
