/*
 * Holds device settings from two sources. The Context constructor loads a server-side settings
 * object through MasterSyncService, which most getters read. initializeConfig reads the local
 * configuration_properties table to extend the type list and the custom unit names. The type
 * tables are static, so every instance sees the same arrays. A type code indexes three lookups:
 * GetType(int) for the label, GetMultiplier for the quantity factor and GetUnit for the unit text,
 * with codes 15 to 20 resolved from the database.
 */
package at.talbeno.dto;

import android.content.Context;
import android.database.Cursor;

import at.talbeno.db.DatabaseManager;
import at.talbeno.services.MasterSyncService;
import at.talbeno.util.ErrorObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents the configuration object is sync with the webservice.
 */
public class Configuration
{
	/**
	 * These type tags are compared against Price.type by Item.getPrice1 and getPrice2.
	 */
	public static final String PRICE_1 = "price1";
	public static final String PRICE_2 = "price2";
	/**
	 * Unit names for custom types 15 to 20, stored at slot type - 15. Each slot stays null until
	 * initializeConfig finds a matching row.
	 */
	private static String[] customUnits = new String[6];
	public static String locale;
	public static String baseRestUrl;
	public static String resourceDir;
	/**
	 * Built-in type labels, indexed by type codes 0 to 14. initializeConfig appends the custom
	 * labels after them.
	 */
	private static String[] types = { "1/16", "1/8","1/4", "1/2", "3/4",
		    "1l", "Fl", "St.", "kl.", "GV", "2cl", "4cl", "0.1l", "g", "" };
	
	ErrorObj errorObj;
	
	private OrdermanConfiguration ordermanConfiguration;
	/**
	 * Leaves ordermanConfiguration null, so the settings getters throw NullPointerException until
	 * setOrdermanConfiguration is called.
	 */
	private Configuration()
	{
	}
	public Configuration(Context ctx)
	{
		MasterSyncService masterSyncService = new MasterSyncService(ctx);

		ordermanConfiguration = masterSyncService.setOrdermanConfiguration();
	}

	public String[] getTypes()
	{
		return types;
	}

	/**
	 * Assigns the shared static array, which replaces the type list for every instance.
	 */
	public void setTypes(String[] types)
	{
		Configuration.types = types;
	}

	/**
	 * Opens the database, then runs one query per property name. The finally block closes the last
	 * cursor and the database even after an exception, which is only printed.
	 */
	public void initializeConfig(Context ctx)
	{

		DatabaseManager dbManager = DatabaseManager.getInstance(ctx);
		Cursor cursorConfig = null;
		try
		{
			dbManager.openDb();
			List<String> tmpTypes = new ArrayList<>();
			// Starts from the current array, so a second call appends the custom labels again
			// after the first batch.
			tmpTypes.addAll(Arrays.asList(types));
			String query = "SELECT * FROM configuration_properties WHERE name='type_15'";
			cursorConfig = dbManager.rawQuery(query,null);
			// Every matching row is appended. A custom label lands at index 15 or above only if
			// each earlier type_N query returned exactly one row, since missing or extra rows
			// shift later entries.
			while (cursorConfig.moveToNext()) {
				tmpTypes.add(cursorConfig.getString(cursorConfig.getColumnIndex("value")));
			}
			query = "SELECT * FROM configuration_properties WHERE name='type_16'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				tmpTypes.add(cursorConfig.getString(cursorConfig.getColumnIndex("value")));
			}
			query = "SELECT * FROM configuration_properties WHERE name='type_17'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				tmpTypes.add(cursorConfig.getString(cursorConfig.getColumnIndex("value")));
			}
			query = "SELECT * FROM configuration_properties WHERE name='type_18'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				tmpTypes.add(cursorConfig.getString(cursorConfig.getColumnIndex("value")));
			}
			query = "SELECT * FROM configuration_properties WHERE name='type_19'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				tmpTypes.add(cursorConfig.getString(cursorConfig.getColumnIndex("value")));
			}
			query = "SELECT * FROM configuration_properties WHERE name='type_20'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				tmpTypes.add(cursorConfig.getString(cursorConfig.getColumnIndex("value")));
			}
			// The static array is replaced only after all six type queries succeed, so an earlier
			// exception leaves the old list in place.
			types = new String[tmpTypes.size()];
			types = tmpTypes.toArray(types);

			query = "SELECT * FROM configuration_properties WHERE name='unit_15'";
			cursorConfig = dbManager.rawQuery(query,null);
			// If several rows match, the last one wins. With no match, the slot keeps its earlier
			// value.
			while (cursorConfig.moveToNext()) {
				customUnits[0] = cursorConfig.getString(cursorConfig.getColumnIndex("value"));
			}
			query = "SELECT * FROM configuration_properties WHERE name='unit_16'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				customUnits[1] = cursorConfig.getString(cursorConfig.getColumnIndex("value"));
			}
			query = "SELECT * FROM configuration_properties WHERE name='unit_17'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				customUnits[2] = cursorConfig.getString(cursorConfig.getColumnIndex("value"));
			}
			query = "SELECT * FROM configuration_properties WHERE name='unit_18'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				customUnits[3] = cursorConfig.getString(cursorConfig.getColumnIndex("value"));
			}
			query = "SELECT * FROM configuration_properties WHERE name='unit_19'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				customUnits[4] = cursorConfig.getString(cursorConfig.getColumnIndex("value"));
			}
			query = "SELECT * FROM configuration_properties WHERE name='unit_20'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				customUnits[5] = cursorConfig.getString(cursorConfig.getColumnIndex("value"));
			}

		}
		catch (Exception ex)  {
			ex.printStackTrace();
		}
		finally {
			dbManager.closeCursor(cursorConfig);
			dbManager.closeDb();
		}

	}
	/**
	 * Each flag getter from here on reads ordermanConfiguration directly and throws
	 * NullPointerException if it was never set.
	 */
	public boolean GetBookingsEnabled()
	{
		return ordermanConfiguration.bookings;
	}

	public boolean GetReorderPositions()
	{
		return ordermanConfiguration.reorderPositions;
	}

	public boolean GetDistrictSupport()
	{
		return ordermanConfiguration.districtSupport;
	}
	public boolean GetDirectBilling()
	{
		return ordermanConfiguration.directBilling;
	}
	public boolean GetForceDirectBilling()
	{
		return ordermanConfiguration.forceDirectBilling;
	}
	public boolean GetForceDirectBillingPrint()
	{
		return ordermanConfiguration.forceDirectBillingPrint;
	}
	public boolean GetForceVatReceipt()
	{
		return ordermanConfiguration.forceVatReceipt;
	}
	public boolean GetDirectBillingPrintOrderSlip()
	{
		return ordermanConfiguration.directBillingPrintOrderSlip;
	}
	public boolean GetFaxEnabled()
	{
		return ordermanConfiguration.enableFax;
	}

	public boolean GetUseTableOrderId()
	{
		return ordermanConfiguration.useTableOrderId;
	}
	public boolean GetUseItemColor()
	{
		return ordermanConfiguration.useItemColor;
	}
	public boolean GetDisplayRegulars()
	{
		return ordermanConfiguration.displayRegulars;
	}

	public boolean GetVATBillDefault()
	{
		return ordermanConfiguration.vatDefault;
	}

	public boolean GetCopyBillEnabled()
	{
		return ordermanConfiguration.enableCopyBill;
	}

	public boolean GetCopyBillDefault()
	{
		return ordermanConfiguration.copyBillDefault;
	}

	public boolean GetDisallowPartyMove()
	{
		return ordermanConfiguration.disallowPartyMove;
	}

	/**
	 * idx is 1-based: GetCustomerHead(1) reads element 0 of customerHead.
	 */
	public String GetCustomerHead(int idx)
	{
		return ordermanConfiguration.customerHead.get (idx - 1);
	}

	public String GetCustomerName(int idx)
	{
		return ordermanConfiguration.customerName.get(idx - 1);
	}

	public String GetCustomerUid(int idx)
	{
		return ordermanConfiguration.customerUid.get(idx - 1);
	}

	public String GetCustomerAddress()
	{
		return ordermanConfiguration.customerAddress;
	}

	public String GetCustomerPlace()
	{
		return ordermanConfiguration.customerPlace;
	}
	
	/**
	 * Plain array lookup, so an id below 0 or past the end throws ArrayIndexOutOfBoundsException.
	 */
	public String GetType(int id)
	{
		return types[id];
	}
	
	public String GetCurrencyCode()
	{
		return ordermanConfiguration.currencyCode;
	}

	public void SetCurrencyCode(String currency)
	{
		ordermanConfiguration.currencyCode = currency;
	}

	public OrdermanConfiguration GetOrdermanConfiguration() {
		return ordermanConfiguration;
	}

	/**
	 * Never returns null, because a null price level comes back as an empty string.
	 */
	public String getPriceLevel()
	{
		if (ordermanConfiguration.priceLevel == null)
			return "";
		return ordermanConfiguration.priceLevel;
	}
	
	/**
	 * Returns the first index whose label equals type, or -1 if none does. An empty string gives
	 * 14, the built-in empty label, and a null type throws NullPointerException.
	 */
	public int GetType(String type)
	{
		for (int i = 0; i < types.length; i++)
		{
			if (type.equals(types[i]))
				return i;
		}
		return -1;
	}
	
	/**
	 * Maps a type code to a quantity factor. For example, type 2 gives 0.25 and type 10 gives 6.0
	 * / 300.0 = 0.02. Codes 5 to 9 and 13 give 1.0, and codes 15 to 20 are looked up in the
	 * database. Anything else, including 14, gives 0.0. item and ctx are used only for the custom
	 * codes.
	 */
	public  double GetMultiplier(Item item, int type, Context ctx)
	{
		double retVal = 1.0;
		if (type == 0)
		{
			retVal = 1.0 / 16.0;
		}
		else if (type == 1)
		{
			retVal = 1.0 / 8.0;
		}
		else if (type == 2)
		{
			retVal = 1.0 / 4.0;
		}
		else if (type == 3)
		{
			retVal = 1.0 / 2.0;
		}
		else if (type == 4)
		{
			retVal = 3.0 / 4.0;
		}
		else if ((type == 5) || (type == 6) || (type == 7) || (type == 8)  || (type == 9))
		{
			retVal = 1.0;
		}
		else if (type == 10)
		{
			retVal = 6.0 / 300.0;
		}
		else if (type == 11)
		{
			retVal = 12.0 / 300.0;
		}
		else if (type == 12)
		{
			retVal = 1.0 / 10.0;
		}
		else if (type == 13)
		{
			retVal = 1.0;
		}
		else if (type ==15 ||type ==16||type ==17||type ==18||type ==19||type ==20)
		{
			retVal = GetCustomMultiplier(item,type,ctx);
		}
		else
		{
			retVal = 0.0;
		}

		return retVal;
	}
	
	/**
	 * Codes 15 to 20 return the custom name loaded by initializeConfig, which is null if no row
	 * was found. Code 14 and codes outside 0 to 20 return an empty string.
	 */
	public String GetUnit(int type)
	{
		String retVal = "l";
		if (type == 0)
		{
			retVal = "l";
		}
		else if (type == 1)
		{
			retVal = "l";
		}
		else if (type == 2)
		{
			retVal = "l";
		}
		else if (type == 3)
		{
			retVal = "l";
		}
		else if (type == 4)
		{
			retVal = "l";
		}
		else if (type == 5)
		{
			retVal = "l";
		}
		else if (type == 6)
		{
			retVal = "Fl";
		}
		else if (type == 7)
		{
			retVal = "St.";
		}
		else if (type == 8)
		{
			retVal = "St. kl.";
		}
		else if (type == 9)
		{
			retVal = "GV";
		}
		else if (type == 10)
		{
			retVal = "l";
		}
		else if (type == 11)
		{
			retVal = "l";
		}
		else if (type == 12)
		{
			retVal = "l";
		}
		else if (type == 13)
		{
			retVal = "g";
		}
		else if (type ==15 ||type ==16||type ==17||type ==18||type ==19||type ==20)
		{
			retVal = customUnits[type-15];
		}
		else
		{
			retVal = "";
		}
		
		return retVal;
	}
	
	/**
	 * Reads the row named mult_ plus the type code, e.g. mult_17 for type 17, and keeps the last
	 * matching value. A missing or empty value yields 0.0, and so does a value that fails to
	 * parse, through the catch.
	 */
	private double GetCustomMultiplier(Item item, int type, Context ctx )
	{
		double retVal = 0.0;
		DatabaseManager dbManager = DatabaseManager.getInstance(ctx);
		Cursor cursorConfig = null;
		try {
			dbManager.openDb();
			String query = "";
			String mult = null;
			String str = "mult_".concat(String.valueOf(type));
			query = "SELECT * FROM configuration_properties WHERE name='"+str+"'";
			cursorConfig = dbManager.rawQuery(query,null);
			while (cursorConfig.moveToNext()) {
				mult = cursorConfig.getString(cursorConfig.getColumnIndex("value"));
			}
			if (mult != null && !mult.isEmpty())
			{
				// "0" means: use the bottle size of the item
				if ("0".equals(mult))
			    {
			    	retVal = item.botsize;
					return retVal;
				}
				retVal = Double.parseDouble(mult);
				// Returning from inside try still runs the finally block, so the cursor and
				// database are closed on every path.
				return retVal;
			}

		}catch (Exception ex)
		{
			// This also catches a null item when the configured value is "0".
			ex.printStackTrace();
		}
		finally {
			dbManager.closeCursor(cursorConfig);
			dbManager.closeDb();
		}
	  return retVal;
	}
	public void setOrdermanConfiguration(OrdermanConfiguration ordermanConfiguration) {
		this.ordermanConfiguration = ordermanConfiguration;
	}
}
