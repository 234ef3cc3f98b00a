/*
 * Mutable voucher record with public fields and no behavior; its type and status use the
 * VoucherType and VoucherStatus enums.
 */
package at.talbeno.dto;

import java.util.Date;

public class Voucher {

    public Long id;
    public Double amount;
    public String number;
    public Date validUntil;
    public Date created;
    public VoucherType type;
    public Double remaining;
    public VoucherStatus status;
    public Item item;
    public Double discountPercent;
    public boolean deleted;

 
}
