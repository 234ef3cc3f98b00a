/*
 * Contract for managing Printer records: list them, add, update and delete them, and look them up.
 * Note that getPrinter takes a String id while deletePrinter and isIdExist take an int.
 */
package at.talbeno.printer.interfaces;

import at.talbeno.dto.Printer;

import java.util.List;

public interface IPrinterService
{
	List<Printer> getPrinters();
	
	boolean addPrinter(Printer p);
	
	boolean updatePrinter(Printer p);
	
	boolean deletePrinter(int id);
	
	abstract List<String> getPrinterIds();
	
	Printer getPrinter(String id);
	
	abstract boolean isIdExist(int id);
}
