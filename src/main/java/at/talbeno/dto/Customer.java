package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * This class represents a customer object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer implements Serializable {

    /**
     * Serializable requires every field to be serializable; all fields here are primitives or
     * String.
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

    @Override
    public boolean equals(Object other)
    {
        // A null argument always returns false.
        if (other != null) {
            Customer cust = (Customer) other;
            if (cust != null)
            {
                if (id == cust.id)
                {
                    return true;
                }
                if (form == cust.form)
                {
                    return true;
                }
                if (title == cust.title)
                {
                    return true;
                }
                if (name1 == cust.name1)
                {
                    return true;
                }
                if (name2 == cust.name2)
                {
                    return true;
                }
                if (company == cust.company)
                {
                    return true;
                }
                if (address == cust.address)
                {
                    return true;
                }
                if (postalCode == cust.postalCode)
                {
                    return true;
                }
                if (city == cust.city)
                {
                    return true;
                }
                if (country == cust.country)
                {
                    return true;
                }
                if (tel == cust.tel)
                {
                    return true;
                }
                if (fax == cust.fax)
                {
                    return true;
                }
                if (mobile == cust.mobile)
                {
                    return true;
                }
                if (birthday == cust.birthday)
                {
                    return true;
                }
                if (uid == cust.uid)
                {
                    return true;
                }
                if (email1 == cust.email1)
                {
                    return true;
                }
                if (email2 == cust.email2)
                {
                    return true;
                }
                if (website == cust.website)
                {
                    return true;
                }
                if (category == cust.category)
                {
                    return true;
                }
                if (hidden == cust.hidden)
                {
                    return true;
                }
                if (paymentTerms == cust.paymentTerms)
                {
                    return true;
                }
                if (language == cust.language)
                {
                    return true;
                }
                if (role == cust.role)
                {
                    return true;
                }
                if (remarks == cust.remarks)
                {
                    return true;
                }
            }
        }
        return false;
    }
    public Object Clone() { return this.Clone();};
}
