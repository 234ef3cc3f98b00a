package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import at.talbeno.util.StringUtils;

/**
 * Unknown JSON properties are skipped during deserialization, so extra fields from the server do
 * not make mapping fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Cloneable {
    /** Database ID*/
    public long id;
    /** Login name*/
    public String name;
    /** Password */
    public String password;
    /** Mobile password */
    public String mobilePassword;
    /** Color */
    public String color;
    /** Description */
    public String description;
    /** Credentials/Initials */
    public String credentials;
    /** Custom slip text */
    public String customSlipText;

    public Boolean enableBillPrint;

    /**
     * Compare this object with the passed argument.
     * Counts as equal if it is the same object or if every compared property matches; a null
     * property matches only null.
     *
     * @param in input object
     * @return true or false
     */
    @Override
    public boolean equals(Object in) {
        if (this == in) return true;
        User other = (User) in;
        
        if (other == null) return false;
        
        // The checks are joined with AND, so any one differing id or string field makes two users
        // unequal. enableBillPrint is never compared.
        if ((this.id == other.id) && StringUtils.equalOrBothNull(this.name, other.name)
        		&& StringUtils.equalOrBothNull(this.password, other.password)
        		&& StringUtils.equalOrBothNull(this.mobilePassword, other.mobilePassword)
        		&& StringUtils.equalOrBothNull(this.color, other.color)
        		&& StringUtils.equalOrBothNull(this.description, other.description)
        		&& StringUtils.equalOrBothNull(this.credentials, other.credentials)
        		&& StringUtils.equalOrBothNull(this.customSlipText, other.customSlipText)) {
        	return true;
        }
        
        return false;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public Object Clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
