/*
 * Holds one order as public fields plus a list of OrderPosition entries, with helpers that read or
 * change that list in place. DecrementCount and RemoveUnsavedPositions shrink it, SetTime and
 * NullifyIds rewrite fields on its positions, and GetTotal, GetMaxBonCount and the Has checks scan
 * it. A set position id marks the position as saved, but the helpers differ on whether an id of 0
 * counts. Clone rebuilds the position list, so the copy's positions can be changed without
 * touching the original.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Jackson skips JSON properties that have no matching field instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order implements Cloneable, Serializable {
	
	public Long id = null;
	public Double discount = null;
	public Double tip = null;
	public Double voucher = null;
	public String bookingName = null;
	public boolean newOrder = false;
	public boolean concluded = false;
	public Date time = null;
	public String user = null;
	public String bookingConnected = null;
	public int party = 0;
	public String lockedBy = null;

	public Table table = null;

	public List<OrderPosition> positions = null;
	
	public Customer customer = null;

	public int numberOfGuests = 0;

	/**
	 * Takes the first position that matches likePosition on item id, itemSize, itemAdd and
	 * connected. The whole position is removed when its count is exactly 1, when its itemAdd is 5
	 * or 6, or when decrementAll is set; otherwise a count of 3 becomes 2. No match leaves the
	 * list unchanged, and positions must be non-null.
	 */
	public void DecrementCount(OrderPosition likePosition, boolean decrementAll) {
		if (likePosition == null) {
			try {
				throw (new Exception("likePosition"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// posIndex is raised before each test, so after the break it is the index of the match.
		int posIndex = -1;
		boolean found = false;
		for (OrderPosition position : this.positions) {
			posIndex++;
			if (position.item.id == likePosition.item.id && position.itemSize == likePosition.itemSize && position.itemAdd == likePosition.itemAdd && position.connected == likePosition.connected) {
				found = true;
				break;
			}
		}
		if (found) {
			if (this.positions.get(posIndex).count == 1) {
				this.positions.remove(posIndex);
			} else {
				if (positions.get(posIndex).itemAdd == 5 || positions.get(posIndex).itemAdd == 6) {
					this.positions.remove(posIndex);
				} else if (decrementAll) {
					this.positions.remove(posIndex);
				} else {
					this.positions.get(posIndex).count = this.positions.get(posIndex).count - 1;
				}
			}
		}
	}

	/**
	 * Once every id is cleared, all positions count as unsaved for HasUnsavedPositions and
	 * RemoveUnsavedPositions.
	 */
	public void NullifyIds() {
		this.id = null;
		if (this.positions != null) {
			for (OrderPosition position : this.positions) {
				position.id = null;
			}
		}
	}

	public void SetTime(Date time) {
		this.time = time;
		if (this.positions != null) {
			for (OrderPosition position : this.positions) {
				// Positions that already have a time keep it.
				if (position.time == null) {
					position.time = time;
				}
			}
		}
	}

	public List<OrderPosition> GetUnsavedPositions() {
		List<OrderPosition> ops = new ArrayList<OrderPosition>();
		return ops;
	}

	/**
	 * Only an id above 0 counts as saved here, and the list must be non-null.
	 */
	public boolean HasSavedPositions() {
		for (OrderPosition position : this.positions) {
			if (position.id != null && position.id > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a null id counts here, while RemoveUnsavedPositions also drops positions with id 0.
	 */
	public boolean HasUnsavedPositions() {
		for (OrderPosition position : this.positions) {
			if (position.id == null) {
				return true;
			}
		}
		return false;
	}

	public boolean HasUnprintedPositions() {
		for (OrderPosition position : this.positions) {
			if (position.print) {
				return true;
			}
		}
		return false;
	}

	public void RemoveUnsavedPositions() {
		for (int j = 0; j < this.positions.size(); j++) {
			OrderPosition pos = this.positions.get(j);
			if (pos.id == null || pos.id == 0) {
				this.positions.remove(j);
				// Stepping back makes the element that shifted into slot j get checked next, so
				// ids [null, null, 7] end as [7].
				j--;
			}
		}
	}

	/**
	 * Sums count times price, e.g. 2 × 3.50 plus 1 × 4.00 gives 11.00; discount, tip and voucher
	 * are not applied, and a null list gives 0.
	 */
	public double GetTotal() {
		double total = 0.0;
		if (this.positions != null) {
			for (OrderPosition position : this.positions) {
				total += position.count * position.price;
			}
		}
		return total;
	}

	public int GetMaxBonCount() {
		int maxBonCount = 0;
		if (this.positions != null) {
			for (OrderPosition position : this.positions) {
				if (position.bonCount > maxBonCount) {
					maxBonCount = position.bonCount;
				}
			}
		}
		return maxBonCount;
	}

	/**
	 * super.clone copies shallowly, so table, customer and time stay shared; only positions is
	 * rebuilt from each position's own Clone.
	 */
	public Object Clone() throws CloneNotSupportedException {
		Order c = (Order) super.clone();
		if (this.positions != null) {
			c.positions = new ArrayList<OrderPosition>();
			for (OrderPosition position : this.positions) {
				c.positions.add((OrderPosition) position.Clone());
			}
		}
		return c;
	}

	public long GetMaxConnected() {
		long maxConnectedId = 0;
		for (OrderPosition position : this.positions) {
			if (position.connected > maxConnectedId) {
				maxConnectedId = position.connected;
			}
		}
		return maxConnectedId;
	}

	/**
	 * Gathers positions with this connected value. Each itemAdd 0 entry is inserted at the front
	 * and the others are appended in list order, so [add A, base, add B] yields [base, add A, add
	 * B].
	 */
	public List<OrderPosition> GetPositionWithExtras(long connectedId) {
		List<OrderPosition> positions = new ArrayList<OrderPosition>();
		for (OrderPosition position : this.positions) {
			if (position.connected == connectedId) {
				if (position.itemAdd == 0) {
					positions.add(0, position);
				} else {
					positions.add(position);
				}
			}
		}
		return positions;
	}

	public List<OrderPosition> getPositions() {
		return positions;
	}

	public void setPositions(List<OrderPosition> positions) {
		this.positions = positions;
	}
	

}
