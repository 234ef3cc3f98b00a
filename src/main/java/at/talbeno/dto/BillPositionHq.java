/*
 * Holds one line of a BillHq, with extra sequence, bill, store, terminal and discount fields, and
 * is Serializable. It can be built from an OrderPosition and is compared field by field, hashed by
 * id and copied shallowly. Its getTotal is the amount BillHq.getTotal sums for each line.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import at.talbeno.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BillPositionHq implements Serializable, Cloneable {
	public long id;
	public String itemName;
	public double count;
	public String itemType;
	public String unit;
	public double multiplier;
	public double vatMultiplier;
	public String groupName;
	public double vat;
	public double price;
	public double buyPrice;
	public int groupOrder;
	public int order;
	public int itemSize;
	public double tax1;
	public Item item;
	public Group group;
	public double regularPrice;
	public long seqNumber;
	public long billid;
	public String storeId;
	public String chainOwnerId;
	public String terminalId;
	public int kotNumber;
    public int discountType;

	public BillPositionHq(){}
	
	/**
	 * Copies the order position's item data. When itemAdd is 6, a price of 1.50 becomes -1.50 in
	 * both price and regularPrice, while a price of 0 or below is kept as it is. id, order,
	 * billid, seqNumber, kotNumber and discountType keep their defaults.
	 */
	public BillPositionHq(OrderPosition pos){
		double price = pos.price;
		// additions of type 6 are stored with a negative price
        if (pos.itemAdd == 6 && price > 0)
            price = 0 - price;
		this.price = price;
		this.regularPrice = price;

		this.item = pos.item;
		this.itemName = pos.itemName;
		this.count = pos.count;
		this.itemType = pos.itemType;
		this.unit = pos.unit;
		this.multiplier = pos.multiplier;
		this.buyPrice = pos.buyPrice;
		this.group = pos.group;
		this.groupName = pos.groupName;
		this.groupOrder = pos.groupOrder;
		this.tax1 = pos.tax1;
		this.itemSize = pos.itemSize;
		this.vat = pos.vat;
		this.vatMultiplier = pos.vatMultiplier;
	}
	
	 // Equal only when every compared field matches; a null field matches only null
	 @Override
	 public boolean equals(Object obj) {
	    // Compares the same fields as BillPosition, so regularPrice, seqNumber, billid, itemSize
	    // and the store ids are not compared.
	    if (obj != null) { 
			 BillPositionHq test = (BillPositionHq)obj;
			 if (test != null) {
				 if(id!=test.id) return false;
				 else if (!StringUtils.equalOrBothNull(itemName, test.itemName)) return false;
				 else if  (count!=test.count) return false;
				 else if  (!StringUtils.equalOrBothNull(itemType, test.itemType)) return false;
				 else if  (!StringUtils.equalOrBothNull(unit, test.unit)) return false;
				 else if  (multiplier!=test.multiplier) return false;
				 else if  (vatMultiplier!=test.vatMultiplier) return false;
				 else if  (!StringUtils.equalOrBothNull(groupName, test.groupName)) return false;
				 else if  (vat!=test.vat) return false;
		         else if  (price!=test.price) return false;
		         else if  (buyPrice!=test.buyPrice) return false;
		         else if  (groupOrder!=test.groupOrder) return false;
				 else if  (order!=test.order) return false;
				 else if (!StringUtils.equalOrBothNull(item, test.item)) return false;
				 else if (!StringUtils.equalOrBothNull(group, test.group)) return false;
				 else if  (tax1!=test.tax1) return false;
				 return true;
			 }		 
		   }
		 return false;
	}

	 @Override
	 public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
	 public Object Clone() throws CloneNotSupportedException {
			return super.clone();
	}
	 
		public double getTotal(){
			// Count times unit price, with no VAT or discount: 3 x 2.50 gives 7.50, and an
			// addition negated to -1.50 with count 2 gives -3.00.
			return this.count*this.price;
		}

}
