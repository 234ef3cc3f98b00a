/*
 * Jackson-bound booking record whose public fields are read and written directly, and JSON
 * properties with no matching field are skipped on input. Equality compares nearly all fields,
 * while hashing uses only id. Because equal bookings must have equal ids, equal objects always
 * share a hash code.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import at.talbeno.util.StringUtils;

/**
 *This class represents a booking object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Booking implements Cloneable {

    public long id;
    public String user;
    public String name;
    public Date booking;
    public Date booked;
    public String tableid;
    public int persons;
    public String remarks;
    public boolean active;
    public int duration;
    public String infoCommon;
    public String infoAdditional;
    public String infoKitchen;
    public boolean smoking;
    public String tableNames;

    /**
     * Casts other to Booking, so an argument of another class throws ClassCastException. A null
     * argument casts to null and returns false. tableNames is the one field left out of the
     * comparison.
     */
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        Booking book = (Booking) other;
        if (book == null)
            return false;
        // id,user,name,booking,booked,tableid,persons,remarks,active,duration,infoCommon,infoAdditional,infoKitchen,smoking
        if (id == book.id && StringUtils.equalOrBothNull(user, book.user) && StringUtils.equalOrBothNull(name, book.name) &&
                StringUtils.equalOrBothNull(booking, book.booking) && StringUtils.equalOrBothNull(booked, book.booked) &&
                StringUtils.equalOrBothNull(tableid, book.tableid) && persons == book.persons &&
                StringUtils.equalOrBothNull(remarks, book.remarks) && active == book.active && duration == book.duration &&
                StringUtils.equalOrBothNull(infoCommon, book.infoCommon) &&
                StringUtils.equalOrBothNull(infoAdditional, book.infoAdditional) &&
                StringUtils.equalOrBothNull(infoKitchen, book.infoKitchen) &&
                smoking == book.smoking)
                {

            return true;
            }
                  return false;
    }
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits: id 4294967298 has high word 1 and low word 2, giving 1
        // ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }
    public Object Clone() throws CloneNotSupportedException { return super.clone();}
}
