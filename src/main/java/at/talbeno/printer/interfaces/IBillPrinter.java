package at.talbeno.printer.interfaces;

import at.talbeno.dto.BillHq;

import java.util.List;

/**
 * printBills returns a String; copies and sender IP are supplied on every call.
 */
public interface IBillPrinter {

    String printBills(List<BillHq> billHqList, int numberOfCopies, String senderIp);
}
