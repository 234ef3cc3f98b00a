/*
 * Reads table layouts, regular tables and a table's maximum party from REST endpoints through
 * JsonReader. It also picks a table out of a layout that is already loaded, locally and without a
 * request.
 */
package at.talbeno.facades;

import at.talbeno.dto.Configuration;
import at.talbeno.dto.Table;
import at.talbeno.dto.TableLayoutClass;
import at.talbeno.dto.TableState;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.JsonReader;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class TableFacade {
	
	public ErrorObj GetTableLayouts()
	{		
			return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/tableLayouts");						
	}
	
	public ErrorObj GetTableLayoutObject(long id)
	{
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/tableLayouts/" + id);		
	}
	
	/**
	 * Builds the same URL as GetTableLayoutObject.
	 */
	public ErrorObj getTableLayout(long tableLayoutId) {
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/tableLayouts/" + tableLayoutId);
	}
	
	public ErrorObj GetRegulars() 
	{
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/tables/regulars" );
	}

	public static ErrorObj GetMaxParty(long tableId) throws JsonParseException, JsonMappingException, IOException
	{
		return JsonReader.readJsonFromUrl(Configuration.baseRestUrl + "/tables/" + tableId + "/maxParty" );
	}

	/**
	 * Scans every table state without stopping early, so if several states hold the same table id
	 * the last one wins; returns null when none matches.
	 */
	public Table getTableFromTableLayout(TableLayoutClass tableLayoutClass, long tableID){
		Table selectedTable = null;
		
		for (TableState ts : tableLayoutClass.tableStates){
			if (ts.table.id == tableID){
				selectedTable = ts.table;
			}
		}
		
		return selectedTable;
	}

}
