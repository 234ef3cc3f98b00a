package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents an item object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item implements Serializable {

	/**
	 * Item is Serializable, so Group, ItemAddition and Price must stay serializable for an Item to
	 * serialize.
	 */
	public long id;
	public Group group;
	public Group viewGroup;
	public String name;
	public String type;
	public double vat;
	public double tax1;
	public String number;
	public String display;
	public String description;
	public int order;
	public double botsize;
	public double packaging;
	public int fullWeight;
	public int emptyWeight;
	public String ean13;
	public String remarks;
	public boolean watch;
	public boolean active;
	public boolean specialConfiguration;
	public String info;
	public String color;
	public int year;
	public List<ItemAddition> additions;
	public int defaultItemAdd;
	/**
	 * Jackson never fills prices from JSON, so it must be assigned in code.
	 */
	@JsonIgnore
	public List<Price> prices;
	public boolean hidden;

	/**
	 * A null prices list yields a new default Price. A non-null list with no price1 entry yields
	 * null. A Price with a null type is skipped without error.
	 */
	public Price getPrice1() {
		if (prices != null) {
			for (Price price : prices) {
				if (Configuration.PRICE_1.equals(price.type)) {
					return price;
				}
			}
		} else {
			return new Price();
		}
		return null;
	}

	/**
	 * A null prices list yields a new default Price. A non-null list without a price2 entry yields
	 * null.
	 */
	public Price getPrice2() {
		if (prices != null) {
			for (Price price : prices) {
				if (price.type.equals(Configuration.PRICE_2)) {
					return price;
				}
			}
		} else {
			return new Price();
		}
		return null;
	}

	@Override
	public boolean equals(Object other) {
		// A null argument always returns false.
		if (other != null) {
			Item item = (Item) other;
			if (item != null)
			{
				if (id == item.id)
					return true;

				if ((group == null && item.group == null) ||
						(group != null && group.equals(item.group)))

					return true;

				if ((group == null && item.group == null) ||
						(group != null && group.equals(item.group)))

					return true;


				if ((viewGroup == null && item.viewGroup == null) ||
						(viewGroup != null && viewGroup.equals(item.viewGroup)))

					return true;
				if ((name == null && item.name == null) ||
						(name != null && name.equals(item.name)))

					return true;

				if (vat == item.vat)
					return true;

				if ((number == null && item.number == null) ||
						(number != null && number.equals(item.number)))

					return true;

				if ((display == null && item.display == null) ||
						(display != null && display.equals(item.display)))

					return true;

				if ((description == null && item.description == null) ||
						(description != null && description.equals(item.description)))

					return true;

				if (order == item.order)
					return true;
				if (botsize == item.botsize)
					return true;
				if (packaging == item.packaging)
					return true;
				if (fullWeight == item.fullWeight)
					return true;

				if (emptyWeight == item.emptyWeight)
					return true;

				if ((remarks == null && item.remarks == null) ||
						(remarks != null && remarks.equals(item.remarks)))

					return true;

				if ((color == null && item.color == null) ||
						(color != null && color.equals(item.color)))

					return true;

				if ((prices == null && item.prices == null) ||
						(prices != null && prices.equals(item.prices)))

					return true;

				if (year == item.year)
					return true;

				if ((ean13 == null && item.ean13 == null) ||
						(ean13 != null && ean13.equals(item.ean13)))

					return true;

				if ((info == null && item.info == null) ||
						(info != null && info.equals(item.info)))

					return true;

				if (watch == item.watch)
					return true;

				if (active == item.active)
					return true;

				if (hidden == item.hidden)
					return true;

				if (specialConfiguration == item.specialConfiguration)
					return true;
			}
		}
		return false;
	}

	public Object Clone() {
		Item copy = new Item();
		try
		{
			copy = (Item)this.clone();
		} catch (CloneNotSupportedException exec) {
			exec.printStackTrace();
		}
		return copy;
	}
}
