package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * This class represents a customer object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer implements Serializable, Cloneable {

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
                if (id != cust.id)
                {
                    return false;
                }
                if (!(form == null ? cust.form == null : form.equals(cust.form)))
                {
                    return false;
                }
                if (!(title == null ? cust.title == null : title.equals(cust.title)))
                {
                    return false;
                }
                if (!(name1 == null ? cust.name1 == null : name1.equals(cust.name1)))
                {
                    return false;
                }
                if (!(name2 == null ? cust.name2 == null : name2.equals(cust.name2)))
                {
                    return false;
                }
                if (!(company == null ? cust.company == null : company.equals(cust.company)))
                {
                    return false;
                }
                if (!(address == null ? cust.address == null : address.equals(cust.address)))
                {
                    return false;
                }
                if (!(postalCode == null ? cust.postalCode == null : postalCode.equals(cust.postalCode)))
                {
                    return false;
                }
                if (!(city == null ? cust.city == null : city.equals(cust.city)))
                {
                    return false;
                }
                if (!(country == null ? cust.country == null : country.equals(cust.country)))
                {
                    return false;
                }
                if (!(tel == null ? cust.tel == null : tel.equals(cust.tel)))
                {
                    return false;
                }
                if (!(fax == null ? cust.fax == null : fax.equals(cust.fax)))
                {
                    return false;
                }
                if (!(mobile == null ? cust.mobile == null : mobile.equals(cust.mobile)))
                {
                    return false;
                }
                if (!(birthday == null ? cust.birthday == null : birthday.equals(cust.birthday)))
                {
                    return false;
                }
                if (!(uid == null ? cust.uid == null : uid.equals(cust.uid)))
                {
                    return false;
                }
                if (!(email1 == null ? cust.email1 == null : email1.equals(cust.email1)))
                {
                    return false;
                }
                if (!(email2 == null ? cust.email2 == null : email2.equals(cust.email2)))
                {
                    return false;
                }
                if (!(website == null ? cust.website == null : website.equals(cust.website)))
                {
                    return false;
                }
                if (category != cust.category)
                {
                    return false;
                }
                if (hidden != cust.hidden)
                {
                    return false;
                }
                if (!(paymentTerms == null ? cust.paymentTerms == null : paymentTerms.equals(cust.paymentTerms)))
                {
                    return false;
                }
                if (!(language == null ? cust.language == null : language.equals(cust.language)))
                {
                    return false;
                }
                if (!(role == null ? cust.role == null : role.equals(cust.role)))
                {
                    return false;
                }
                if (!(remarks == null ? cust.remarks == null : remarks.equals(cust.remarks)))
                {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
    public Object Clone() throws CloneNotSupportedException { return super.clone();};
}
