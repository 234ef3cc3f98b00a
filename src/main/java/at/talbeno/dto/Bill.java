package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unknown JSON properties are skipped when deserializing, so extra fields from the server do not
 * make parsing fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Bill {
	public long id;
	public String user;
	public Table table;
	public Customer customer;
	public String number;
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
	public int party;
	public boolean cancelled;
	public List<BillPosition> positions;
	public String paymentTerms;
	public double voucher;
	public double cashDeposit;
	public double creditDeposit;
	public String billingAddress;
	public boolean vatIncluded;
	public boolean vatBill;
	public int company;
	public String customerUid;
	public String customerCountry;
	public String customerCity;
	public String customerPostalcode;
	public String customerAddress;
	public String customerCompany;
	public String customerName1;
	public String customerName2;
	public String customerTitle;
	public String type;
	public String settlementType;
	public int connectedOrder;
	public Order  order;
	public String bookingName;

	// Equal as soon as any one of the compared fields matches
	@Override
	public boolean equals(Object obj) {
	   if (obj != null) { 
		 Bill test = (Bill)obj;
		 if (test != null) {
			 // A single matching field, even id alone, makes two bills equal. No hashCode override
			 // accompanies this.
			 if(id==test.id) return true;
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
		     else  if  (customerCountry.equals(test.customerCountry)) return true;
		     else if  (customerUid.equals(test.customerUid)) return true;
			 else if (connectedOrder==test.connectedOrder) return true;
			 else if (type.equals(test.type)) return true;
			 else if (order.equals(test.order)) return true;
			 else if (positions.equals(test.positions)) return true;
		 }		 
	   }
	   return false;
	}
	
	public Bill(){}
		
	/**
	 * Copies only the table, customer, party and booking name from the order. All other fields
	 * keep their Java defaults. The order must be non-null or the first dereference throws.
	 */
	public Bill(Order order){ 
		this.order = order;
		this.table = order.table;
		this.customer = order.customer; 
		this.party = order.party; 
		this.bookingName = order.bookingName; 
	}
	
	 /**
	  * Copies the positions list element by element, so the clone and the original do not share
	  * list entries. A null positions list stays null in the clone, and all other fields are
	  * copied shallowly.
	  */
	 public Object Clone() throws CloneNotSupportedException {
		Bill clone = (Bill)super.clone();
		if(this.positions!=null) {
			clone.positions = new ArrayList<BillPosition>();
			for(BillPosition pos: positions)
				clone.positions.add((BillPosition)pos.Clone());
		}
		return clone;
	}

}
