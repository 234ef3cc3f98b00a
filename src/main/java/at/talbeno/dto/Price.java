/*
 * Holds up to twenty price slots, pr1 to pr20, each tied by position to a price level name. A
 * lookup by name goes through the types array supplied with setTypes. Listing names goes through
 * Configuration.GetType with a zero-based index, so pr1 pairs with types[0] and with GetType(0). A
 * null slot means no price at that level, and GetTypesAvailable also skips negative ones. equals
 * compares every slot, while hashCode uses the id alone.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import at.talbeno.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Price implements Serializable, Cloneable {

	public long id = 0;
	public String type = null;
	public int standard = 0;
	public Double pr1 = null;
	public Double pr2 = null;
	public Double pr3 = null;
	public Double pr4 = null;
	public Double pr5 = null;
	public Double pr6 = null;
	public Double pr7 = null;
	public Double pr8 = null;
	public Double pr9 = null;
	public Double pr10 = null;
	public Double pr11 = null;
	public Double pr12 = null;
	public Double pr13 = null;
	public Double pr14 = null;
	public Double pr15 = null;
	public Double pr16 = null;
	public Double pr17 = null;
	public Double pr18 = null;
	public Double pr19 = null;
	public Double pr20 = null;
	private String[] types = null;

	@JsonIgnore
	public String[] getTypes() {
		return types;
	}

	public void setTypes(String[] types) {
		this.types = types;
	}

	/**
	 * Matching uses ==, so _type must be the very String instance held in types. An equal but
	 * separate string matches nothing. An unmatched lookup reads all twenty entries, so types
	 * needs at least twenty. No match returns -1; a matched slot that is null returns 0.
	 */
	public double GetAmount(String _type) {
		if (_type == this.types[0])
			return this.pr1 != null ? this.pr1 : 0;
		if (_type == this.types[1])
			return this.pr2 != null ? this.pr2 : 0;
		if (_type == this.types[2])
			return this.pr3 != null ? this.pr3 : 0;
		if (_type == this.types[3])
			return this.pr4 != null ? this.pr4 : 0;
		if (_type == this.types[4])
			return this.pr5 != null ? this.pr5 : 0;
		if (_type == this.types[5])
			return this.pr6 != null ? this.pr6 : 0;
		if (_type == this.types[6])
			return this.pr7 != null ? this.pr7 : 0;
		if (_type == this.types[7])
			return this.pr8 != null ? this.pr8 : 0;
		if (_type == this.types[8])
			return this.pr9 != null ? this.pr9 : 0;
		if (_type == this.types[9])
			return this.pr10 != null ? this.pr10 : 0;
		if (_type == this.types[10])
			return this.pr11 != null ? this.pr11 : 0;
		if (_type == this.types[11])
			return this.pr12 != null ? this.pr12 : 0;
		if (_type == this.types[12])
			return this.pr13 != null ? this.pr13 : 0;
		if (_type == this.types[13])
			return this.pr14 != null ? this.pr14 : 0;
		if (_type == this.types[14])
			return this.pr15 != null ? this.pr15 : 0;
		if (_type == this.types[15])
			return this.pr16 != null ? this.pr16 : 0;
		if (_type == this.types[16])
			return this.pr17 != null ? this.pr17 : 0;
		if (_type == this.types[17])
			return this.pr18 != null ? this.pr18 : 0;
		if (_type == this.types[18])
			return this.pr19 != null ? this.pr19 : 0;
		if (_type == this.types[19])
			return this.pr20 != null ? this.pr20 : 0;
		return -1;
	}

	/**
	 * Matches by identity like GetAmount but returns the stored Double itself, so an empty slot
	 * and an unmatched name both give null and cannot be told apart by the result.
	 */
	public Double GetAmountDouble(String _type) {
		if (_type == this.types[0])
			return this.pr1;
		if (_type == this.types[1])
			return this.pr2;
		if (_type == this.types[2])
			return this.pr3;
		if (_type == this.types[3])
			return this.pr4;
		if (_type == this.types[4])
			return this.pr5;
		if (_type == this.types[5])
			return this.pr6;
		if (_type == this.types[6])
			return this.pr7;
		if (_type == this.types[7])
			return this.pr8;
		if (_type == this.types[8])
			return this.pr9;
		if (_type == this.types[9])
			return this.pr10;
		if (_type == this.types[10])
			return this.pr11;
		if (_type == this.types[11])
			return this.pr12;
		if (_type == this.types[12])
			return this.pr13;
		if (_type == this.types[13])
			return this.pr14;
		if (_type == this.types[14])
			return this.pr15;
		if (_type == this.types[15])
			return this.pr16;
		if (_type == this.types[16])
			return this.pr17;
		if (_type == this.types[17])
			return this.pr18;
		if (_type == this.types[18])
			return this.pr19;
		if (_type == this.types[19])
			return this.pr20;
		return null;
	}

	/**
	 * Adds config.GetType(i) for each slot pr(i+1) that holds 0 or more. For example, pr1=2.5,
	 * pr2=null, pr3=-1 and pr4=0 give [GetType(0), GetType(3)]. The local list shadows the types
	 * field, which is not read here.
	 */
	public List<String> GetTypesAvailable(Configuration config) {
		List<String> types = new ArrayList<String>();
		if (this.pr1 != null && this.pr1 >= 0) {
			types.add(config.GetType(0));
		}
		if (this.pr2 != null && this.pr2 >= 0) {
			types.add(config.GetType(1));
		}
		if (this.pr3 != null && this.pr3 >= 0) {
			types.add(config.GetType(2));
		}
		if (this.pr4 != null && this.pr4 >= 0) {
			types.add(config.GetType(3));
		}
		if (this.pr5 != null && this.pr5 >= 0) {
			types.add(config.GetType(4));
		}
		if (this.pr6 != null && this.pr6 >= 0) {
			types.add(config.GetType(5));
		}
		if (this.pr7 != null && this.pr7 >= 0) {
			types.add(config.GetType(6));
		}
		if (this.pr8 != null && this.pr8 >= 0) {
			types.add(config.GetType(7));
		}
		if (this.pr9 != null && this.pr9 >= 0) {
			types.add(config.GetType(8));
		}
		if (this.pr10 != null && this.pr10 >= 0) {
			types.add(config.GetType(9));
		}
		if (this.pr11 != null && this.pr11 >= 0) {
			types.add(config.GetType(10));
		}
		if (this.pr12 != null && this.pr12 >= 0) {
			types.add(config.GetType(11));
		}
		if (this.pr13 != null && this.pr13 >= 0) {
			types.add(config.GetType(12));
		}
		if (this.pr14 != null && this.pr14 >= 0) {
			types.add(config.GetType(13));
		}
		if (this.pr15 != null && this.pr15 >= 0) {
			types.add(config.GetType(14));
		}
		if (this.pr16 != null && this.pr16 >= 0) {
			types.add(config.GetType(15));
		}
		if (this.pr17 != null && this.pr17 >= 0) {
			types.add(config.GetType(16));
		}
		if (this.pr18 != null && this.pr18 >= 0) {
			types.add(config.GetType(17));
		}
		if (this.pr19 != null && this.pr19 >= 0) {
			types.add(config.GetType(18));
		}
		if (this.pr20 != null && this.pr20 >= 0) {
			types.add(config.GetType(19));
		}
		return types;
	}

	/**
	 * standard is passed straight through as the zero-based index, so standard 0 yields the name
	 * that GetTypesAvailable pairs with pr1.
	 */
	public String GetStandardType(Configuration config) {
		return config.GetType(this.standard);
	}

	/**
	 * Compares id, type, standard and all twenty slots through StringUtils.equalOrBothNull; the
	 * types array plays no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		Price pb = (Price) obj;
		if (pb == null) {
			return false;
		}

		if (id != pb.id) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.type, pb.type)) {
			return false;
		} else if (this.standard != pb.standard) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr1, pb.pr1)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr2, pb.pr2)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr3, pb.pr3)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr4, pb.pr4)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr5, pb.pr5)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr6, pb.pr6)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr7, pb.pr7)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr8, pb.pr8)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr9, pb.pr9)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr10, pb.pr10)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr11, pb.pr11)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr12, pb.pr12)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr13, pb.pr13)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr14, pb.pr14)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr15, pb.pr15)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr16, pb.pr16)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr17, pb.pr17)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr18, pb.pr18)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr19, pb.pr19)) {
			return false;
		} else if (!StringUtils.equalOrBothNull(this.pr20, pb.pr20)) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * XORs the high and low halves of the id, so id 4294967301 (2^32 + 5) gives 1 XOR 5 = 4.
	 * Because equals also requires equal ids, equal prices hash alike.
	 */
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	/**
	 * Shallow copy, so the types array is shared between the original and the copy.
	 */
	public Object Clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
