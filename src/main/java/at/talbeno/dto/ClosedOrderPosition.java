/*
 * Jackson-bound line of a closed order, held in public fields. It carries item identity, quantity,
 * unit price, purchase price, tax and VAT values, group data and a viewed flag.
 * ClosedOrder.GetTotal reads count and price from each position to build the order total.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * This class represents a closed order position object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClosedOrderPosition
{
    public long id;
    public String itemName;
    public String itemType;
    public int itemAdd;
    public String user;
    public String printer;
    public double count;
    public double price;
    public double buyPrice;
    public double tax1;
    public long connected;
    public String itemAdditionText;
    public String specialConfigurationText;
    public String groupName;
    public int groupOrder;
    public String unit;
    public double multiplier;
    public int itemSize;
    public double vatMultiplier;
    public double vat;
    public boolean viewed;
    public Group group;
}
