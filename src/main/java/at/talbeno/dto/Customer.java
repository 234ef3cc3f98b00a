/*
 * Jackson-bound, serializable customer record with contact, address, classification and preference
 * fields. Equality compares every field one by one and returns false at the first difference.
 * Hashing uses only id, so equal customers always hash alike.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import at.talbeno.util.StringUtils;

/**
 * This class represents a customer object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer implements Serializable, Cloneable {

    /**
     * This is the key checked first in equals and the only input to hashCode.
     */
    public long id;
    public String form;
    public String title;
    public String name1;
    public String name2;
    public String company;
    public String address;
    public String postalCode;
    public String city;
    public String country;
    public String tel;
    public String fax;
    public String mobile;
    public String birthday;
    public String uid;
    public String email1;
    public String email2;
    public String website;
    public int category;
    public boolean hidden;
    public String paymentTerms;
    public String language;
    public String role;
    public String remarks;

    /**
     * Returns false for null, and an argument of another class throws ClassCastException at the
     * cast.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other != null) {
            Customer cust = (Customer) other;
            if (cust != null)
            {
                // id is checked first, so records with different ids return before any string
                // comparison runs.
                if (id != cust.id)
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(form, cust.form))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(title, cust.title))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(name1, cust.name1))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(name2, cust.name2))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(company, cust.company))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(address, cust.address))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(postalCode, cust.postalCode))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(city, cust.city))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(country, cust.country))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(tel, cust.tel))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(fax, cust.fax))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(mobile, cust.mobile))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(birthday, cust.birthday))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(uid, cust.uid))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(email1, cust.email1))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(email2, cust.email2))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(website, cust.website))
                {
                    return false;
                }
                // category and hidden are primitives compared with !=, so they need no null
                // handling.
                if (category != cust.category)
                {
                    return false;
                }
                if (hidden != cust.hidden)
                {
                    return false;
                }
                // The last four text fields, from paymentTerms to remarks, follow the two
                // primitive checks. The order only changes which mismatch stops the scan first.
                if (!StringUtils.equalOrBothNull(paymentTerms, cust.paymentTerms))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(language, cust.language))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(role, cust.role))
                {
                    return false;
                }
                if (!StringUtils.equalOrBothNull(remarks, cust.remarks))
                {
                    return false;
                }
                // Reached only when all 24 fields match.
                return true;
            }
        }
        return false;
    }
    /**
     * Uses the same folding as the other records: the upper 32 bits of id are XORed into the lower
     * 32 and the result is truncated to int. For example, id 5 gives 5.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
    /**
     * Object.clone copies each field. Since every field is a string or a primitive, the copy and
     * the original share no changeable state.
     */
    public Object Clone() throws CloneNotSupportedException { return super.clone();};
}
