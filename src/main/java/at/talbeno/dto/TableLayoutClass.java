/*
 * A named layout holding a list of TableState entries. equals compares id, name and that list,
 * Clone copies the list with each state cloned, and GetMaximumRow scans the states.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import at.talbeno.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TableLayoutClass implements Cloneable {

	public long id = 0;

	public String name = null;

	public List<TableState> tableStates = null;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		TableLayoutClass tabCl = (TableLayoutClass) obj;
		if (tabCl == null) {
			return false;
		}
		if (this.id == tabCl.id && StringUtils.equalOrBothNull(this.name, tabCl.name)
				&& StringUtils.equalOrBothNull(this.tableStates, tabCl.tableStates)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	/**
	 * Each TableState is copied by its own shallow Clone, so the Table and Booking objects inside
	 * stay shared with the source layout.
	 */
	public Object Clone() throws CloneNotSupportedException {
		TableLayoutClass tabLayCla = (TableLayoutClass) super.clone();
		if (this.tableStates != null) {
			tabLayCla.tableStates = new ArrayList<TableState>();
			for (TableState tableState : this.tableStates) {
				tabLayCla.tableStates.add((TableState) tableState.Clone());
			}
		}
		return tabLayCla;
	}

	/**
	 * Takes the last two decimal digits of each orderId and returns the largest, so orderIds 305
	 * and 1212 give max(5, 12) = 12. An empty list gives 0, and tableStates must be non-null.
	 */
	public int GetMaximumRow() {
		int maximumRow = 0;
		for (TableState ts : this.tableStates) {
			if (ts.orderId % 100 > maximumRow) {
				maximumRow = ts.orderId % 100;
			}
		}
		return maximumRow;
	}
}
