/*
 * Holds one line of an order as public fields: item reference and names, count, price, buy price,
 * VAT and tax values, printing fields, and the connected id that ties an item to its additions.
 * Order reads count, price, itemAdd, connected, id, print and bonCount from it. equals compares
 * most fields one by one, and Clone gives a shallow copy.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderPosition implements Cloneable, Serializable {
	
	public Long id = null;
    public String uniqueId = null;
	/**
	 * count is a double, so fractional amounts are kept; Order.DecrementCount removes a position
	 * only at exactly 1, so 1.5 drops to 0.5.
	 */
	public double count = 0.0;
	public String terminal = null;
	public Date time = null;
	public String user = null;
	/**
	 * Order treats itemAdd 0 as the base entry of a connected group, and DecrementCount removes
	 * entries with 5 or 6 whole instead of lowering their count.
	 */
	public int itemAdd = 0;
	public boolean print = false;

	public String printer = null;
	public int bonCount = 0;

	public String unit = null;
	
	public boolean viewed = false;
	/**
	 * Order.GetPositionWithExtras collects every position that shares this value into one group.
	 */
	public long connected = 0;

	public double multiplier;
	public double vatMultiplier;

	public String groupName = null;
	public double price = 0;
	public double buyPrice = 0;
	public double vat = 0;
	public int groupOrder = 0;
	public double tax1 = 0.0;
	
	public String itemName = null;
	public String itemType = null;

	public Item item = null;
	@JsonIgnoreProperties("recentlyOrdered")
	public Boolean recentlyOrdered = false;

	public int itemSize = 0;
	public String itemAdditionText = null;
	public String specialConfigurationText = null;
	public String specialConfigurationDisplayText = null;
	public Group group = null;
	
	public long printGroupId = 0;
	public String faxData = null;

	/**
	 * Compares every field except uniqueId, terminal, tax1, itemSize,
	 * specialConfigurationDisplayText and recentlyOrdered. Two nulls count as equal. item and
	 * group use their own equals. Doubles are compared with ==, so NaN never matches and 0.0
	 * matches -0.0.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		OrderPosition posB = (OrderPosition) obj;
		if (posB == null) {
			return false;
		}
		// Each check has the same shape: an empty then-branch when both are null or the values are
		// equal, and an early false otherwise.
		if (this.id == null && posB.id == null || this.id != null && this.id.equals(posB.id)) {
		} else {
			return false;
		}
		if (this.itemName == null && posB.itemName == null || this.itemName != null && this.itemName.equals(posB.itemName)) {
		} else {
			return false;
		}
		if (this.count == posB.count) {
		} else {
			return false;
		}
		if (this.itemType == null && posB.itemType == null || this.itemType != null && this.itemType.equals(posB.itemType)) {
		} else {
			return false;
		}
		if (this.itemAdd == posB.itemAdd) {
		} else {
			return false;
		}
		if (this.print == posB.print) {
		} else {
			return false;
		}
		if (this.printer == null && posB.printer == null || this.printer != null && this.printer.equals(posB.printer)) {
		} else {
			return false;
		}
		if (this.bonCount == posB.bonCount) {
		} else {
			return false;
		}
		if (this.time == null && posB.time == null || this.time != null && this.time.equals(posB.time)) {
		} else {
			return false;
		}
		if (this.unit == null && posB.unit == null || this.unit != null && this.unit.equals(posB.unit)) {
		} else {
			return false;
		}
		if (this.viewed == posB.viewed) {
		} else {
			return false;
		}
		if (this.connected == posB.connected) {
		} else {
			return false;
		}
		if (this.multiplier == posB.multiplier) {
		} else {
			return false;
		}
		if (this.vatMultiplier == posB.vatMultiplier) {
		} else {
			return false;
		}
		if (this.groupName == null && posB.groupName == null || this.groupName != null && this.groupName.equals(posB.groupName)) {
		} else {
			return false;
		}
		if (this.vat == posB.vat) {
		} else {
			return false;
		}
		if (this.price == posB.price) {
		} else {
			return false;
		}
		if (this.buyPrice == posB.buyPrice) {
		} else {
			return false;
		}
		if (this.groupOrder == posB.groupOrder) {
		} else {
			return false;
		}
		if (this.item == null && posB.item == null || this.item != null && this.item.equals(posB.item)) {
		} else {
			return false;
		}
		if (this.user == null && posB.user == null || this.user != null && this.user.equals(posB.user)) {
		} else {
			return false;
		}
		if (this.group == null && posB.group == null || this.group != null && this.group.equals(posB.group)) {
		} else {
			return false;
		}
		if (this.itemAdditionText == null && posB.itemAdditionText == null || this.itemAdditionText != null && this.itemAdditionText.equals(posB.itemAdditionText)) {
		} else {
			return false;
		}
		if (this.specialConfigurationText == null && posB.specialConfigurationText == null || this.specialConfigurationText != null && this.specialConfigurationText.equals(posB.specialConfigurationText)) {
		} else {
			return false;
		}
		if (this.printGroupId == posB.printGroupId) {
		} else {
			return false;
		}
		if (this.faxData == null && posB.faxData == null || this.faxData != null && this.faxData.equals(posB.faxData)) {
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Object.clone copies shallowly, so item, group and time are shared with the source.
	 */
	public Object Clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
