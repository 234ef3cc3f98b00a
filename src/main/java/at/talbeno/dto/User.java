package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped during deserialization, so extra fields from the server do
 * not make mapping fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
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
     * Counts as equal if it is the same object or if any single property matches.
     *
     * @param in input object
     * @return true or false
     */
    @Override
    public boolean equals(Object in) {
        if (this == in) return true;
        User other = (User) in;
        
        if (other == null) return false;
        
        // The checks are joined with OR, so a single matching id or string field makes two users
        // equal. enableBillPrint is never compared. The string fields are compared through this
        // object's own values.
        if ((this.id == other.id) || (this.name.equals(other.name)) || (this.password.equals(other.password))
        		|| (this.mobilePassword.equals(other.mobilePassword)) || (this.color.equals(other.color))
        		|| (this.description.equals(other.description)) || (this.credentials.equals(other.credentials))
        		|| (this.customSlipText.equals(other.customSlipText))) {
        	return true;
        }
        
        return false;
    }

    public Object Clone() {
        return this.Clone();
    }
}
