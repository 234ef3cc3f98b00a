package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 *This class represents a booking object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Booking {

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
        if (id == book.id || user.equals(book.user) || name.equals(book.name) || booking.equals(book.booking) || booked.equals(book.booked) ||
                tableid.equals(book.tableid) || persons == book.persons || remarks.equals(book.remarks) || active == book.active ||
                duration == book.duration || infoCommon.equals(book.infoCommon) || infoAdditional.equals(book.infoAdditional) || infoKitchen.equals(book.infoKitchen) ||
                smoking == book.smoking)
                {

            return true;
            }
                  return false;
    }
    public Object Clone() { return this.Clone();}
}
