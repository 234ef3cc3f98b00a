/*
 * Record of one cancelled order line, holding where and by whom it was cancelled and which item
 * and quantity it concerned. Equality checks a subset of fields in sequence and returns at the
 * first mismatch. Hashing uses id alone, which matches the id check that equality starts with.
 */
package at.talbeno.dto;

import java.util.Date;

import at.talbeno.util.StringUtils;

/**
 * This class represents a cancellation object.
 */
public class Cancelation implements Cloneable {
    public long id;
    public long orderId;
    public String tableId;
    public int party;
    public Date time;
    public String user;
    public String itemName;
    public String itemSize;
    public String itemType;
    public int itemAdd;
    public double count;
    public Item item;
    public boolean concluded;
    public String originalTerminal;
    /**
     * Every new instance starts with this set to true, and equals never consults it.
     */
    public boolean dispenserOk = true;

    /**
     * A null argument always returns false. Otherwise every compared field must match; a null
     * field matches only null.
     */
    public boolean equals(Object other) {
        if (other != null) {
            // A non-null argument of another class throws ClassCastException here.
            Cancelation cancel = (Cancelation) other;
            if (id != cancel.id)
                return false;
            if (!StringUtils.equalOrBothNull(item, cancel.item))
                return false;
            if (!StringUtils.equalOrBothNull(itemName, cancel.itemName))
                return false;
            // This is an exact double comparison, so a count of 0.5 matches only a stored 0.5, not
            // a computed value that differs in the last bit.
            if (count != cancel.count)
                return false;
            if (!StringUtils.equalOrBothNull(itemType, cancel.itemType))
                return false;
            if (itemAdd != cancel.itemAdd)
                return false;
            if (!StringUtils.equalOrBothNull(user, cancel.user))
                return false;
            if (!StringUtils.equalOrBothNull(tableId, cancel.tableId))
                return false;
            if (party != cancel.party)
                return false;
            if (concluded != cancel.concluded)
                return false;
            if (!StringUtils.equalOrBothNull(time, cancel.time))
                return false;
            // orderId, itemSize and originalTerminal are never consulted, so records that differ
            // only there compare equal.
            return true;
        }
        return false;
    }
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
    public Object Clone() throws CloneNotSupportedException { return super.clone();};
}
