/*
 * Jackson-bound, serializable product group with display, printer, visibility, tax and department
 * settings. Equality compares a chosen subset of fields, and hashing uses only id. Item.equals
 * relies on this equality for its group and viewGroup checks.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import at.talbeno.util.StringUtils;

/**
 * This class represents a group object
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group implements Serializable, Cloneable {


	public long id;
	public String name;
	public String description;
	public String display;
	public String printer;
	public int order;
	public boolean disableMinus;
	public boolean showTerminal;
	public boolean showPDA;
	public boolean showBuffet;
	public boolean showGV;
	public int taxGroup;
	public boolean hidden;
	public int department;
	public boolean enableModifiers;
	public String foodType;
	public boolean serviceChargeEnabled;



	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		// An argument of another class throws ClassCastException here. A null argument casts to
		// null and returns false.
		Group group = (Group) other;
		if (group == null)
			return false;
		// id,name,description,display,printer,order,taxGroup,hidden,department,serviceChargeEnabled
		if (id == group.id && StringUtils.equalOrBothNull(name, group.name)
				&& StringUtils.equalOrBothNull(description, group.description)
				&& StringUtils.equalOrBothNull(display, group.display)
				&& StringUtils.equalOrBothNull(printer, group.printer) && order == group.order &&
				taxGroup == group.taxGroup && hidden == group.hidden && department == group.department && serviceChargeEnabled == group.serviceChargeEnabled) {

			// disableMinus, the four show flags, enableModifiers and foodType are left out of the
			// comparison, so groups that differ only there compare equal.
			return true;
		}

		return false;

	}
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
	/**
	 * Returns a shallow field-by-field copy through Object.clone.
	 */
	public Object Clone() throws CloneNotSupportedException { return super.clone();}

}
