/*
 * Holds one line of a Bill: item name, count, unit, price, VAT and group data. It is read from
 * JSON with unknown properties ignored, compared field by field, hashed by id and copied
 * shallowly.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import at.talbeno.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BillPosition implements Cloneable {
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

	// Equal only when every compared field matches; a null field matches only null
	@Override
	public boolean equals(Object obj) {
	   // A null argument is never equal, and item and group go through
	   // StringUtils.equalOrBothNull. itemSize is not compared, so lines that differ only in size
	   // count as equal.
	   if (obj != null) { 
		 BillPosition test = (BillPosition)obj;
		 if (test != null) {
			 // Any one differing field returns false, so two lines that share only a count or vat
			 // are not equal.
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
		// XOR-folds the 64-bit id, so every position still at the default id 0 has hash code 0.
		return (int) (id ^ (id >>> 32));
	}

	 public Object Clone() throws CloneNotSupportedException {
		// Shallow copy: the item and group objects are shared with the original.
		return super.clone();
	}
}
