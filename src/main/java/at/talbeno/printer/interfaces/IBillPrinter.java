package at.talbeno.printer.interfaces;

import at.talbeno.dto.BillHq;

import java.util.List;

/**
 * printBills returns a String; width and type are supplied on every call.
 */
public interface IBillPrinter {

    String printBills(List<BillHq> billHqList, int printerWidth, String printerType);
}
