/*
 * Pulls master data from the server through the facade classes, writes it into local database
 * tables, and reads some of it back. The public methods open the database through the shared
 * DatabaseManager and close it again in a finally block. Most of them insert one row per JSON
 * entry. A request counts only when its ErrorObj status equals "success" in any case and validJson
 * is set; otherwise most methods insert nothing. addGroups calls updateItems and
 * specialConfiguration for each group, and updateLayout calls updateTables for each layout, so
 * those inner calls open and close the database while the caller still holds it open. Rows are
 * only inserted here and never updated or deleted, and syncPropertiesBulk skips names that are
 * already stored.
 */
package at.talbeno.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.OrdermanConfiguration;
import at.talbeno.dto.SpecialConfigNoun;
import at.talbeno.dto.SpecialConfigPreposition;
import at.talbeno.dto.User;
import at.talbeno.facades.CustomerFacade;
import at.talbeno.facades.ItemFacade;
import at.talbeno.facades.SpecialConfigFacade;
import at.talbeno.facades.SystemFacade;
import at.talbeno.facades.TableFacade;
import at.talbeno.facades.UserFacade;
import at.talbeno.iqdroid.R;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.MapperFactory;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no sync state besides the context and the database manager, so every method fetches fresh
 * data on each call.
 */
public class MasterSyncService
{
	/**
	 * Log tag for the messages written by syncPropertiesBulk.
	 */
	private static final String TAG = MasterSyncService.class.getSimpleName();

	private final Context context;

	/**
	 * Shared by all methods. Each method opens and closes it itself, so a caller needs no setup
	 * step before calling any of them.
	 */
	private final DatabaseManager dbManager;

	public MasterSyncService(final Context context)
	{
		// Keeping only the application context means the service does not hold on to the caller's
		// shorter-lived context, such as an activity.
		this.context = context.getApplicationContext();
		dbManager = DatabaseManager.getInstance(this.context);
	}

	/**
	 * Fetches every user, maps the JSON array to User objects with the shared Jackson mapper, and
	 * inserts one Users row per user. Any exception is printed and swallowed, so a caller cannot
	 * tell a failed sync from an empty one.
	 */
	public void addUsers()
	{
		try
		{
			dbManager.openDb();

			UserFacade userFacade = new UserFacade();
			List<User> userList = null;
			ErrorObj errorObj;

			errorObj = userFacade.GetAllUsers();
			if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)
			{
				try
				{
					userList = MapperFactory.mapper.readValue(errorObj.resultString,
							new TypeReference<List<User>>()
							{
							});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// One ContentValues serves every user. This works because all four keys are put
				// again on each pass, so no value carries over from the previous user.
				ContentValues cvUsers = new ContentValues();

				for (User user : userList)
				{
					cvUsers.put("User_name", user.name);
					cvUsers.put("Mobile_password", user.mobilePassword);
					cvUsers.put("id", user.id);
					cvUsers.put("credentials", user.credentials);
					dbManager.insert("Users", null, cvUsers);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			dbManager.closeDb();
		}
	}

	/**
	 * Loads the items of one group. For each item it inserts the additions and price rows first
	 * and the item row last. Only JSONException is caught here: a missing "group", "viewGroup" or
	 * "prices" object ends the whole loop, and rows already inserted for earlier items stay.
	 */
	public void updateItems(long groupId)
	{
		ItemFacade itemFacade = new ItemFacade();
		JSONObject taxGroup;
		JSONObject viewGroup;
		JSONArray prices;
		JSONArray additionArray;
		ErrorObj errorObj;

		try
		{

			dbManager.openDb();
			errorObj = itemFacade.GetItems(groupId);
			if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)
			{
				ContentValues cvItems = new ContentValues();
				JSONArray items = new JSONArray(errorObj.resultString);

				for (int i = 0; i < items.length(); i++)
				{
					JSONObject itemObj = items.getJSONObject(i);

					// The tax group and view group are flattened into columns of the item row, and
					// optString gives "" for any missing field.
					taxGroup = itemObj.getJSONObject("group");

					String taxGroupId = taxGroup.optString("id");
					String taxGroupName = taxGroup.optString("name");
					String taxGroupEnableModifier = taxGroup.optString("enableModifiers");
					String taxGroupOrder = taxGroup.optString("order");

					viewGroup = itemObj.getJSONObject("viewGroup");

					String viewGroupId = viewGroup.optString("id");
					String groupName = viewGroup.optString("display");
					String connected = viewGroup.optString("connected");
					String groupName2 = viewGroup.optString("name");
					String grouporder = viewGroup.optString("order");
					// optBoolean gives false when the key is absent or is not a boolean.
					Boolean enableModifiers = viewGroup.optBoolean("enableModifiers");

					String id = itemObj.optString("id");
					String name = itemObj.optString("name");
					String display = itemObj.optString("display");
					String color = itemObj.optString("color");
					// optDouble yields NaN when vat is absent or not numeric.
					Double vat = itemObj.optDouble("vat");

					// One extra request per item. errorObj can be reused here because the item
					// list was already parsed into items.
					errorObj = itemFacade.getAdditions(id);

					if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)
					{
						ContentValues cvAddition = new ContentValues();
						additionArray = new JSONArray(errorObj.resultString);

						for (int s = 0; s < additionArray.length(); s++)
						{
							JSONObject additionObj = additionArray.getJSONObject(s);
							String additionId = additionObj.optString("id");
							String additionItem = additionObj.optString("name");
							cvAddition.put("item_id", id);
							cvAddition.put("item_name", name);
							cvAddition.put("id", additionId);
							cvAddition.put("name", additionItem);
							// Each addition row repeats the parent item's id and name as its link
							// back to the item.
							dbManager.insert("Item_addition", null, cvAddition);
						}
					}

					// A price entry carries twenty price levels, pr1 to pr20, plus a standard
					// value. Each entry becomes its own Price row, identified by item id and type.
					prices = itemObj.getJSONArray("prices");
					for (int j = 0; j < prices.length(); j++)
					{

						JSONObject PriceObj = prices.getJSONObject(j);
						String type = PriceObj.optString("type");
						String priceId = PriceObj.optString("id");
						String standard = PriceObj.optString("standard");
						String pr1 = PriceObj.optString("pr1");
						String pr2 = PriceObj.optString("pr2");
						String pr3 = PriceObj.optString("pr3");
						String pr4 = PriceObj.optString("pr4");
						String pr5 = PriceObj.optString("pr5");
						String pr6 = PriceObj.optString("pr6");
						String pr7 = PriceObj.optString("pr7");
						String pr8 = PriceObj.optString("pr8");
						String pr9 = PriceObj.optString("pr9");
						String pr10 = PriceObj.optString("pr10");
						String pr11 = PriceObj.optString("pr11");
						String pr12 = PriceObj.optString("pr12");
						String pr13 = PriceObj.optString("pr13");
						String pr14 = PriceObj.optString("pr14");
						String pr15 = PriceObj.optString("pr15");
						String pr16 = PriceObj.optString("pr16");
						String pr17 = PriceObj.optString("pr17");
						String pr18 = PriceObj.optString("pr18");
						String pr19 = PriceObj.optString("pr19");
						String pr20 = PriceObj.optString("pr20");

						// A fresh ContentValues is built per price entry. cvItems, by contrast, is
						// reused across items and fully overwritten on each pass.
						ContentValues cvItemPrices = new ContentValues();
						cvItemPrices.put("item_id", id);
						cvItemPrices.put("item_name", name);
						cvItemPrices.put("type", type);
						cvItemPrices.put("pr1", pr1);
						cvItemPrices.put("pr2", pr2);
						cvItemPrices.put("pr3", pr3);
						cvItemPrices.put("pr4", pr4);
						cvItemPrices.put("pr5", pr5);
						cvItemPrices.put("pr6", pr6);
						cvItemPrices.put("pr7", pr7);
						cvItemPrices.put("pr8", pr8);
						cvItemPrices.put("pr9", pr9);
						cvItemPrices.put("pr10", pr10);
						cvItemPrices.put("pr11", pr11);
						cvItemPrices.put("pr12", pr12);
						cvItemPrices.put("pr13", pr13);
						cvItemPrices.put("pr14", pr14);
						cvItemPrices.put("pr15", pr15);
						cvItemPrices.put("pr16", pr16);
						cvItemPrices.put("pr17", pr17);
						cvItemPrices.put("pr18", pr18);
						cvItemPrices.put("pr19", pr19);
						cvItemPrices.put("pr20", pr20);
						cvItemPrices.put("standard", standard);
						dbManager.insert("Price", null, cvItemPrices);
					}

					cvItems.put("group_id", viewGroupId);
					cvItems.put("group_name", groupName);
					cvItems.put("item_id", id);
					cvItems.put("item_name", name);
					cvItems.put("item_color", color);
					cvItems.put("display", display);
					cvItems.put("enableModifiers", enableModifiers);
					cvItems.put("vat", vat);
					cvItems.put("group_name2", groupName2);
					cvItems.put("grouporder", grouporder);
					cvItems.put("connected", connected);
					cvItems.put("taxGroupId", taxGroupId);
					cvItems.put("taxGroupName", taxGroupName);
					cvItems.put("taxGroupEnableModifier", taxGroupEnableModifier);
					cvItems.put("taxGroupOrder", taxGroupOrder);
					cvItems.put("description", itemObj.optString("description"));

					// The item row goes in only after its additions and prices, so a JSON error in
					// the prices leaves those rows without an Item_list row.
					dbManager.insert("Item_list", null, cvItems);
				}

			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
		{
			dbManager.closeDb();
		}
	}

	/**
	 * Returns the display value of every stored group, in the order the query returns them. On an
	 * error it returns whatever was gathered so far, which may be an empty list.
	 */
	public List<String> getGroups()
	{
		List<String> groupName = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			dbManager.openDb();
			cursor = dbManager.query("Item_groups", new String[] {"id", "name",
					"display"}, null, null, null, null, null);

			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// adds nothing.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				groupName.add(cursor.getString(cursor.getColumnIndex("display")));
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The cursor is closed before the database. cursor is still null here if openDb or
			// query threw.
			dbManager.closeCursor(cursor);
			dbManager.closeDb();
		}
		return groupName;
	}

	/**
	 * Stores every table layout and then the regulars entry in table_layout, and fetches the
	 * tables of each through updateTables. When the first request fails, nothing is opened or
	 * written.
	 */
	public void updateLayout()
	{

		TableFacade tblFacade = new TableFacade();
		ErrorObj errorObj;

		errorObj = tblFacade.GetTableLayouts();

		if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)
		{
			dbManager.openDb();

			try
			{
				ContentValues cv = new ContentValues();

				JSONArray layouts = new JSONArray(errorObj.resultString);

				for (int i = 0; i < layouts.length(); i++)
				{
					JSONObject layout = layouts.getJSONObject(i);

					// getString throws when id or name is missing. That ends the loop and also
					// skips the regulars step.
					String layoutId = layout.getString("id");
					String name = layout.getString("name");
					cv.put("id", layoutId);
					cv.put("name", name);

					dbManager.insert("table_layout", null, cv);
					// Long.parseLong needs a numeric id. A non-numeric id throws
					// NumberFormatException, which is not a JSONException, so it leaves this
					// method once finally has closed the database.
					updateTables(Long.parseLong(layoutId));
				}

				// The regulars answer is parsed directly as one JSON object with id and name.
				// Anything else throws JSONException into the catch below.
				errorObj = tblFacade.GetRegulars();
				JSONObject regulars = new JSONObject(errorObj.resultString);

				String regularsId = regulars.getString("id");
				String name = regulars.getString("name");

				// cv still holds the last layout's id and name, and both are overwritten here.
				cv.put("id", regularsId);
				cv.put("name", name);

				dbManager.insert("table_layout", null, cv);
				// For an id of 0, updateTables fetches the regulars again through GetRegulars
				// instead of getTableLayout.
				updateTables(Long.parseLong(regularsId));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			finally
			{
				dbManager.closeDb();
			}
		}
	}

	/**
	 * Fetches the tables of one layout, or of the regulars when layoutId is 0, and inserts one
	 * table_names row per entry of the tableStates array.
	 */
	public void updateTables(long layoutId)
	{

		JSONObject jsObjContainingTables = null;
		TableFacade tblFacade = new TableFacade();
		ErrorObj errorObj;
		JSONArray tableStates;

		if (layoutId == 0)
		{
			errorObj = tblFacade.GetRegulars();
		}
		else
		{
			errorObj = tblFacade.getTableLayout(layoutId);
		}

		if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)
		{
			ContentValues cv = new ContentValues();
			try
			{
				// If parsing fails, the object stays null, so the next block ends in its catch and
				// inserts nothing.
				jsObjContainingTables = new JSONObject(errorObj.resultString);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// tblId and tblPersonMax track the last table reached, so the catch can log where
			// insertion stopped. "n" means no table was reached.
			String tblId = "n";
			String tblPersonMax = "n";

			try
			{
				dbManager.openDb();

				tableStates = jsObjContainingTables.getJSONArray("tableStates");

				for (int i = 0; i <= tableStates.length() - 1; i++)
				{
					JSONObject tableState = tableStates.getJSONObject(i);

					JSONObject table = tableState.getJSONObject("table");

					String table_name = table.optString("name");
					String table_id = table.optString("id");
					String personMax = table.optString("personsMax");
					tblId = table_id;
					tblPersonMax = personMax;
					String priority = table.optString("priority");
					String active = table.optString("active");
					String smoking = table.optString("smoking");
					String remain = table.optString("remain");
					String stock = table.optString("stock");
					String promotion = table.optString("promotion");
					String type = table.optString("type");

					String tableStatus = tableState.optString("tableStatus");
					String tableOrderId = tableState.optString("orderId");

					cv.put("layout_id", layoutId);
					// table_id is stored as a number. An empty or non-numeric id throws here,
					// which stops the loop and keeps the rows inserted before it.
					cv.put("table_id", Long.parseLong(table_id));
					cv.put("name", table_name);
					// optInt gives 0 for a missing or non-numeric value. The string personMax is
					// kept only for the log line.
					cv.put("person_max", table.optInt("personsMax"));
					cv.put("priority", priority);
					cv.put("active", active);
					cv.put("smoking", smoking);
					cv.put("remain", remain);
					cv.put("stock", stock);
					cv.put("promotion", promotion);
					cv.put("type", type);
					// Both status columns start with the server's table status, and deleted starts
					// as the text "false".
					cv.put("status", tableStatus);
					cv.put("offline_status", tableStatus);
					cv.put("deleted", "false");
					cv.put("orderId", tableOrderId);
					// cv is reused, but every key is put again for each table, so no field carries
					// over.
					dbManager.insert("table_names", null, cv);
				}

			}
			catch (Exception e)
			{
				Log.e("", "Table_id : "+tblId+" | Person Max : "+tblPersonMax);
				e.printStackTrace();
			}
			finally
			{
				dbManager.closeDb();
			}
		}
	}

	/**
	 * Stores modifier words for one group in Special_configuration, tagged by type. With
	 * enableModifiers the group gets prepositions only; without it, nouns followed by
	 * prepositions. Every exception is caught inside and printed, including Jackson parse errors
	 * and a NumberFormatException from Long.parseLong.
	 */
	public void specialConfiguration(String groupId, Boolean enableModifiers) throws JsonParseException, JsonMappingException, NumberFormatException, IOException
	{
		try
		{
			dbManager.openDb();
			SpecialConfigFacade FacadeObj = new SpecialConfigFacade();
			ErrorObj errorObj;

			String groupIdSpecialConfig = groupId;

			ContentValues ContSpecConfig = new ContentValues();

			if(enableModifiers)
			{

				// groupId must parse as a long; otherwise nothing is inserted for this group.
				errorObj = FacadeObj.GetPrepositions(Long.parseLong(groupId));

				if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)
				{

					List<SpecialConfigPreposition> SpecialPrepositionList = MapperFactory.mapper.readValue(errorObj.resultString,
							new TypeReference<List<SpecialConfigPreposition>>()
							{
							});

						for (SpecialConfigPreposition specialConfigPreposition : SpecialPrepositionList)
						{
							ContSpecConfig.put("group_id", groupIdSpecialConfig);
							ContSpecConfig.put("id", specialConfigPreposition.id);

							// A null or empty name falls back to display. For example, name ""
							// with display "with" stores "with" in both columns.
							if(specialConfigPreposition.name != null && !specialConfigPreposition.name.equals(""))
							{
								ContSpecConfig.put("name", specialConfigPreposition.name);
							}
							else
							{
								ContSpecConfig.put("name", specialConfigPreposition.display);
							}

							ContSpecConfig.put("display", specialConfigPreposition.display);
							ContSpecConfig.put("position", specialConfigPreposition.position);
							ContSpecConfig.put("type", "preposition");
							// ContSpecConfig is shared by every loop in this method. Each row puts
							// all six keys again, so no value carries over between rows.
							dbManager.insert("Special_configuration", null, ContSpecConfig);
						}

				}

			}

			else
			{

				// Nouns are inserted before prepositions, so they come first in insertion order.
				errorObj = FacadeObj.GetNouns(Long.parseLong(groupId));

				if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)
				{

					List<SpecialConfigNoun> SpecialConfigNounList = MapperFactory.mapper.readValue(errorObj.resultString,
								new TypeReference<List<SpecialConfigNoun>>()
								{
								});

						for (SpecialConfigNoun specialConfigNoun : SpecialConfigNounList)
						{
							ContSpecConfig.put("group_id", groupIdSpecialConfig);
							ContSpecConfig.put("id", specialConfigNoun.id);
							if(specialConfigNoun.name != null && !specialConfigNoun.name.equals(""))
							{
								ContSpecConfig.put("name", specialConfigNoun.name);
							}
							else
							{
								ContSpecConfig.put("name", specialConfigNoun.display);
							}
							ContSpecConfig.put("display", specialConfigNoun.display);
							ContSpecConfig.put("position", specialConfigNoun.position);
							ContSpecConfig.put("type", "noun");
							dbManager.insert("Special_configuration", null, ContSpecConfig);
						}

				}

				// A second request for this group. Its result is handled exactly like the
				// enableModifiers branch above.
				errorObj = FacadeObj.GetPrepositions(Long.parseLong(groupId));

				if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)
				{

					List<SpecialConfigPreposition> SpecialPrepositionList = MapperFactory.mapper.readValue(errorObj.resultString,
							new TypeReference<List<SpecialConfigPreposition>>()
							{
							});

						for (SpecialConfigPreposition specialConfigPreposition : SpecialPrepositionList)
						{
							ContSpecConfig.put("group_id", groupIdSpecialConfig);
							ContSpecConfig.put("id", specialConfigPreposition.id);

							if(specialConfigPreposition.name != null && !specialConfigPreposition.name.equals(""))
							{
								ContSpecConfig.put("name", specialConfigPreposition.name);
							}
							else
							{
								ContSpecConfig.put("name", specialConfigPreposition.display);
							}

							ContSpecConfig.put("display", specialConfigPreposition.display);
							ContSpecConfig.put("position", specialConfigPreposition.position);
							ContSpecConfig.put("type", "preposition");
							dbManager.insert("Special_configuration", null, ContSpecConfig);
						}
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		finally
		{
			dbManager.closeDb();
		}
	}

	/**
	 * Fetches a fixed list of properties one request at a time and inserts a name/value row for
	 * each into configuration_properties. A failed request still inserts a row with a fallback
	 * value. Only an exception stops the method midway, and rows written before it stay.
	 */
	public void addConfigProperties()
	{
		try
		{
			dbManager.openDb();
			SystemFacade FacadeObj = new SystemFacade();
			ErrorObj errorObj;
			ContentValues ContConfigProp = new ContentValues();

			// The type_, unit_ and mult_ properties for 15 to 20 all fall back to an empty string
			// through propertyValue.
			errorObj = FacadeObj.GetProperty("type_15");
			ContConfigProp.put("name", "type_15");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("type_16");
			ContConfigProp.put("name", "type_16");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("type_17");
			ContConfigProp.put("name", "type_17");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("type_18");
			ContConfigProp.put("name", "type_18");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("type_19");
			ContConfigProp.put("name", "type_19");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("type_20");
			ContConfigProp.put("name", "type_20");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("unit_15");
			ContConfigProp.put("name", "unit_15");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("unit_16");
			ContConfigProp.put("name", "unit_16");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("unit_17");
			ContConfigProp.put("name", "unit_17");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("unit_18");
			ContConfigProp.put("name", "unit_18");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("unit_19");
			ContConfigProp.put("name", "unit_19");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("unit_20");
			ContConfigProp.put("name", "unit_20");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("mult_15");
			ContConfigProp.put("name", "mult_15");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("mult_16");
			ContConfigProp.put("name", "mult_16");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("mult_17");
			ContConfigProp.put("name", "mult_17");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("mult_18");
			ContConfigProp.put("name", "mult_18");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("mult_19");
			ContConfigProp.put("name", "mult_19");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("mult_20");
			ContConfigProp.put("name", "mult_20");
			ContConfigProp.put("value",
					propertyValue(errorObj, ""));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("android_debug");
			String androidDebug = null;

			// Same check as propertyValue, written out here because this fallback is "off". For
			// example, an answer of "on" with its quotes stores on.
			if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson && errorObj.resultString.length() > 1)
			{
				androidDebug = errorObj.resultString.substring(1, errorObj.resultString.length() - 1);
			}
			else
			{
				androidDebug = "off";
			}

			ContConfigProp.put("name", "android_debug");
			ContConfigProp.put("value", androidDebug);
			dbManager.insert("configuration_properties", null, ContConfigProp);

			// A failed request stores no password (null), as "" would open the admin entry
			// without a PIN.
			errorObj = FacadeObj.GetProperty("password");
			ContConfigProp.put("name", "password");
			ContConfigProp.put("value",
					propertyValue(errorObj, null));
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("enable_android_offline_mode");
			String androidOfflineEnable = null;

			// Falls back to "0" rather than to an empty string.
			if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson && errorObj.resultString.length() > 1)
			{
				androidOfflineEnable = errorObj.resultString.substring(1, errorObj.resultString.length() - 1);
			}
			else
			{
				androidOfflineEnable = "0";
			}

			ContConfigProp.put("name", "enable_android_offline_mode");
			ContConfigProp.put("value", androidOfflineEnable);
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("enable_application_update");
			String enableUpdateVersion = null;

			// Also falls back to "0".
			if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson && errorObj.resultString.length() > 1)
			{
				enableUpdateVersion = errorObj.resultString.substring(1, errorObj.resultString.length() - 1);
			}
			else
			{
				enableUpdateVersion = "0";
			}

			ContConfigProp.put("name", "enable_application_update");
			ContConfigProp.put("value", enableUpdateVersion);
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("options");
			String options = null;

			// options, pda_stammk and oman_tables_orderid fall back to an empty string, which
			// matches propertyValue(errorObj, "").
			if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson && errorObj.resultString.length() > 1)
			{
				options = errorObj.resultString.substring(1, errorObj.resultString.length() - 1);
			}
			else
			{
				options = "";
			}

			ContConfigProp.put("name", "options");
			ContConfigProp.put("value", options);
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("pda_stammk");
			String pdaStammk = null;

			if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson && errorObj.resultString.length() > 1)
			{
				pdaStammk = errorObj.resultString.substring(1, errorObj.resultString.length() - 1);
			}
			else
			{
				pdaStammk = "";
			}

			ContConfigProp.put("name", "pda_stammk");
			ContConfigProp.put("value", pdaStammk);
			dbManager.insert("configuration_properties", null, ContConfigProp);

			errorObj = FacadeObj.GetProperty("oman_tables_orderid");
			String tableOrderid = null;

			if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson && errorObj.resultString.length() > 1)
			{
				tableOrderid = errorObj.resultString.substring(1, errorObj.resultString.length() - 1);
			}
			else
			{
				tableOrderid = "";
			}

			ContConfigProp.put("name", "oman_tables_orderid");
			ContConfigProp.put("value", tableOrderid);
			dbManager.insert("configuration_properties", null, ContConfigProp);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			dbManager.closeDb();
		}
	}

	/**
	 * A property answers a JSON string literal, e.g. "de"; its first and last character are cut.
	 * A failed request or an answer too short to be one gives fallback instead.
	 */
	private static String propertyValue(ErrorObj errorObj, String fallback)
	{
		String result = errorObj.resultString;
		// The length check keeps substring valid: a one-character answer would call substring(1,
		// 0), which throws. A quoted de of length 4 gives substring(1, 3), which is de.
		if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson && result.length() > 1)
		{
			return result.substring(1, result.length() - 1);
		}
		return fallback;
	}

	/**
	 * Fetches all customers and inserts one Customer row for each, with optString storing "" for
	 * any absent field.
	 */
	public void addCustomer()
	{

		JSONObject jsnObj = null;
		JSONArray customers = null;
		ErrorObj errorObj;

		try
		{
			dbManager.openDb();
			CustomerFacade cstFacade = new CustomerFacade();
			errorObj = cstFacade.GetCustomer();

			if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)
			{
				ContentValues cvcustomer = new ContentValues();

				try
				{
					customers = new JSONArray(errorObj.resultString);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				for (int i = 0; i < customers.length(); i++)
				{
					try
					{
						jsnObj = customers.getJSONObject(i);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					String name1 = jsnObj.optString("name1");
					String name2 = jsnObj.optString("name2");
					String company = jsnObj.optString("company");
					String address = jsnObj.optString("address");
					String postalcode = jsnObj.optString("postalCode");
					String city = jsnObj.optString("city");
					String country = jsnObj.optString("country");
					String id = jsnObj.optString("id");

					cvcustomer.put("name1", name1);
					cvcustomer.put("name2", name2);
					cvcustomer.put("company", company);
					cvcustomer.put("address", address);
					cvcustomer.put("postalcode", postalcode);
					cvcustomer.put("city", city);
					cvcustomer.put("country", country);
					cvcustomer.put("id", id);
					dbManager.insert("Customer", null, cvcustomer);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			dbManager.closeDb();
		}
	}

	/**
	 * Stores the raw configuration JSON, the mobile password and an "online" server status in one
	 * OrdermanConfiguration row, which setOrdermanConfiguration reads back.
	 */
	public void addOrdermanConfiguration()
	{

		ErrorObj errorObj;

		try
		{
			dbManager.openDb();
			SystemFacade systemFacade = new SystemFacade();
			errorObj = systemFacade.GetOrdermanConfiguration();

			// The configuration text is stored as returned, whatever the request's status.
			String OrdermanConfigurationJson = errorObj.resultString;

			ContentValues cvOrdermanConfigurationJson = new ContentValues();
			cvOrdermanConfigurationJson.put("OrdermanConfigurationJson", OrdermanConfigurationJson);

			errorObj = systemFacade.GetProperty("mobile_passwd");

			// An unavailable mobile_passwd is stored as an empty string.
			String mobilePasswd = propertyValue(errorObj, "");

			cvOrdermanConfigurationJson.put("mobilePassword", mobilePasswd);
			cvOrdermanConfigurationJson.put("server_status", "online");
			dbManager.insert("OrdermanConfiguration", null, cvOrdermanConfigurationJson);
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			dbManager.closeDb();
		}
	}

	/**
	 * Reads the stored configuration JSON back and maps it to an OrdermanConfiguration. Any
	 * exception leaves the result null.
	 */
	public OrdermanConfiguration setOrdermanConfiguration()
	{

		OrdermanConfiguration ordermanConfiguration = null;
		String ordermanConfigurationJson = null;
		Cursor cursor = null;

		try
		{
			dbManager.openDb();
			cursor = dbManager.query("OrdermanConfiguration", new String[] {"ordermanConfigurationJson"},
					null, null, null, null, null);

			// Each row overwrites the previous value, so with several rows the last one the cursor
			// returns is used.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				ordermanConfigurationJson = cursor.getString(cursor.getColumnIndex("ordermanConfigurationJson"));
			}

			ordermanConfiguration = MapperFactory.mapper.readValue(ordermanConfigurationJson, OrdermanConfiguration.class);

		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			dbManager.closeCursor(cursor);
			dbManager.closeDb();
		}

		return ordermanConfiguration;

	}

	/**
	 * Fetches every item group and, for each one, inserts an Item_groups row and then loads its
	 * items and its special configuration. Failures in specialConfiguration are caught per group,
	 * so the loop moves on to the next group.
	 */
	public void addGroups()
	{
		JSONArray groupArray = null;
		ItemFacade itemFacade = new ItemFacade();
		ErrorObj errorObj;
		errorObj = itemFacade.getGroups();
		try
		{
			dbManager.openDb();
			if (errorObj.status.equalsIgnoreCase("success") && errorObj.validJson)
			{
				ContentValues cvlabel = new ContentValues();

				groupArray = new JSONArray(errorObj.resultString);

				for (int i = 0; i < groupArray.length(); i++)
				{
					JSONObject groupObj = groupArray.getJSONObject(i);

					String id = groupObj.optString("id");
					String name = groupObj.optString("name");
					String display = groupObj.optString("display");
					Boolean enableModifiers = groupObj.optBoolean("enableModifiers");

					cvlabel.put("id", id);
					cvlabel.put("name", name);
					// Any <br> markup is stripped from the display text, so "Hot<br>Drinks"
					// becomes "HotDrinks".
					cvlabel.put("display", display.replace("<br>", ""));
					cvlabel.put("enableModifiers", enableModifiers);
					dbManager.insert("Item_groups", null, cvlabel);
					// Long.parseLong throws on a non-numeric id. That is not a JSONException, so
					// it leaves this method once finally has run.
					updateItems(Long.parseLong(id));

					try
					{
						// enableModifiers chooses which word lists this group gets.
						specialConfiguration(id, enableModifiers);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
		{
			dbManager.closeDb();
		}
	}

	/**
	 * Requests the property names listed in the requiredProperties resource in batches and inserts
	 * each returned name/value pair into the properties table. It returns true only after every
	 * batch is stored. A null or "null" answer, an unreachable server, or any exception during a
	 * batch returns false at once, and rows from earlier batches stay. The finally block closes
	 * the cursor and database and logs the counters on every exit.
	 */
	public boolean syncPropertiesBulk(Context context)
	{
		dbManager.openDb();
		int total, added, updated, failed;
		added = updated = failed = 0;
		total = 0;
		List<JSONArray> bulkPropertiesList;
		String propertyName;
		SystemFacade systemFacade = new SystemFacade();
		ErrorObj errorObj;
		Cursor cursor = null;
		JSONObject propertyJson;
		JSONArray responseJsonArray;
		JSONArray propertiesArray;
		String[] listRequiredProperties;
		String response = "";
		try
		{
			// The resource array fixes which properties are requested and in what order.
			listRequiredProperties = context.getResources().getStringArray(R.array.requiredProperties);
			// The table is created here if absent, so the duplicate lookup below has a table to
			// query on a first run.
			dbManager.execSQL("CREATE TABLE IF NOT EXISTS properties (name TEXT,value TEXT,override BOOLEAN,hidden INTEGER);");

			total = listRequiredProperties.length;
			bulkPropertiesList = new ArrayList<JSONArray>();

			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < total; i++)
			{
				jsonArray.put(listRequiredProperties[i]);
				// split the property names into batches for the bulk request
				if (i != 0 && i % 49 == 0)
				{
					// A batch is flushed after the names at index 49, 98, 147 and so on, so the
					// first batch holds 50 names and each later one 49. For example, 120 names
					// give batches of 50, 49 and 21.
					bulkPropertiesList.add(jsonArray);
					jsonArray = new JSONArray();
				}
			}

			// Adds the leftover names. When the count ends exactly on a flush, this is skipped and
			// no empty batch is sent; for example, 99 names end on the flush at index 98.
			if (jsonArray.length() != 0)
			{
				bulkPropertiesList.add(jsonArray);
			}

			for (int i = 0; i < bulkPropertiesList.size(); i++)
			{
				ContentValues content = new ContentValues();
				try
				{
					propertiesArray = bulkPropertiesList.get(i);
					JSONObject jsonObj = new JSONObject();
					// The request body is a JSON object whose property_names field holds the batch
					// array.
					jsonObj.put("property_names", propertiesArray);
					errorObj = systemFacade.getPropertiesBulk(jsonObj);
					if (errorObj.resultString == null || errorObj.resultString.equals("null"))
					{
						Log.e(TAG, "syncPropertiesBulk() - ERROR : get null response.");
						return false;
					}
					else if (!errorObj.status.equalsIgnoreCase("success")
							&& errorObj.resultString.equalsIgnoreCase("error"))
					{
						// A failed status counts as unreachable only when the result text is
						// "error". Any other failed answer goes on to parsing, and a parse error
						// lands in the catch below.
						Log.e(TAG, "syncPropertiesBulk() - ERROR : Server not reachable.");
						return false;
					}

					// The answer must be a JSON array of objects that each have a name and a
					// value.
					responseJsonArray = new JSONArray(errorObj.resultString);

					for (int j = 0; j < responseJsonArray.length(); j++)
					{
						propertyJson = responseJsonArray.getJSONObject(j);
						// Names are lowercased and trimmed before the lookup and insert, so " Foo"
						// and "foo" map to the same row.
						propertyName = propertyJson.getString("name").toLowerCase().trim();

						cursor = dbManager.rawQuery("SELECT * FROM properties WHERE name = ?", new String[] {propertyName});
						// A name already in the table keeps its stored value. Only new names are
						// inserted and counted in added.
						if (cursor.getCount() > 0)
						{
							Log.e(TAG, "syncPropertiesBulk() duplicate property : " + propertyName);
						}
						else
						{
							content.put("name", propertyName);
							content.put("value", propertyJson.getString("value"));
							// Every row inserted here gets override set to true.
							content.put("override", true);

							dbManager.insert("properties", null, content);

							added++;
						}
						// The cursor is closed per name, because a new one is opened for each
						// lookup.
						cursor.close();
					}

				}
				catch (Exception e)
				{
					Log.e(TAG, "syncPropertiesBulk() - Failed to get bulk properties [" + response
							+ "] Exception : " + e.toString());
					e.printStackTrace();
					return false;
				}
			}

			// Returning from inside try still runs finally, so the database is closed and the
			// counters are logged.
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "syncPropertiesBulk() - " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			dbManager.closeCursor(cursor);
			dbManager.closeDb();
			Log.i(TAG,"syncPropertiesBulk() - total : " + total);
			Log.i(TAG,"syncPropertiesBulk() - added : " + added);
			Log.i(TAG,"syncPropertiesBulk() - updated : " + updated);
			Log.i(TAG,"syncPropertiesBulk() - failed : " + failed);
		}
		// Reached only when the outer catch handled an exception, such as the resource lookup
		// failing.
		return false;
	}

}
