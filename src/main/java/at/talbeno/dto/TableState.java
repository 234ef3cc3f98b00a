package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableState {

	public long numberOfParties = 0;

	public Table table = null;

	/**
	 * TableLayoutClass.GetMaximumRow reads the last two decimal digits as the row.
	 */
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
		if (this.table.equals(tabSt.table) || this.tableStatus.equals(tabSt.tableStatus)
				|| this.numberOfParties == tabSt.numberOfParties || this.userColor.equals(tabSt.userColor)
				|| this.booking == tabSt.booking) {
			return true;
		} else {
			return false;
		}
	}

	public Object Clone() {
		return Clone();
	}
}
