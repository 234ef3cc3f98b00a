/*
 * Printer settings read from JSON: id, name, type, a nested Connection, device address and USB id
 * strings, and slip layout switches. A Printer's identity is its id alone, so two objects with the
 * same id are equal whatever their other fields hold.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Printer {

	public long id;

	public String name;

	public Connection connection;

	public String type;

	public boolean arrangeSequential = false;

	public boolean orderSlipXL = false;

	public boolean orderSlipFooter = false;

	public boolean orderSlipForceGroups = false;
	
	public boolean pulse = false;

	public boolean duplicate = false;

	public boolean kitchen = false;

	public long hqPrinterId = 0;
	
	public String btAddress = "";
	
	public String usbProductId = "";
	
	public String usbVenderId = "";
	
	public String copyPrinterId;
	
	public boolean override = true;

	/**
	 * Folds the id's two 32-bit halves with XOR, which fits equals since that compares the id
	 * only.
	 */
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		 if (this == obj)
	            return true;
	        if (!(obj instanceof Printer))
	            return false;
	        Printer other = (Printer) obj;
	        if (id != other.id)
	            return false;
	        return true;
	    }

	/**
	 * Two connections are equal only when ip, port, serial and network all match. hashCode reads
	 * only ip and port, which still gives equal connections the same hash.
	 */
	public static class Connection implements Serializable {
		private static final long serialVersionUID = 3301559439838014829L;

		public String port;

		public String ip;

		public boolean serial = false;

		public boolean network = false;
		
		public Connection() 
		{
			
		}
		
		/**
		 * The Boolean arguments are unboxed into primitives, so passing null throws
		 * NullPointerException.
		 */
		public Connection(String _port, String _ip , Boolean _serial, Boolean _network) 
		{
			this.port=_port;
			this.ip=_ip;
			this.serial=_serial;
			this.network=_network;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 17;
			result = prime * result + ((ip == null) ? 0 : ip.hashCode());
			result = prime * result + ((port == null) ? 0 : port.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof Connection))
				return false;
			Connection other = (Connection) obj;
			// This object's ip and port must be non-null because equals is called on them
			// directly; a null on the other side just compares unequal.
			if (!ip.equals(other.ip))
				return false;
			else if (this.network != other.network)
				return false;
			else if (this.serial != other.serial)
				return false;
			else if (!port.equals(other.port))
				return false;
			return true;
		}
	}
}
