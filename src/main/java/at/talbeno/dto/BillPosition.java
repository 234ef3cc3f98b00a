package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * This is the plain bill line, kept inside Bill.positions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BillPosition {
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

	// Equal as soon as any one of the compared fields matches
	@Override
	public boolean equals(Object obj) {
	   if (obj != null) { 
		 BillPosition test = (BillPosition)obj;
		 if (test != null) {
			 // A match on any one field returns true, so two unrelated lines with the same count
			 // or vat compare equal.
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

	 public Object Clone() throws CloneNotSupportedException {
		return Clone();
	}
}
