package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is the richer bill form with business date, cancellation, settlement, permit and
 * register-security data. It is also read from JSON with unknown properties ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BillHq {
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
	 * cancelled is an int here, while Bill uses a boolean.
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
	 * Fills the same five fields as the Bill(Order) constructor and leaves the rest at defaults.
	 */
	public BillHq(Order order){
		this.order = order;
		this.table = order.table;
		this.customer = order.customer; 
		this.party = order.party; 
		this.bookingName = order.bookingName;
	}
	
	 // Equal as soon as any one of the compared fields matches
	 @Override
	 public boolean equals(Object obj) { 
	   if (obj != null) {
		 BillHq test = (BillHq)obj;
		 if (test != null) {
			 if(id==test.id) return true;
			 else if(timestamp==test.timestamp) return true;
			 else if (user.equals(test.user)) return true;
			 else if  (table.equals(test.table)) return true;
			 else if  (customer.equals(test.customer)) return true;
			 else if  (number.equals(test.number)) return true;
			 else if  (billingDate.equals(test.billingDate)) return true;
			 else if  (discountPercent==test.discountPercent) return true;
			 else if  (discount==test.discount) return true;
			 else if  (service==test.service) return true;
			 else if  (addValue==test.addValue) return true;
			 else if  (addText.equals(test.addText)) return true;
			 else if  (add12Value==test.add12Value) return true;
			 else if  (add12Text.equals(test.add12Text)) return true;
			 else if  (add20Value==test.add20Value) return true;
			 else if  (add20Text.equals(test.add20Text)) return true;
			 else if  (footer.equals(test.footer)) return true;
			 else if  (period==test.period) return true;
			 else if  (party==test.party) return true;
			 else if  (cancelled==test.cancelled) return true;
			 else if  (paymentTerms.equals(test.paymentTerms)) return true;
			 else if  (voucher==test.voucher) return true;
			 else if  (vatIncluded==test.vatIncluded) return true;
			 else if  (vatBill==test.vatBill) return true;
			 else if  (company==test.company) return true;
			 else if  (cashDeposit==test.cashDeposit) return true;
			 else if  (creditDeposit==test.creditDeposit) return true;
			 else if  (billingAddress.equals(test.billingAddress)) return true;
			 else if  (bookingName.equals(test.bookingName)) return true;
			 else if  (customerTitle.equals(test.customerTitle)) return true;
			 else if  (customerName1.equals(test.customerName1)) return true;
			 else if  (customerName2.equals(test.customerName2)) return true;
			 else if  (customerCompany.equals(test.customerCompany)) return true;
			 else if  (customerAddress.equals(test.customerAddress)) return true;
		     else if  (customerPostalcode.equals(test.customerPostalcode)) return true;
		     else if  (customerCity.equals(test.customerCity)) return true;
		     else if  (customerCountry.equals(test.customerCountry)) return true;
		     else if  (customerUid.equals(test.customerUid)) return true;
			 else if (connectedOrder==test.connectedOrder) return true;
			 else if (type.equals(test.type)) return true;
			 else if (settlementType.equals(test.settlementType)) return true;
			 else if (settlementAccount.equals(test.settlementAccount)) return true;
			 else if (order.equals(test.order)) return true;
			 else if (positions.equals(test.positions)) return true;
			 else if (permitNumber.equals(test.permitNumber)) return true;
			 else if (permitHolder.equals(test.permitHolder)) return true;
			 else if (permitDateFrom.equals(test.permitDateFrom)) return true;
			 else if (permitDateTo.equals(test.permitDateTo)) return true;
		 }		 
	   }
	   return false;
	}
		
	 /**
	  * Positions are cloned one by one through BillPositionHq.Clone. Everything else, including
	  * order and table, is shared with the original.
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
	  * When positions is null this returns 0, and discount, voucher and service are not applied.
	  */
	 public double getTotal(){
			double bill = 0;
			if(this.positions!=null){
		    	for(BillPositionHq pos : this.positions){
					double positionBill = pos.getTotal();
					// Net prices (vatIncluded false) get the full percentage off. For example, 2 x
					// 10.00 at 10% becomes 18.00. Gross prices get the percentage of the share
					// scaled by (1 - vat/100). For example, 20.00 gross at 20% VAT and 10%
					// discount becomes 20 - 10*20*0.8/100 = 18.40.
					if(this.discountPercent>0){
						if(!this.vatIncluded){
					          positionBill -= this.discountPercent*positionBill/100D;
					    }else{
				          positionBill -= this.discountPercent*positionBill*(1-pos.vat/100)/100D;
					    }
					}
					// For net prices, VAT, then the service charge, then tax1 on the net price
					// plus service charge are added. For example, 18.00 at 20% VAT and 10% service
					// charge with tax1 0 gives 21.60 + 1.80 = 23.40.
					if(!this.vatIncluded) {
			          bill += positionBill*(1+pos.vat/100D);
			          bill += serviceCharge*positionBill/100D;
			          bill += (positionBill+serviceCharge*positionBill/100D)*pos.tax1/100D;
				    }else {
					   // For gross prices, the service charge and tax1 are computed on the amount
					   // scaled by (1 - vat/100), not on the full gross amount.
					   bill += positionBill;
					   bill +=  (1 - pos.vat / 100D) * positionBill * serviceCharge / 100D;
					   bill +=  ((1 - pos.vat / 100D) * positionBill + (1 - pos.vat / 100D) * positionBill * serviceCharge / 100D)*pos.tax1/100D;
				    }
		    	}
		    	// These are applied once per bill, after all positions. The voucher is added, not
		    	// subtracted.
		    	bill -= this.discount;
		    	bill += this.voucher;
		    	bill += this.service;
		    }
			return bill;
		}
}
