/*
 * Holds a table's capacity, priority, flags and promotion values. equals checks id, name,
 * personsMax, priority, remain, smoking, active, stock, promotion and promotionAmount, while
 * deleted, promotionPercent, type, statusText and status play no part; hashCode uses the id alone.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Table implements Serializable, Cloneable {

	public long id = 0;

	public String name = null;

	public int personsMax = 0;

	public int priority = 0;

	public boolean remain = false;

	public boolean smoking = false;

	public boolean active = false;

	public boolean deleted = false;

	public int stock = 0;

	public boolean promotion = false;

	public Double promotionAmount = null;

	public Double promotionPercent = null;
	
	public String type = null;
	
	public String statusText = null;
	
	public String status = null;

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		Table tableB = (Table) obj;
		if (tableB == null) {
			return false;
		}

		if (this.id == tableB.id) {
		} else {
			return false;
		}
		// Together the two name checks give null-safe equality: two nulls pass, a single null
		// fails at one of the tests, and two non-null names must be equal.
		if (this.name == null || this.name.equals(tableB.name)) {
		} else {
			return false;
		}
		if (this.name != null || tableB.name == null) {
		} else {
			return false;
		}
		if (this.personsMax == tableB.personsMax) {
		} else {
			return false;
		}
		if (this.priority == tableB.priority) {
		} else {
			return false;
		}
		if (this.remain == tableB.remain) {
		} else {
			return false;
		}
		if (this.smoking == tableB.smoking) {
		} else {
			return false;
		}
		if (this.active == tableB.active) {
		} else {
			return false;
		}
		if (this.stock == tableB.stock) {
		} else {
			return false;
		}
		if (this.promotion == tableB.promotion) {
		} else {
			return false;
		}
		if (this.promotionAmount == null ? tableB.promotionAmount == null : this.promotionAmount.equals(tableB.promotionAmount)) {
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Uses only the id, which equals also requires to match, so equal tables hash alike.
	 */
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	/**
	 * Field-for-field shallow copy through Object.clone.
	 */
	public Object Clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
