package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Serializable and Cloneable, so Clone below can use Object.clone to produce a shallow
 * field-by-field copy.
 */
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
	 * Builds a line from an order position. id, order, seqNumber, billid, kotNumber, discountType
	 * and the store fields stay at their defaults.
	 */
	public BillPositionHq(OrderPosition pos){
		double countPr = pos.price;
		// additions of type 6 are stored with a negative price
        if (pos.itemAdd == 6 && countPr > 0)
            countPr = 0 - countPr;
		this.price = countPr;
		// regularPrice starts equal to price, including the sign flip for type-6 additions.
		this.regularPrice = countPr;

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
	
	 // Equal as soon as any one of the compared fields matches
	 @Override
	 public boolean equals(Object obj) {
	    if (obj != null) { 
			 BillPosition test = (BillPosition)obj;
			 if (test != null) {
				 if(id==test.id) return true;
				 else if (itemName.equals(test.itemName)) return true;
				 else if  (count==test.count) return true;
				 else if  (itemType.equals(test.itemType)) return true;
				 else if  (unit.equals(test.unit)) return true;
				 else if  (multiplier==test.multiplier) return true;
				 else if  (vatMultiplier==test.vatMultiplier) return true;
				 else if  (groupName.equals(test.groupName)) return true;
				 else if  (vat==test.vat) return true;
		         else if  (price==test.price) return true;
		         else if  (buyPrice==test.buyPrice) return true;
		         else if  (groupOrder==test.groupOrder) return true;
				 else if  (order==test.order) return true;
				 else if (item.equals(test.item)) return true;
				 else if (group.equals(test.group)) return true;
				 else if  (tax1==test.tax1) return true;
			 }		 
		   }
		 return false;
	}
	 /**
	  * This is a shallow copy, so item and group are shared with the original.
	  */
	 public Object Clone() throws CloneNotSupportedException {
			return super.clone();
	}
	 
		/**
		 * Returns count times price with no VAT, discount or service applied. Type-6 additions
		 * give a negative total here.
		 */
		public double getTotal(){
			return this.count*this.price;
		}

}
