/*
 * Holds a bill with extra business and settlement dates, cancellation details, sequence and store,
 * chain and terminal ids, a voucher object, permit data and cash register security data. Like
 * Bill, it is filled from JSON with unknown properties ignored. It can be started from an Order,
 * compares by value, hashes by id and clones its position list deeply. getTotal adds up the
 * positions after a percentage discount, VAT, a service charge percentage and a tax1 rate, then
 * applies the fixed discount, voucher and service amounts.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import at.talbeno.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BillHq implements Cloneable {
	public long id;
	public int company;
    public int party;
    public String bookingName;
    public long rgNum;
    public String refBillNum;
    public int numberOfGuests;
	public String user;
	public Table table;
	public Customer customer;
	public String number;
	public Date businessDate;
    public Date billingDate;
	public double discountPercent;
	public double discount;
	public double service;
	public double addValue;
	public String addText;
	public double add12Value;
	public String add12Text;
	public double add20Value;
	public String add20Text;
	public String footer;
	public int period;
    public String paymentTerms;
    public boolean vatIncluded;
	public boolean vatBill;
    public double voucher;
    public double cashDeposit;
    public double creditDeposit;
	public int connectedOrder;
	public List<BillPositionHq> positions;
	
	/**
	 * Unlike the boolean in Bill, cancelled is an int here, and equals compares it numerically.
	 */
	public int cancelled;
	public Date cancellationDate;
    public CancellationStatus cancellationStatus;
    public String cancellationReason;
    public long connectedId;
    
    public String billingAddress;
	public String customerUid;
	public String customerCountry;
	public String customerCity;
	public String customerPostalcode;
	public String customerAddress;
	public String customerCompany;
	public String customerName1;
	public String customerName2;
	public String customerTitle;
	
	public String storeId;
	public String chainOwnerId;
	public String terminalId;
	public String guestName;
	public long timestamp;
    public Voucher voucherObject;
    public Date settlementDate;
    public String settlementType;
    public String settlementAccount;

	public BillType type;

    public String receivingPerson;

    public int adjustmentBill;
    public long seqNumber;
    /**
     * A percentage: getTotal adds serviceCharge percent of each discounted position. The field
     * service, by contrast, is a fixed amount added once at the end.
     */
    public double serviceCharge;

    public String billHash;
	public String permitNumber;
    public String permitHolder;
    public Date permitDateFrom;
    public Date permitDateTo;
    public CashRegisterSecurity cashRegisterSecurity;

	public Order order;
    public Table originalTable;

    public BillHq(){}
		
	/**
	 * Like Bill(Order), this shares the order's table and customer objects and leaves every other
	 * field, including positions and originalTable, at its default.
	 */
	public BillHq(Order order){
		this.order = order;
		this.table = order.table;
		this.customer = order.customer; 
		this.party = order.party; 
		this.bookingName = order.bookingName;
	}
	
	 // Equal only when every compared field matches; a null field matches only null
	 @Override
	 public boolean equals(Object obj) { 
	   // Compares id and timestamp first, then the same fields as Bill plus settlementType,
	   // settlementAccount and the four permit fields. Fields such as seqNumber, businessDate,
	   // numberOfGuests, the cancellation details and the store ids are not compared.
	   if (obj != null) {
		 BillHq test = (BillHq)obj;
		 if (test != null) {
			 if(id!=test.id) return false;
			 else if(timestamp!=test.timestamp) return false;
			 else if (!StringUtils.equalOrBothNull(user, test.user)) return false;
			 else if  (!StringUtils.equalOrBothNull(table, test.table)) return false;
			 else if  (!StringUtils.equalOrBothNull(customer, test.customer)) return false;
			 else if  (!StringUtils.equalOrBothNull(number, test.number)) return false;
			 else if  (!StringUtils.equalOrBothNull(billingDate, test.billingDate)) return false;
			 else if  (discountPercent!=test.discountPercent) return false;
			 else if  (discount!=test.discount) return false;
			 else if  (service!=test.service) return false;
			 else if  (addValue!=test.addValue) return false;
			 else if  (!StringUtils.equalOrBothNull(addText, test.addText)) return false;
			 else if  (add12Value!=test.add12Value) return false;
			 else if  (!StringUtils.equalOrBothNull(add12Text, test.add12Text)) return false;
			 else if  (add20Value!=test.add20Value) return false;
			 else if  (!StringUtils.equalOrBothNull(add20Text, test.add20Text)) return false;
			 else if  (!StringUtils.equalOrBothNull(footer, test.footer)) return false;
			 else if  (period!=test.period) return false;
			 else if  (party!=test.party) return false;
			 else if  (cancelled!=test.cancelled) return false;
			 else if  (!StringUtils.equalOrBothNull(paymentTerms, test.paymentTerms)) return false;
			 else if  (voucher!=test.voucher) return false;
			 else if  (vatIncluded!=test.vatIncluded) return false;
			 else if  (vatBill!=test.vatBill) return false;
			 else if  (company!=test.company) return false;
			 else if  (cashDeposit!=test.cashDeposit) return false;
			 else if  (creditDeposit!=test.creditDeposit) return false;
			 else if  (!StringUtils.equalOrBothNull(billingAddress, test.billingAddress)) return false;
			 else if  (!StringUtils.equalOrBothNull(bookingName, test.bookingName)) return false;
			 else if  (!StringUtils.equalOrBothNull(customerTitle, test.customerTitle)) return false;
			 else if  (!StringUtils.equalOrBothNull(customerName1, test.customerName1)) return false;
			 else if  (!StringUtils.equalOrBothNull(customerName2, test.customerName2)) return false;
			 else if  (!StringUtils.equalOrBothNull(customerCompany, test.customerCompany)) return false;
			 else if  (!StringUtils.equalOrBothNull(customerAddress, test.customerAddress)) return false;
		     else if  (!StringUtils.equalOrBothNull(customerPostalcode, test.customerPostalcode)) return false;
		     else if  (!StringUtils.equalOrBothNull(customerCity, test.customerCity)) return false;
		     else if  (!StringUtils.equalOrBothNull(customerCountry, test.customerCountry)) return false;
		     else if  (!StringUtils.equalOrBothNull(customerUid, test.customerUid)) return false;
			 else if (connectedOrder!=test.connectedOrder) return false;
			 else if (!StringUtils.equalOrBothNull(type, test.type)) return false;
			 else if (!StringUtils.equalOrBothNull(settlementType, test.settlementType)) return false;
			 else if (!StringUtils.equalOrBothNull(settlementAccount, test.settlementAccount)) return false;
			 else if (!StringUtils.equalOrBothNull(order, test.order)) return false;
			 else if (!StringUtils.equalOrBothNull(positions, test.positions)) return false;
			 else if (!StringUtils.equalOrBothNull(permitNumber, test.permitNumber)) return false;
			 else if (!StringUtils.equalOrBothNull(permitHolder, test.permitHolder)) return false;
			 else if (!StringUtils.equalOrBothNull(permitDateFrom, test.permitDateFrom)) return false;
			 else if (!StringUtils.equalOrBothNull(permitDateTo, test.permitDateTo)) return false;
			 return true;
		 }		 
	   }
	   return false;
	}

	 @Override
	 public int hashCode() {
		// Uses the same XOR fold as Bill, so id 0 and id 4294967297 both hash to 0. Equal bills
		// must share an id, so they also share a hash code.
		return (int) (id ^ (id >>> 32));
	}
		
	 /**
	  * Makes a shallow copy with a fresh list of cloned positions. voucherObject,
	  * cashRegisterSecurity, order and both tables stay shared between original and clone.
	  */
	 public Object Clone() throws CloneNotSupportedException {
		BillHq clone = (BillHq)super.clone();
		if(this.positions!=null) {
			clone.positions = new ArrayList<BillPositionHq>();
			for(BillPositionHq pos: positions)
				clone.positions.add((BillPositionHq)pos.Clone());
		}
		return clone;
	}
	 
		
	
	 /**
	  * Returns 0 at once when positions is null, so discount, voucher and service are applied only
	  * when a list exists, even an empty one. An empty list with discount 2 and service 1 gives
	  * -1.
	  */
	 public double getTotal(){
			double bill = 0;
			if(this.positions!=null){
		    	for(BillPositionHq pos : this.positions){
					// The position total is count times price, taken before any discount.
					double positionBill = pos.getTotal();
					// Net and gross prices alike get the full percentage off. For example, 2 x
					// 10.00 at 10% becomes 18.00, and 20.00 gross at 20% VAT and 10% discount
					// becomes 18.00.
					if(this.discountPercent>0){
						if(!this.vatIncluded){
					          positionBill -= this.discountPercent*positionBill/100D;
					    }else{
				          positionBill -= this.discountPercent*positionBill/100D;
					    }
					}
					// For net prices, VAT, the service charge and tax1 are added on top, and tax1
					// applies to the position plus its service charge. Example: 10.00 at 10% VAT,
					// 10% service charge and 5% tax1 gives 11.00 + 1.00 + 11.00 * 0.05 = 12.55.
					if(!this.vatIncluded) {
			          bill += positionBill*(1+pos.vat/100D);
			          bill += serviceCharge*positionBill/100D;
			          bill += (positionBill+serviceCharge*positionBill/100D)*pos.tax1/100D;
				    }else {
					   // For gross prices, the service charge and tax1 are computed on the net amount,
					   // gross / (1 + vat/100): 12.00 at 20% VAT and 10% service charge gives 13.00.
					   bill += positionBill;
					   bill +=  positionBill / (1 + pos.vat / 100D) * serviceCharge / 100D;
					   bill +=  (positionBill / (1 + pos.vat / 100D) + positionBill / (1 + pos.vat / 100D) * serviceCharge / 100D)*pos.tax1/100D;
				    }
		    	}
		    	// After the loop the fixed discount is subtracted while voucher and service are
		    	// added. A sum of 30.00 with discount 5, voucher 0 and service 2 gives 27.00.
		    	bill -= this.discount;
		    	bill += this.voucher;
		    	bill += this.service;
		    }
			return bill;
		}
}
