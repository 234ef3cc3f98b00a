/*
 * Pairs a settlement type with a settlement account, with no logic of its own.
 */
package at.talbeno.dto;

public class BillSettlement {
    public String settlementType;
    public String settlementAccount;
}
