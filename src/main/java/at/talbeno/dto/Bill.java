/*
 * Holds a bill as public fields that Jackson fills from JSON, skipping unknown properties. It
 * offers value equality over most fields, an id-based hash code and a deep copy of its position
 * list. A bill can be started from an Order, which supplies its table, customer, party and booking
 * name; every other field keeps its default until set.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import at.talbeno.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Bill implements Cloneable {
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

	// Equal only when every compared field matches; a null field matches only null
	@Override
	public boolean equals(Object obj) {
	   // A null argument is never equal. Every field except settlementType is compared, so two
	   // bills that differ only in settlementType count as equal. Nested objects and the position
	   // list go through StringUtils.equalOrBothNull.
	   if (obj != null) { 
		 Bill test = (Bill)obj;
		 if (test != null) {
			 // Any one differing field makes two bills unequal. hashCode below uses the id alone.
			 if(id!=test.id) return false;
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
		     else  if  (!StringUtils.equalOrBothNull(customerCountry, test.customerCountry)) return false;
		     else if  (!StringUtils.equalOrBothNull(customerUid, test.customerUid)) return false;
			 else if (connectedOrder!=test.connectedOrder) return false;
			 else if (!StringUtils.equalOrBothNull(type, test.type)) return false;
			 else if (!StringUtils.equalOrBothNull(order, test.order)) return false;
			 else if (!StringUtils.equalOrBothNull(positions, test.positions)) return false;
			 return true;
		 }		 
	   }
	   return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR-ing its high and low halves. Id 5 gives 5; id
		// 4294967297 (2^32 + 1) gives 4294967297 ^ 1 = 4294967296, whose low 32 bits are 0.
		return (int) (id ^ (id >>> 32));
	}
	
	/**
	 * No-argument constructor used when deserialising. Every number starts at 0, every flag at
	 * false, and every reference, positions included, at null.
	 */
	public Bill(){}
		
	/**
	 * Stores references to the order's table and customer, not copies, so later changes to those
	 * objects show through both. A null order throws NullPointerException on the first field read.
	 */
	public Bill(Order order){ 
		this.order = order;
		this.table = order.table;
		this.customer = order.customer; 
		this.party = order.party; 
		this.bookingName = order.bookingName; 
	}
	
	 /**
	  * super.clone makes a shallow copy, and only the positions list is rebuilt with each position
	  * cloned. Editing a position of the clone therefore leaves the original untouched, while
	  * table, customer and order stay shared. A null positions list stays null in the clone.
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
