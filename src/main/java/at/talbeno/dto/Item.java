/*
 * Jackson-bound, serializable sales item carrying its groups, descriptive data, VAT and tax,
 * bottle and weight figures, additions and prices. getPrice1 and getPrice2 pick a price from the
 * list by the type tags defined in Configuration. Configuration.GetMultiplier reads botsize for
 * custom types whose stored value is "0". Equality compares most fields, and hashing uses only id.
 */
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
public class Item implements Serializable, Cloneable {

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
	 * Jackson neither reads nor writes prices, so after deserialization the list stays null until
	 * code sets it.
	 */
	@JsonIgnore
	public List<Price> prices;
	public boolean hidden;

	/**
	 * A null list yields a new empty Price, while a list with no price1 entry yields null, so
	 * callers see different results in these two cases.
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

	public Price getPrice2() {
		if (prices != null) {
			for (Price price : prices) {
				// Unlike getPrice1, this calls equals on price.type, so an entry with a null type
				// throws NullPointerException.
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
		if (other != null) {
			// An argument of another class throws ClassCastException here.
			Item item = (Item) other;
			if (item != null)
			{
				if (id != item.id)
					return false;

				// Groups are compared with Group.equals, which ignores several Group flags.
				if (!((group == null && item.group == null) ||
						(group != null && group.equals(item.group))))

					return false;

				if (!((group == null && item.group == null) ||
						(group != null && group.equals(item.group))))

					return false;


				if (!((viewGroup == null && item.viewGroup == null) ||
						(viewGroup != null && viewGroup.equals(item.viewGroup))))

					return false;
				if (!((name == null && item.name == null) ||
						(name != null && name.equals(item.name))))

					return false;

				if (vat != item.vat)
					return false;

				if (!((number == null && item.number == null) ||
						(number != null && number.equals(item.number))))

					return false;

				if (!((display == null && item.display == null) ||
						(display != null && display.equals(item.display))))

					return false;

				if (!((description == null && item.description == null) ||
						(description != null && description.equals(item.description))))

					return false;

				if (order != item.order)
					return false;
				if (botsize != item.botsize)
					return false;
				if (packaging != item.packaging)
					return false;
				if (fullWeight != item.fullWeight)
					return false;

				if (emptyWeight != item.emptyWeight)
					return false;

				if (!((remarks == null && item.remarks == null) ||
						(remarks != null && remarks.equals(item.remarks))))

					return false;

				if (!((color == null && item.color == null) ||
						(color != null && color.equals(item.color))))

					return false;

				// List.equals matches element by element in order, so the same prices in a
				// different order are unequal.
				if (!((prices == null && item.prices == null) ||
						(prices != null && prices.equals(item.prices))))

					return false;

				if (year != item.year)
					return false;

				if (!((ean13 == null && item.ean13 == null) ||
						(ean13 != null && ean13.equals(item.ean13))))

					return false;

				if (!((info == null && item.info == null) ||
						(info != null && info.equals(item.info))))

					return false;

				if (watch != item.watch)
					return false;

				if (active != item.active)
					return false;

				if (hidden != item.hidden)
					return false;

				if (specialConfiguration != item.specialConfiguration)
					return false;
				// type, tax1, additions and defaultItemAdd are never compared.
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	/**
	 * Returns a shallow copy that shares group, viewGroup, additions and prices with the original.
	 * If clone threw, the fresh new Item() would be returned instead.
	 */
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
