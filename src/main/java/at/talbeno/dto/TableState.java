/*
 * Holds the state of one table in a layout: the table, party count, status, user colour and
 * booking. equals and hashCode both use exactly those five fields, so orderId has no effect on
 * either.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;

import at.talbeno.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TableState implements Cloneable {

	public long numberOfParties = 0;

	public Table table = null;

	public int orderId = 0;

	public String userColor = null;

	public String tableStatus = null;

	public Booking booking = null;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		TableState tabSt = (TableState) obj;
		if (tabSt == null) {
			return false;
		}
		if (StringUtils.equalOrBothNull(this.table, tabSt.table)
				&& StringUtils.equalOrBothNull(this.tableStatus, tabSt.tableStatus)
				&& this.numberOfParties == tabSt.numberOfParties && StringUtils.equalOrBothNull(this.userColor, tabSt.userColor)
				&& StringUtils.equalOrBothNull(this.booking, tabSt.booking)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// numberOfParties is boxed into the array, and hashing the same five fields that equals
		// compares keeps equal states on equal hashes.
		return Arrays.hashCode(new Object[] { table, tableStatus, numberOfParties, userColor, booking });
	}

	/**
	 * Shallow copy, so the table and booking references are shared.
	 */
	public Object Clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
