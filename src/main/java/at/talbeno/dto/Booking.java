package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 *This class represents a booking object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Booking implements Cloneable {

    /**
     * Jackson binds the public fields directly. ignoreUnknown lets incoming JSON carry extra
     * properties without making deserialization fail.
     */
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
     * The same reference returns true. A null argument returns false, because casting null
     * succeeds and the null check then catches it.
     */
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        Booking book = (Booking) other;
        if (book == null)
            return false;
        // id,user,name,booking,booked,tableid,persons,remarks,active,duration,infoCommon,infoAdditional,infoKitchen,smoking
        if (id == book.id && (user == null ? book.user == null : user.equals(book.user)) && (name == null ? book.name == null : name.equals(book.name)) &&
                (booking == null ? book.booking == null : booking.equals(book.booking)) && (booked == null ? book.booked == null : booked.equals(book.booked)) &&
                (tableid == null ? book.tableid == null : tableid.equals(book.tableid)) && persons == book.persons &&
                (remarks == null ? book.remarks == null : remarks.equals(book.remarks)) && active == book.active && duration == book.duration &&
                (infoCommon == null ? book.infoCommon == null : infoCommon.equals(book.infoCommon)) &&
                (infoAdditional == null ? book.infoAdditional == null : infoAdditional.equals(book.infoAdditional)) &&
                (infoKitchen == null ? book.infoKitchen == null : infoKitchen.equals(book.infoKitchen)) &&
                smoking == book.smoking)
                {

            return true;
            }
                  return false;
    }
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
    public Object Clone() throws CloneNotSupportedException { return super.clone();}
}
