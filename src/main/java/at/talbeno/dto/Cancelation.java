package at.talbeno.dto;

import java.util.Date;

/**
 * This class represents a cancellation object.
 */
public class Cancelation {
    /**
     * The item field refers to Item, so Item's equals and serialization rules apply to
     * cancellations that carry one.
     */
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
     * New instances start with dispenserOk true until it is explicitly cleared.
     */
    public boolean dispenserOk = true;

    /**
     * A null argument always returns false.
     */
    public boolean equals(Object other) {
        if (other != null) {
            Cancelation cancel = (Cancelation) other;
            if (id == cancel.id)
                return true;
            if (item.equals(cancel.item))
                return true;
            if (itemName.equals(cancel.itemName))
                return true;
            if (count == cancel.count)
                return true;
            if (itemType.equals(cancel.itemType))
                return true;
            if (itemAdd == cancel.itemAdd)
                return true;
            if (user.equals(cancel.user))
                return true;
            if (tableId == cancel.tableId)
                return true;
            if (party == cancel.party)
                return true;
            if (concluded == cancel.concluded)
                return true;
            if (time.equals(cancel.time))
                return true;
        }
        return false;
    }
    public Object Clone() { return this.Clone();};
}
