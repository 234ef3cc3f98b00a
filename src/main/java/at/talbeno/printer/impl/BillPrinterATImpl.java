/*
 * Prints bills as receipts on the default Bluetooth POS printer, laying out fixed-width text
 * columns and VAT summaries from bill data and system properties. printBills loads the VAT
 * identifier map and currency code into fields, then calls printComBill once per bill per copy.
 * printComBill opens the printer and prints, in order, the header, customer block, positions,
 * sums, VAT table, footer and the security QR code. The three VAT maps it creates are passed
 * through the helpers: printPositions fills the VAT and net buckets, printSums adjusts them, and
 * printVAT derives gross from them.
 */
package at.talbeno.printer.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import at.talbeno.dto.BillHq;
import at.talbeno.dto.BillPositionHq;
import at.talbeno.dto.BillType;
import at.talbeno.dto.CancellationStatus;
import at.talbeno.dto.Customer;
import at.talbeno.dto.Printer;
import at.talbeno.dto.Table;
import at.talbeno.dto.VoucherType;
import at.talbeno.printer.POSPrinter;
import at.talbeno.printer.interfaces.IBillPrinter;
import at.talbeno.printer.interfaces.IPrinterService;
import at.talbeno.services.SystemService;
import at.talbeno.util.CardUtil;
import at.talbeno.util.I18nServiceImpl;
import at.talbeno.util.StringUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call to printBills overwrites the shared fields currCode and vatIdentifiers, so one
 * instance should not print for two callers at once.
 */
public class BillPrinterATImpl implements IBillPrinter {

    private static final String TAG = BillPrinterATImpl.class.getSimpleName();
	private final boolean legacyMode = false;

	private final Context context;
	private final I18nServiceImpl i18nService;
	private final SystemService systemService;
	private final IPrinterService printerService;
	private final SystemService securityService;

	/**
	 * Set by printBills before any bill is printed and read by every helper that formats amounts
	 * or prints the currency label.
	 */
	private String currCode;

    /**
     * Maps a VAT rate to the short marker printed beside each position and in the VAT table, for
     * example a rate of 10.0 to its identifier string; set together with currCode in printBills.
     */
    private Map<Double, String> 	vatIdentifiers;

	/**
	 * All services are fetched through their getInstance accessors, so the printer shares their
	 * configuration with the rest of the app.
	 */
	public BillPrinterATImpl(Context context) {
		this.context = context;
		this.i18nService = I18nServiceImpl.getInstance(context);
		this.systemService = SystemService.getInstance(context);
		this.printerService = PrinterServiceImpl.getInstance(context);
		this.securityService = SystemService.getInstance(context);
	}

	@Override
	public String printBills(List<BillHq> bills, int copies, String ip) {

        // These must be loaded before printComBill runs, since position lines and sums read both
        // fields.
        vatIdentifiers = systemService.getVatRateIdentifiers();
        currCode = systemService.getCurrencyCode();
		boolean response;
		boolean failToPrint = false;
		try {
			// Copies form the outer loop, so with two bills and copies = 2 the order is bill A,
			// bill B, bill A, bill B.
			for (int copy = 0; copy < copies; copy++) {
				for (int i = 0; i < bills.size(); i++) {
					response = printComBill(bills.get(i), ip);
					// A failed bill only sets the flag; the remaining bills and copies are still
					// attempted.
					if (response == false) {
						failToPrint = true;
					}
				}
			}
			if (failToPrint) {
				return "Print Failed.";
			} else {
				return "Print Successful.";
			}
		} catch (Exception e) {
			Log.e(TAG, "printBills() - " + e.toString());
			return "Print Failed.";
		}
	}

	/**
	 * Prints a single bill on the default printer.
	 *
	 * @return true for success
	 */
	private boolean printComBill(BillHq bill, String ip) {
		// Returns true only when every step through close has run; any exception is logged and
		// turns into false instead of propagating to printBills.
		POSPrinter POSPrinter = null;

		try {

			// Three parallel maps keyed by VAT rate: VAT amount, net amount, and gross (filled
			// later by printVAT). LinkedHashMap keeps the order from getVATRates, which is the
			// order of the VAT lines on the slip.
			LinkedHashMap<Double, Double> vat = new LinkedHashMap<>();
			LinkedHashMap<Double, Double> vatNet = new LinkedHashMap<>();
			LinkedHashMap<Double, Double> vatGross = new LinkedHashMap<>();

			// Every configured rate starts at 0.0 so the get-then-put additions in printPositions
			// and printSums never read a missing bucket for these rates.
			for (double vatRate : systemService.getVATRates()) {
				vat.put(vatRate, 0.0);
				vatNet.put(vatRate, 0.0);
				vatGross.put(vatRate, 0.0);
			}

			// When vat0 is on, the zero rate also gets a line in the sums and the VAT table;
			// otherwise rate 0 is skipped there.
			boolean vat0 = systemService.getProperty("vat0").equals("on");

			Table table;
			// A bill without a table, or with an unnamed table, prints an empty table name rather
			// than failing.
			if (bill.table != null && bill.table.name != null) {
				table = bill.table;
			} else {
				table = new Table();
				table.name = "";
			}
			String tablename = table.name;

			SimpleDateFormat timeDateFormatter = systemService.getDateTimeFormat();
			// billingDate is dereferenced here, so a bill without it ends in the general catch and
			// returns false.
			String billdate = timeDateFormatter.format(bill.billingDate.getTime());

			Printer defaultPrinter = printerService.getPrinter(null);

			POSPrinter = new POSPrinter();

            // The printer is reached through the Bluetooth address stored on the printer returned
            // by getPrinter(null); a connection failure lands in the ConnectException branch.
            POSPrinter.connectBtPrinter(defaultPrinter.btAddress);

			// The header is printed before the first init call, so it starts with whatever state
			// the fresh connection has, and init then resets formatting for the body.
			printHeader(bill, POSPrinter);

			POSPrinter.init();
			POSPrinter.printLine("-");

			/* Draw table and bill number */
			POSPrinter.setFont(1);
			POSPrinter.setAlignment("LEFT");
			POSPrinter.println("");
			printCustomer(bill, POSPrinter);

			POSPrinter.setFont(1);
            // The register ID line appears only for bills that carry cash register security data.
            if (null != bill.cashRegisterSecurity)
                POSPrinter.println(i18nService.getString("Terminal.RegisterId") + ":" + bill.cashRegisterSecurity.registerId);
			// VAT bills show the bill number with the date; other bills show only the date.
			if (bill.vatBill) {
				POSPrinter.println(i18nService.getString("Bill.Number") + " " + bill.number + ", " + billdate);

			} else {
				POSPrinter.println(i18nService.getString("Date") + ": " + billdate);
			}

			String tablestring = "";

			// The parts are appended as they are enabled, so with bill_table off and bill_partie
			// on the line starts with ", " followed by the party label.
			if (systemService.getProperty("bill_table").equals("on")) {
				tablestring = tablename;
			}

			if (systemService.getProperty("bill_partie").equals("on")) {
				tablestring += ", " + i18nService.getString("Party") + " " + bill.party;
			}

			if (systemService.getProperty("bill_servicename").equals("on")) {
				tablestring += ", " + bill.user;
			}

			POSPrinter.println(tablestring);
			POSPrinter.println("");

			/* Position list */
			POSPrinter.init();

			// 42 is the character width used for right-aligned lines on the slip; the position
			// columns also add up to it.
			int length = 42;
			String currencyString = MessageFormat.format(i18nService.getString("Bill.Amounts_In_Currency"), currCode);
			POSPrinter.println(StringUtils.prependSpaces(currencyString, length));

			// The positions total is the sum of unit price times count before discounts and
			// extras; printSums builds the printed totals on top of it.
			double price_total = printPositions(bill, POSPrinter, vat, vatNet, vatGross);
			printSums(bill, POSPrinter, price_total, vat, vatNet, vatGross, vat0, true, bill.getTotal());
			POSPrinter.setFont(1);

			POSPrinter.feed(1);
			// printVAT must run after printSums, because printSums scales the VAT and net buckets
			// for percentage discounts and credits.
			printVAT(bill, POSPrinter, vat, vatNet, vatGross, vat0);
			POSPrinter.feed(1);

			printFooter(bill, POSPrinter, true);

			if (bill.cancelled == 1) {
				POSPrinter.setAlignment("LEFT");
				POSPrinter.println(i18nService.getString("CancellationReason") + " : " + bill.cancellationReason);
			}

			// Reference bill, device-failure notice and QR code are printed only for bills with
			// cash register security data.
			if (bill.cashRegisterSecurity != null) {

				if (bill.adjustmentBill == 1) {
					POSPrinter.setAlignment("LEFT");
					POSPrinter.println(i18nService.getString("ReferenceBill") + " : " + bill.refBillNum);
				}

				if (bill.cashRegisterSecurity.isSignatureDeviceDamage) {
					POSPrinter.feed(1);
					POSPrinter.setAlignment("CENTER");
					POSPrinter.println(i18nService.getString("SmartCard.DeviceFailed"));
				}

				// The QR code is built from the security data at size 150 and is printed only when
				// CardUtil returns a bitmap.
				Bitmap qr = CardUtil.getQRCode(bill.cashRegisterSecurity, 150);

				if (qr != null) {
					POSPrinter.setAlignment("CENTER");
					POSPrinter.printBitmap(qr);
				}
			}

			// Finish sequence: feed paper, cut, pulse, flush and close, in this order, so the cut
			// comes after the last printed line.
			POSPrinter.feed(3);
			POSPrinter.cut();
			POSPrinter.pulse("0", "0");
			POSPrinter.flush();
			POSPrinter.close();

			POSPrinter = null;

			return true;

        } catch (SecurityException e) {
            Log.e(TAG, "printCurrentOrder() - " + e.toString());
        } catch (ConnectException ce) {
			Log.e(TAG, "printComBill() - " + ce.toString());

			try {
				POSPrinter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			POSPrinter = null;

		} catch (Exception e) {
		    Log.e(TAG, "printComBill() - " + e.toString());
			e.printStackTrace();

			try {
				POSPrinter.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			POSPrinter = null;
		}
		return false;
	}

	/**
	 * The bill's company number only takes effect when the vatsplit option is enabled: company 1
	 * replaces just the header text, while companies 2 and 3 replace name, UID, head and header
	 * with their own properties.
	 */
	private void printHeader(BillHq bill, POSPrinter POSPrinter) throws ConnectException, IOException {
		String nametoprint = systemService.getProperty("customer_name");
		String uidtoprint = systemService.getProperty("customer_uid");
		String headtoprint = systemService.getProperty("customer_head");
		String headertoprint = systemService.getProperty("bill_header");
		String billTitle = systemService.getProperty("bill_title");
		if (systemService.optionEnabled("vatsplit")) {
			if (bill.company == 1) {
				headertoprint = systemService.getProperty("bill1_header");
			}

			else if (bill.company == 2) {
				nametoprint = systemService.getProperty("customer_name2");
				uidtoprint = systemService.getProperty("customer_uid2");
				headtoprint = systemService.getProperty("customer_head2");
				headertoprint = systemService.getProperty("bill2_header");
			}

			else if (bill.company == 3) {
				nametoprint = systemService.getProperty("customer_name3");
				uidtoprint = systemService.getProperty("customer_uid3");
				headtoprint = systemService.getProperty("customer_head3");
				headertoprint = systemService.getProperty("bill3_header");
			}
		}

		// Any cancellation status other than NONE puts a centered cancelled banner at the top of
		// the slip.
		if (bill.cancellationStatus != CancellationStatus.NONE) {
            POSPrinter.setAlignment("CENTER");
            POSPrinter.setFont(1);
            POSPrinter.setHeight(1);
            POSPrinter.println("***" + i18nService.getString("Bill.Canceled") + "***");
        }

		// A non-VAT bill is printed as a consumption slip when konsumationsbon is anything other
		// than "off": it gets only the slip title and none of the logo, business name, address,
		// UID or header text below.
		if (!systemService.getProperty("konsumationsbon").equals("off") && !bill.vatBill) {
			POSPrinter.setHeight(1);
			POSPrinter.setAlignment("CENTER");
			POSPrinter.println(i18nService.getString("Bill.Consumation_Slip"));
		} else {
			POSPrinter.init();

			// An empty bill_title skips the title line; after a title, init resets the larger font
			// before the logo.
			if (!billTitle.equals("")) {
				POSPrinter.setAlignment("CENTER");
				POSPrinter.setFont(1);
				POSPrinter.setHeight(1);
				POSPrinter.println(billTitle);
				POSPrinter.init();
			}

			POSPrinter.setAlignment("CENTER");

			if (systemService.getProperty("bill_logo").equals("on")) {
				POSPrinter.printLogo();
			}

			POSPrinter.println("");

			POSPrinter.setAlignment("CENTER");
			POSPrinter.setFont(1);
			POSPrinter.setHeight(1);

			// Head and name print only when enabled, but the UID line prints whenever the selected
			// UID is non-empty.
			if (systemService.getProperty("bill_head1").equals("on")) {
				POSPrinter.println(headtoprint);
			}
			POSPrinter.init();
			POSPrinter.setAlignment("CENTER");
			POSPrinter.println("");

			if (systemService.getProperty("bill_head2").equals("on")) {
				POSPrinter.println(nametoprint);
			}

			// The address block prints unless bill_address is exactly "off".
			if (!systemService.getProperty("bill_address").equals("off")) {
				POSPrinter.println(systemService.getProperty("customer_address"));
				POSPrinter.println(systemService.getProperty("customer_place"));
			}

			if (uidtoprint != null && uidtoprint.length() > 0) {
				POSPrinter.println("UID: " + uidtoprint);
			}

			if (!headertoprint.equals("")) {
				POSPrinter.setAlignment("CENTER");
				POSPrinter.setEncoding("PC850");
                POSPrinter.feed(1);
				// The regex matches a literal backslash-r-backslash-n sequence in the stored text
				// and replaces it with the platform line separator, so a header configured on one
				// line can span several printed lines.
				POSPrinter.println(headertoprint.replaceAll("\\\\r\\\\n",
						System.getProperty("line.separator")));
			}
		}
	}

	/**
	 * Prints the customer block only when the bill has a customer with an id of 0 or more; an id
	 * of -1 means no customer is printed.
	 */
	private void printCustomer(BillHq bill, POSPrinter POSPrinter) throws ConnectException, IOException {
		if (bill.customer != null && bill.customer.id > -1) {
			Customer customer = bill.customer;

			// Both the large and extra-large options reset formatting, and only extra-large also
			// raises the height; the trailing init at the end of the block restores normal size.
			if (systemService.getProperty("bill_customerlarge").equals("on")) {
				POSPrinter.init();
			}
			if (systemService.getProperty("bill_customerxl").equals("on")) {
				POSPrinter.init();
				POSPrinter.setHeight(1);
			}
			if (systemService.getProperty("bill_customerid").equals("on")) {
				POSPrinter.println(i18nService.getString("Bill.Customer_Id") + ": " + customer.id);
			}
			if (customer.form != null && customer.form.length() > 0)
				POSPrinter.println(customer.form);
			if (customer.company != null && customer.company.length() > 0)
				POSPrinter.println(customer.company);

			// Name
			StringBuilder name = new StringBuilder();
			if (customer.title != null) {
				name.append(customer.title);
				name.append(' ');
			}
			if (customer.name2 != null) {
				name.append(customer.name2);
				name.append(' ');
			}
			if (customer.name1 != null)
				name.append(customer.name1);

			POSPrinter.println(name.toString());

			// A missing address still prints an empty line, so the layout below keeps the same
			// vertical position.
			if (customer.address == null)
				POSPrinter.println("");
			else
				POSPrinter.println(customer.address);

			String city = "";
			if (customer.postalCode != null)
				city += customer.postalCode + " ";


			if (customer.city != null)
				city += customer.city;

			POSPrinter.println(city);

			String p_uid = "";
			if (customer.uid != null) {
				p_uid = customer.uid;
			}

			// A country code whose lookup returns the key itself is treated as untranslated and
			// printed as the country_at text instead; for a known code the key is looked up again.
			if (customer.country != null) {
				String p_country;

				String key = "country_" + customer.country;
				String country = i18nService.getString(key);

				if (country.equals(key)) {
					p_country = i18nService.getString("country_at");
				} else {
					p_country = i18nService.getString("country_" + customer.country);
				}

				POSPrinter.println(p_country);
			}

			if (!p_uid.equals("")) {
				POSPrinter.println(i18nService.getString("Bill.VAT_Id") + ": " + p_uid);
			}

			// The phone line is printed even when tel is null, as the string concatenation renders
			// it as "null".
			if (systemService.getProperty("bill_customerphone").equals("on")) {
				POSPrinter.println(i18nService.getString("Bill.Customer_Phone") + ": "
						+ customer.tel);
			}
			POSPrinter.println("");
			POSPrinter.init();
		}
	}

	/**
	 * Prints one line per position and returns the sum of unit price times count over printed
	 * positions. Each position's VAT rate must be a key of the maps; otherwise get returns null,
	 * the addition throws, and printComBill reports failure.
	 */
	private double printPositions(BillHq bill, POSPrinter POSPrinter, LinkedHashMap<Double, Double> vat, LinkedHashMap<Double, Double> vatNet, LinkedHashMap<Double, Double> vatGross) throws ConnectException, IOException {
		systemService.getDecimalFormat();
        double price_total = 0;
		String price;

		boolean billRecipe = systemService.getProperty("bill_recipe").equals("on");
		int loop = 0;
		boolean printZeroPriceItems = systemService.getProperty("bill_printzeroprice").equals("on");
		boolean fiveDigitCount = systemService.getProperty("digit5_quantity").equals("on");
		boolean isFreePriceDiscountIndicatorOn = systemService.getProperty("free_price_discount_indicator").equals("on");
		boolean isFreePriceDiscount;
		// Count format, size names and VAT identifiers are looked up per position.
		for (BillPositionHq position : bill.positions) {
			String count = systemService.getItemCountFormat().format(position.count);
			String itemname = position.itemName;
			String vatIdentifier = vatIdentifiers.get(position.vat);

			Integer size = position.itemSize;
			Double unitPrice = position.price;

			// discountType 1 marks a free-price discount, shown as a leading "*" when the
			// indicator property is on.
			if(1 == position.discountType) {
				isFreePriceDiscount = true;
			} else {
				isFreePriceDiscount = false;
			}

			// Zero-price positions are dropped unless the table is a promotion or
			// bill_printzeroprice is on. A bill without a table counts as no promotion, as
			// printComBill falls back to an empty table for the name.
			if ((bill.table == null || !bill.table.promotion) && 0 == unitPrice && !printZeroPriceItems) {
				continue;
			}

			Double positionVAT = position.vat;
			String typeString;
			String price_pos;
			String line;

			int posorder = position.order;

			// Column widths: count 4, "x" 1, unit type 4, space 1, name 15, VAT marker 2, unit
			// price 7, position price 8, totalling 42. Five-digit counts and the indicator prefix
			// each take one character from the name, keeping the total at 42.
			int length = 15;

			if (fiveDigitCount) {
				length -= 1;
				count = StringUtils.prependSpaces(count, 5);
			} else {
				count = StringUtils.prependSpaces(count, 4);
			}

			if(isFreePriceDiscountIndicatorOn) {
				length--;
			}

			itemname = StringUtils.appendSpaces(itemname, length);
			vatIdentifier = StringUtils.prependSpaces(vatIdentifier, 2);

			price = StringUtils.formatNumber3Decimal(unitPrice, null, currCode);

			// For a size named "g" the shown unit price is multiplied by 1000, while the line
			// total below still uses the raw unit price.
			if (systemService.getSizes()[size].equals("g")) {
				price = StringUtils.formatNumber(unitPrice * 1000, null, currCode);
			}

			price = StringUtils.prependSpaces(price, 7);

			// For example count 3 at unit price 2.50 gives 7.50, added to price_total and to the
			// rate's buckets below.
			double positionPrice =  unitPrice*position.count;
			price_total += positionPrice;

			// For net prices VAT is added on top: price 10 at 10 % adds 1 to VAT and 10 to net.
			// For gross prices it is extracted: price 11 at 10 % gives net 11 * 100 / 110 = 10 and
			// VAT 1.
			if(!bill.vatIncluded) {
				// Calculate VAT; display end price as net;
				vat.put(positionVAT, vat.get(positionVAT) + positionVAT / 100 * positionPrice);
				vatNet.put(positionVAT, vatNet.get(positionVAT) + positionPrice);
			} else {
				// Calculate and display VAT and net prices;
				vat.put(positionVAT, vat.get(positionVAT) + positionPrice - positionPrice * 100 / (100 + positionVAT));
				vatNet.put(positionVAT, vatNet.get(positionVAT) + positionPrice * 100 / (100 + positionVAT));
			}

			price_pos = StringUtils.formatNumber3Decimal(positionPrice, null, currCode);
			price_pos = StringUtils.prependSpaces(price_pos, 8);
			typeString = systemService.getSizes()[size];
			// The size "St." is printed as a blank unit column.
			if (typeString.equals("St.")) {
				typeString = "";
			}

			typeString = StringUtils.appendSpaces(typeString, 4);

			// Recipe sub-positions with a printed unit price of "0,00" show only count and name,
			// without VAT marker or prices; the comparison depends on the comma decimal format.
			if (posorder > 0 && price.trim().equals("0,00") && billRecipe) {
				line = count + "x " + itemname;
			} else {
				if (typeString.trim().equals("g")) {
					line = count + " " + typeString + " " + itemname
							+ vatIdentifier + price + price_pos;
				} else {
					line = count + "x" + typeString + " " + itemname
							+ vatIdentifier + price + price_pos;
				}
			}

			if(isFreePriceDiscountIndicatorOn) {
				if(isFreePriceDiscount) {
					line = "*" + line;
				} else {
					line = " " + line;
				}
			}

			// In recipe mode a zero-price sub-position gets an empty line before it.
			if (billRecipe && posorder > 0 && unitPrice == 0) {
				POSPrinter.println("");
			}

			POSPrinter.println(line);

			// Itemwise discount: count times (regular minus actual price), for example 2 * (5.00 -
			// 4.00) = 2.00. It is not shown for promotion tables or adjustment bills.
			if (position.regularPrice > position.price && (bill.table == null || !bill.table.promotion) && bill.adjustmentBill == 0) {
				double totaldiscount = position.count * (position.regularPrice - position.price);

				line = "(" + i18nService.getString("Bill.Discount_Itemwise") + ": "
						+ this.currCode + " " + StringUtils.formatNumber(totaldiscount, null, currCode) + ")";

				length = 42;
				line = StringUtils.prependSpaces(line, length);

				POSPrinter.println(line);
			}

			// loop counts only printed positions, because skipped zero-price items continue before
			// this point, so the printer is flushed after every fifth printed line.
			loop++;
			if ((loop % 5) == 0) {
				POSPrinter.flush();
			}
		}

		return price_total;
	}

	/**
	 * Prints the sums block and returns the final amount, starting from the positions total.
	 * Extras at 10, 12 and 20 % use those fixed rates as bucket keys, so each of them must be a
	 * configured rate. Discounts, VAT (for net-price bills), voucher, deposits, service and credit
	 * are applied to total in that order.
	 */
	private double printSums(BillHq bill, POSPrinter POSPrinter, double total,LinkedHashMap<Double, Double> vat, final LinkedHashMap<Double, Double> vatNet, final LinkedHashMap<Double, Double> vatGross, boolean vat0, final boolean bigSum, final Double calcGrandTotal)
            throws ConnectException, IOException
	{
		// Dashes placed under the right-hand amount column.
		String sep_line = "                               -----------";

		systemService.getDecimalFormat();

		String price_pos;
		String price_total;
		String price_total_old = "";

		Double rabatt = bill.discount;
		Double rabatt_pr = bill.discountPercent;

		String add_text = bill.addText;
		Double add_value = bill.addValue;

		String add12_text = bill.add12Text;

		Double add12_value  = bill.add12Value;

		String add20_text = bill.add20Text;
		Double add20_value = bill.add20Value;

		Double service = bill.service;
		Double gutschein = bill.voucher;

		Double az_bar = bill.cashDeposit;
		Double az_kredit = bill.creditDeposit;

		// These start at zero and real_credit at null; the credit steps below act only when
		// db_credit_int is non-zero.
		int db_credit_int = 0;
		int db_credit_display_bill = 0;
		Double real_credit = null;
		if (systemService.getProperty("regulars_as_list_unpaid_credit").equals("on")) {
			String type = bill.table != null ? bill.table.type : null;
		}

		int pricelen;
		int namelen;

		// Each extra is printed with its text cut to 19 characters when longer than 20, padded to
		// 20, and its amount right-aligned to 7.
		if (add_value != null && add_value != 0) {
			price_pos = StringUtils.formatNumber3Decimal(add_value, null, currCode);
			pricelen = price_pos.length();

			for (int i = 0; i < 7 - pricelen; i++) {
				price_pos = " " + price_pos;
			}

			if (add_text.length() > 20)
				add_text = add_text.substring(0, 19);

			namelen = add_text.length();

			StringBuilder stringBuilder = new StringBuilder(add_text);
			for (int i = 0; i < 20 - namelen; i++) {
				stringBuilder.append(' ');
			}
			add_text = stringBuilder.toString();

			// Same split as for positions at a fixed 10 %: an extra of 11 on a gross bill adds 1
			// to VAT and 10 to net.
			if (!bill.vatIncluded) {
				// Calculate VAT; display end price as net;
				vat.put(10.0, vat.get(10.0) + add_value * .1);
				vatNet.put(10.0, vatNet.get(10.0) + add_value);
			} else {
				// Calculate and display VAT and net prices;
				vat.put(10.0, vat.get(10.0) + add_value - (add_value * 100) / 110);
				vatNet.put(10.0, vatNet.get(10.0) + (add_value * 100) / 110);
			}

			total += add_value;

			String line = "       " + add_text + "        " + price_pos;
			POSPrinter.println(line);
		}

		if (add12_value != null && add12_value != 0) {
			price_pos = StringUtils.formatNumber3Decimal(add12_value, null, currCode);

			pricelen = price_pos.length();
			for (int i = 0; i < 7 - pricelen; i++) {
				price_pos = " " + price_pos;
			}

			if (add12_text.length() > 20)
				add12_text = add12_text.substring(0, 19);
			namelen = add12_text.length();
			for (int i = 0; i < 20 - namelen; i++) {
				add12_text = add12_text + " ";
			}

			if (!bill.vatIncluded) {
				// Calculate VAT; display end price as net;
				vat.put(12.0, vat.get(12.0) + add12_value * 0.12);
				vatNet.put(12.0, vatNet.get(12.0) + add12_value);
			} else {
				// Calculate and display VAT and net prices;
				vat.put(12.0, vat.get(12.0) + add12_value - (add12_value * 100)
						/ 112);
				vatNet.put(12.0, vatNet.get(12.0) + (add12_value * 100) / 112);
			}

			total += add12_value;

			String line = "       " + add12_text + "        " + price_pos;
			POSPrinter.println(line);
		}

		if (add20_value != null && add20_value != 0) {
			price_pos = StringUtils.formatNumber3Decimal(add20_value, null, currCode);

			pricelen = price_pos.length();
			for (int i = 0; i < 7 - pricelen; i++) {
				price_pos = " " + price_pos;
			}

			if (add20_text.length() > 20)
				add20_text = add20_text.substring(0, 19);

			namelen = add20_text.length();
			for (int i = 0; i < 20 - namelen; i++) {
				add20_text = add20_text + " ";
			}

			if (!bill.vatIncluded) {
				// Calculate VAT; display end price as net;
				vat.put(20.0, vat.get(20.0) + add20_value * 0.2);
				vatNet.put(20.0, vatNet.get(20.0) + add20_value);
			} else {

				// Calculate and display VAT and net prices;
				vat.put(20.0, vat.get(20.0) + add20_value - (add20_value * 100)
						/ 120);
				vatNet.put(20.0, vatNet.get(20.0) + (add20_value * 100) / 120);
			}

			total += add20_value;
			String line = "       " + add20_text + "        " + price_pos;
			POSPrinter.println(line);
		}

		price_total_old = StringUtils.formatNumber3Decimal(total, null, currCode);

		POSPrinter.println(sep_line);

		// Because && binds tighter than ||, the credit term only counts when db_credit_int,
		// db_credit_display_bill and a positive real_credit all hold. Any discount, service,
		// voucher, deposit or a net-price bill makes this line an intermediate sum; otherwise it
		// is the final total.
		if ((rabatt != null && rabatt != 0)
				|| (rabatt_pr != null && rabatt_pr != 0)
				|| ((service != null && service != 0))
				|| ((gutschein != null && gutschein != 0))
				|| (az_bar != null && az_bar != 0)
				|| (az_kredit != null && az_kredit != 0)
				|| (db_credit_int != 0)
				&& db_credit_display_bill != 0 && real_credit > 0 ||
            !bill.vatIncluded) {
			final int length = 30;
			String intermediateSumSlipString = i18nService.getString("Bill.Intermediate_Sum");
			price_total = StringUtils.prependSpaces(intermediateSumSlipString, length) + ": " + StringUtils.prependSpaces(price_total_old, 10);
        } else {
            // With bigSum the total is printed large with the currency code, right-aligned to 28
            // characters because the enlarged font takes more width per character.
            if (bigSum){
				final int length = 28;
                // Currency only
                price_total = StringUtils.prependSpaces(this.currCode+" "+price_total_old,length);
                POSPrinter.setHeight(1);
                POSPrinter.setFont(1);
            }else{

				final int length = 30;
                price_total = StringUtils.prependSpaces(currCode,length)+": "+ StringUtils.prependSpaces(price_total_old,10);
            }
        }

		POSPrinter.println(price_total);

		// Resets the enlarged font from the bigSum branch; when a discount exists that branch was
		// not taken and the discount lines follow in normal size.
		if ((rabatt == null || rabatt == 0)
				&& (rabatt_pr == null || (rabatt_pr != null && rabatt_pr == 0)))
			POSPrinter.init();

		// The fixed discount lowers total but leaves the VAT and net buckets unchanged.
		if (rabatt != null && rabatt != 0) {
			final int length = 30;

			total -= rabatt;
			StringUtils.formatNumber(rabatt, null, currCode);
			price_total_old = StringUtils.formatNumber3Decimal(rabatt, null, currCode);

			String discount_string = i18nService.getString("Bill.Discount");


			price_total = StringUtils.prependSpaces( discount_string, length) +": " + StringUtils.prependSpaces("-"+price_total_old, 10);
			POSPrinter.println(price_total);
		}

        if (rabatt_pr != null && rabatt_pr != 0) {
			final int length = 30;

			// The percentage applies to the total after the fixed discount: 100 minus 10 is 90,
			// then 10 % removes 9, leaving 81.
			double rabpr = (total * (rabatt_pr / 100));
			total -= rabpr;

			String rabatt_str = (StringUtils.formatNumber3Decimal(rabatt_pr, null, currCode));
			price_total_old = StringUtils.formatNumber3Decimal(rabpr, null, currCode);
			price_total = StringUtils.prependSpaces(rabatt_str + "% " + i18nService.getString("Bill.Discount"), length)+": "+StringUtils.prependSpaces("-"+price_total_old,10);
			POSPrinter.println(price_total);
		}
		// The same percentage scales every VAT and net bucket, so with 10 % a bucket of 5.00
		// becomes 4.50.
		if (rabatt_pr != null && rabatt_pr != 0) {
			for (Double vatRate: vat.keySet()) {
				vat.put(vatRate, vat.get(vatRate) - vat.get(vatRate) * (rabatt_pr / 100));
				vatNet.put(vatRate, vatNet.get(vatRate) - vatNet.get(vatRate) * (rabatt_pr / 100));
			}
		}

		// On net-price bills the discounted subtotal is printed, then each rate's VAT is printed
		// and added to total to reach the gross amount.
		if (!bill.vatIncluded) {
			final int length = 30;
			if ((rabatt != null && rabatt != 0) || (rabatt_pr != null && rabatt_pr != 0)) {
				price_total = StringUtils.formatNumber3Decimal(total, null, currCode);
				price_total = StringUtils.prependSpaces(i18nService.getString("Bill.Intermediate_Sum"), length) + ": "
						+ StringUtils.prependSpaces(price_total, 10);
				POSPrinter.println(price_total);
			}

			for (double vatRate: vat.keySet()) {
                if (vatRate != 0 || vat0) {
                    price_total = StringUtils.formatNumber3Decimal(vat.get(vatRate), null, currCode);

                    total += vat.get(vatRate);
                    String vat_string = i18nService.getString("Bill.VAT");

                    // The rate is printed in its double form, for example "10.0% " before the VAT
                    // label.
                    price_total = StringUtils.prependSpaces(vatRate + "% " + vat_string, length) + "  "
                            + StringUtils.prependSpaces(price_total, 10);

                    POSPrinter.println(price_total);
                }
			}
		}

		// The voucher is added as stored, so its sign on the bill decides whether it raises or
		// lowers the total; bill_donotprintvoucher set to "on" skips both the line and the
		// addition.
		if (!systemService.getProperty("bill_donotprintvoucher").equals("on") && gutschein != null && gutschein != 0) {
			final int length = 30;

			price_pos = StringUtils.formatNumber3Decimal(gutschein, null, currCode);

			total += gutschein;
			price_pos = StringUtils.prependSpaces(i18nService.getString("Bill.Voucher"), length) + ": "
					+ StringUtils.prependSpaces(price_pos, 10);
			POSPrinter.println(price_pos);
		}

		if (az_bar != null && az_bar != 0) {
			final int length = 30;

			price_pos = StringUtils.formatNumber3Decimal(az_bar, null, currCode);
			total += az_bar;
			price_pos = StringUtils.prependSpaces(i18nService.getString("Bill.Cash_Deposit"), length) + ": "
					+ StringUtils.prependSpaces(price_pos, 10);
			POSPrinter.println(price_pos);
		}
		if (az_kredit != null && az_kredit != 0) {
			final int length = 30;

			price_pos = StringUtils.formatNumber3Decimal(az_kredit, null, currCode);
			total += az_kredit;
			price_pos = StringUtils.prependSpaces(i18nService.getString("Bill.Credit_Deposit"), length)+": "+StringUtils.prependSpaces(price_pos,10);
			POSPrinter.println(price_pos);
		}

		if (service != null && service != 0) {
			final int length = 30;

			price_pos = StringUtils.formatNumber3Decimal(service, null, currCode);
			total += service;
			// A configured service charge of zero labels the amount as a tip; otherwise the label
			// shows the charge percentage.
			if (systemService.getServiceCharge() == 0) {
				price_pos = StringUtils.prependSpaces(
						i18nService.getString("Bill.Tip"), length)
						+ ": " + StringUtils.prependSpaces(price_pos, 10);
			} else {
				String servicecharge_string = systemService.getItemCountFormat().format(systemService.getServiceCharge()) + "%";
				servicecharge_string = StringUtils.prependSpaces(servicecharge_string + " " + i18nService.getString("Bill.Service_Charge"), length);

				price_pos = servicecharge_string + ": "
						+ StringUtils.prependSpaces(price_pos, 10);
			}
			POSPrinter.println(price_pos);
		}

		// The credit is capped at the total, and each bucket is reduced by the same share: a
		// credit of 30 on a total of 120 gives a coefficient of 25, so every VAT and net bucket
		// loses 25 %.
		if (db_credit_int != 0 && real_credit > 0) {
			final int length = 30;
			if (real_credit > total) {
				real_credit = total;
			}
			double vatDeductionCoefficient = (real_credit * 100) / total;
			String creditLine;
            for (Double vatRate: vat.keySet()) {
				vat.put(vatRate, vat.get(vatRate) - vat.get(vatRate) * (vatDeductionCoefficient / 100));
				vatNet.put(vatRate, vatNet.get(vatRate) - vatNet.get(vatRate) * (vatDeductionCoefficient / 100));
            }

			total -= real_credit;
			creditLine = StringUtils.formatNumber(real_credit, null, currCode);
			creditLine = StringUtils.prependSpaces(i18nService.getString("Bill.Slip.Credit"), length) + ": "
					+ StringUtils.prependSpaces("-" + creditLine, 10);
			POSPrinter.println(creditLine);
		}

		// Net-price bills always end with the large final total; gross-price bills print a payable
		// line only when something changed the amount, labelled as a return when the total is
		// negative.
		if (!bill.vatIncluded) {
			POSPrinter.println(sep_line);
			POSPrinter.setHeight(1);
			POSPrinter.setFont(1);
			price_total = StringUtils.formatNumber3Decimal(total, null, currCode);

			final int length = 28;

			price_total = StringUtils.prependSpaces(currCode+" "+price_total, length);
			POSPrinter.println(price_total);
			POSPrinter.init();
		} else if ((rabatt_pr != null && rabatt_pr != 0) ||
                   (rabatt != null && rabatt != 0) ||
                   (service != null && service != 0) ||
                   (db_credit_int != 0 && real_credit != null && real_credit > 0)
				   || (!systemService.getProperty("bill_donotprintvoucher").equals("on") &&
				  (gutschein != null && gutschein != 0)) || (az_bar != null && az_bar != 0)
				  || (az_kredit != null && az_kredit != 0)) {
			final int length = 30;

			price_total = StringUtils.formatNumber3Decimal(total, null, currCode);
			POSPrinter.println(sep_line);
			String text_string = i18nService.getString("Bill.ToPay");
			if (total < 0 ) {
				text_string = i18nService.getString("Bill.Return");
			}

			price_total = StringUtils.prependSpaces(text_string, length) + ": "+
					StringUtils.prependSpaces(price_total, 10);

			POSPrinter.println(price_total);
		}


		// An empty property means no alternate currency line is printed.
		String alternateCurrency = systemService.getProperty("bill_alternate_currency");
		if (!alternateCurrency.equals("")) {

			POSPrinter.feed(1);

			boolean switchCurrencies = false;
			if (systemService.getProperty("bill_alternate_currency_switch").equals("on")) {
				switchCurrencies = true;
			}

			NumberFormat rateFormat = NumberFormat.getInstance();

			// The converted amount is rate * total / baseValue, for example a total of 20 with
			// rate 1.1 and base value 1 gives 22. Non-numeric properties throw here and end the
			// bill as failed.
			double rate = Double.parseDouble(systemService.getProperty("bill_alternate_currency_rate"));
			double baseValue = Double.parseDouble(systemService.getProperty("bill_alternate_currency_basevalue"));
			double alternateFinal = (rate * total) / baseValue;
			final int length = 42;

			price_total = StringUtils.prependSpaces("= " + alternateCurrency
					+ " " + StringUtils.formatNumber3Decimal(alternateFinal, null, currCode), length);

			POSPrinter.println(price_total);

			// The switch only swaps the sides of the printed exchange-rate note; the converted
			// amount is the same.
			if (switchCurrencies) {
				price_total = StringUtils.prependSpaces("(" + alternateCurrency
								+ " " + rateFormat.format(rate) + " = " + currCode + " "
								+ StringUtils.formatNumber(baseValue, null, currCode) + ")",
						length);
			} else {
				price_total = StringUtils.prependSpaces("(" + currCode + " "
								+ StringUtils.formatNumber(baseValue, null, currCode) + " = "
								+ alternateCurrency + " "
								+ rateFormat.format(rate) + ")",
						length);
			}

			POSPrinter.println(price_total);

		}

		// Returns the final amount after all steps.
		return total;
	}

	/**
	 * Prints the VAT breakdown only for AT bills that are VAT bills with gross prices and are not
	 * hidden by bill_vat_hide. Net-price bills already list their VAT in printSums.
	 */
	private void printVAT(BillHq bill, POSPrinter POSPrinter, LinkedHashMap<Double, Double> vat, LinkedHashMap<Double, Double> vatNet, LinkedHashMap<Double, Double> vatGross, boolean vat0)
			throws ConnectException, IOException {
		if (bill.type == BillType.AT && bill.vatBill && bill.vatIncluded && !systemService.getProperty("bill_vat_hide").equalsIgnoreCase("on")) {

			// Lines are right-aligned to 56 characters, wider than the 42-character body, to fit
			// the rate, VAT, net and gross columns.
			final int length = 56;
			String vatName =  i18nService.getString("Bill.VAT");
			systemService.getDecimalFormat();

			POSPrinter.println(StringUtils.prependSpaces(i18nService.getString("Bill.Tax_Line"), length));
			for (double vatRate: vat.keySet()) {

                if (vatRate != 0 || vat0) {

                    String vat_f = StringUtils.prependSpaces(StringUtils.formatNumber(vat.get(vatRate), null, currCode), 7);
                    String vat_net_f = StringUtils.prependSpaces(StringUtils.formatNumber(vatNet.get(vatRate), null, currCode), 11);
                    // Gross is derived here as VAT plus net, for example 1 plus 10 giving 11 at 10
                    // %, so vatGross holds values only after this method runs.
                    vatGross.put(vatRate, vat.get(vatRate) + vatNet.get(vatRate));
                    String vat_br_f = StringUtils.prependSpaces(StringUtils.formatNumber(vatGross.get(vatRate), null, currCode), 11);

                    // Each row starts with the rate's identifier in brackets, matching the marker
                    // printed on the position lines.
                    POSPrinter.println(StringUtils.prependSpaces("("+ vatIdentifiers.get(vatRate) + ") " + vatRate + "% " + vatName + " " + vat_f + " " + vat_net_f + " " + vat_br_f, length));
                }
			}
		}
	}

	/**
	 * The company-specific footer replaces bill_footer only with vatsplit on; unlike the header,
	 * company 1 also gets its own footer.
	 */
	private void printFooter(BillHq bill, POSPrinter POSPrinter, boolean printPaymentTerms) throws ConnectException, IOException {

		String footertoprint = systemService.getProperty("bill_footer");
		systemService.getDecimalFormat();

		if (systemService.optionEnabled("vatsplit")) {

			if (bill.company == 1) {

				footertoprint = systemService.getProperty("bill1_footer");

			} else if (bill.company == 2) {
				footertoprint = systemService.getProperty("bill2_footer");
			} else if (bill.company == 3) {
				footertoprint = systemService.getProperty("bill3_footer");
			}
		}

		POSPrinter.init();

		if (bill.originalTable != null) {
			POSPrinter.setFont(2);

			POSPrinter.println(i18nService.getString("Bill.Original_Table")
					+ ": " + bill.originalTable.name);
			POSPrinter.println("");
			POSPrinter.init();
		}

		if (bill.receivingPerson != null && !"".equals(bill.receivingPerson)) {
			POSPrinter.setFont(2);

			POSPrinter.println(bill.receivingPerson);
			POSPrinter.println("");
			POSPrinter.init();
		}

		if (bill.footer != null && !"".equals(bill.footer)) {
			POSPrinter.setFont(2);

			POSPrinter.println(bill.footer);
            // Without security data an empty line follows the bill footer; with it, the QR code
            // printed later follows directly.
            if (null == bill.cashRegisterSecurity){
                POSPrinter.println("");
            }
			POSPrinter.init();
		}

		// Payment terms print only for a known settlement type; cash gets no settlement line but
		// still passes through the checks below.
		if (printPaymentTerms && bill.settlementType != null && !bill.settlementType.equals("UNKNOWN")) {
			if (!bill.settlementType.equals("CASH")) {
				String settlement = i18nService.getString("Bill.Settlement")
						+ ": "
						+ i18nService.getString("Bill.Settlement."
								+ bill.settlementType.toString());
				if (bill.settlementAccount != null && !"".equals(bill.settlementAccount.trim())) {
					settlement += " " + bill.settlementAccount;
				}

				POSPrinter.setFont(2);
				POSPrinter.println(settlement);
				POSPrinter.feed(1);
			}
			// Room credit adds the guest name when present and space for a signature; unpaid
			// credit gets a signature line.
			if (bill.settlementType.equals("ROOMCREDIT")) {
				if (bill.guestName != null && bill.guestName.length() > 0)
					POSPrinter.println(i18nService.getString("Bill.Settlement.GuestName") + ": " + bill.guestName);
			}
			if (bill.settlementType.equals("ROOMCREDIT")) {
				POSPrinter.feed(4);
				POSPrinter.println(i18nService.getString("Bill.Settlement.Signature"));
				POSPrinter.feed(1);
			}
			if (bill.settlementType.equals("CREDITUNPAID")) {
				POSPrinter.println(i18nService.getString("Bill.Signature") + ":_____________________________");
				POSPrinter.feed(1);
			}
			POSPrinter.init();
		}

		POSPrinter.setAlignment("CENTER");
		POSPrinter.setEncoding("PC850");
		// The configured footer follows the same rule as the header: consumption slips (non-VAT
		// bills with konsumationsbon not "off") skip it, and a blank footer is never printed.
		if ((systemService.getProperty("konsumationsbon").equals("off") || bill
				.vatBill) && !footertoprint.trim().equals("")) {

			POSPrinter.println("");

			POSPrinter.println(footertoprint.replaceAll("\\\\r\\\\n",
					System.getProperty("line.separator")));
		}

		// A voucher attached to the bill prints its amount and an EAN-13 barcode of its number;
		// the extra voucher text appears only for BILL_BARCODE vouchers and only when
		// bill_vouchertext is set.
		if (bill.voucherObject != null) {
			POSPrinter.init();
			POSPrinter.feed(1);
			POSPrinter.setAlignment("CENTER");
            if (bill.voucherObject.type == VoucherType.BILL_BARCODE) {
				String vouchertext = systemService.getProperty("bill_vouchertext");
				if (!vouchertext.equals("")) {
					POSPrinter.println(vouchertext);
				}
			}
			POSPrinter.println(i18nService
					.getString("Voucher.Slip.Amount")
					+ ": "
					+ this.currCode
					+ " "
					+ StringUtils.formatNumber(bill.voucherObject.amount.doubleValue(),
							null, currCode));
			POSPrinter.printEAN13(bill.voucherObject.number);
		}
	}
}
