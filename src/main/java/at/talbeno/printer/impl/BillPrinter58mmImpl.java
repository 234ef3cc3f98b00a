/*
 * Prints a list of bills as plain text lines on a Bluetooth receipt printer, once per requested
 * copy. Layout switches, header and footer texts come from system properties, read when printBills
 * starts or again for each bill. For each bill and copy a new POSPrinter connection to the default
 * printer's Bluetooth address is opened, and the printer receives the header, customer block,
 * positions, total adjustments, tax breakdown, footers, settlement lines and security data, then
 * cuts, pulses and closes. The first exception stops all further printing and returns a failure
 * string; otherwise a success string is returned.
 */
package at.talbeno.printer.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import at.talbeno.dto.Bill;
import at.talbeno.dto.BillHq;
import at.talbeno.dto.BillPositionHq;
import at.talbeno.dto.Customer;
import at.talbeno.dto.Printer;
import at.talbeno.iqdroid.R;
import at.talbeno.printer.POSPrinter;
import at.talbeno.printer.interfaces.IBillPrinter;
import at.talbeno.printer.interfaces.IPrinterService;
import at.talbeno.services.SystemService;
import at.talbeno.util.CardUtil;
import at.talbeno.util.I18nServiceImpl;
import at.talbeno.util.StringUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Prints bills on a 58mm Bluetooth POS printer.
 */
public class BillPrinter58mmImpl implements IBillPrinter {

    /**
     * Log tag for the error message written when printing a bill throws.
     */
    private static final String TAG = BillPrinter58mmImpl.class.getSimpleName();

    /**
     * Kept so printBills can read the localized amount label from the app resources.
     */
    private final Context context;
    private final I18nServiceImpl i18nService;
    private final SystemService systemService;
    private final IPrinterService printerService;

    /**
     * Set at the start of each printBills call and passed to every number-formatting call, so
     * amounts use the currency that was current when printing began.
     */
    private String currCode;
    /**
     * Maps a VAT rate to the short label printed in each position line and in the tax summary. It
     * is looked up with the boxed position rate, so the key must equal that rate exactly.
     */
    private Map<Double, String> vatIdentifiers;

    /**
     * Gets the i18n, system and printer service singletons from the context once, and printBills
     * uses them on every call.
     */
    public BillPrinter58mmImpl(Context context) {
        this.context = context;
        this.i18nService = I18nServiceImpl.getInstance(context);
        this.systemService = SystemService.getInstance(context);
        this.printerService = PrinterServiceImpl.getInstance(context);
    }

    public void print2File(Bill b) {

	}

	public void print2FileNew(Bill b, FileWriter fileWriter) {

	}
    /**
     * Prints the given bills the requested number of times.
     */
    @Override
    public String printBills(List<BillHq> bills, int numberOfCopies,
                                    String ipnr) {

        // Re-read on every call, so changes to rate labels or currency take effect on the next
        // print without a new instance.
        vatIdentifiers = this.systemService.getVatRateIdentifiers();

        this.currCode = this.systemService.getCurrencyCode();
        // Each flag is true only when its property is exactly "on", matched case-sensitively.
        // equals is called on the returned value, so each of these properties must be non-null or
        // a NullPointerException is thrown before anything prints.
        boolean konsumationsbon = this.systemService
                .getProperty("konsumationsbon").equals("on");
        boolean bill_head1 = this.systemService.getProperty("bill_head1")
                .equals("on");
        boolean bill_head2 = this.systemService.getProperty("bill_head2")
                .equals("on");
        boolean bill_address = this.systemService.getProperty(
                "bill_address").equals("on");
        boolean bill_table = this.systemService.getProperty("bill_table")
                .equals("on");
        boolean bill_partie = this.systemService.getProperty("bill_partie")
                .equals("on");
        boolean bill_servicename = this.systemService.getProperty(
                "bill_servicename").equals("on");
        boolean printzeroprice = this.systemService.getProperty(
                "bill_printzeroprice").equals("on");
        boolean vat0 = this.systemService.getProperty("vat0")
                .equals("on");

        // The printer returned for a null argument supplies the Bluetooth address used for every
        // connection opened below.
        Printer defaultPrinter = this.printerService.getPrinter(null);

        SimpleDateFormat timeDateFormatter = this.systemService.getDateTimeFormat();

        this.systemService.getDecimalFormat();
        // Copies form the outer loop, so with bills A and B and two copies the output order is A,
        // B, A, B, not A, A, B, B.
        for (int j = 0; j < numberOfCopies; j++) {
            for (BillHq b : bills) {

                // Ends up false only when konsumationsbon is on and the bill number is "0". Any
                // other number, or the option off, keeps it true, and the tax header, tax summary
                // and configured footer are then printed.
                boolean vatbill = true;
                if (konsumationsbon && !"0".equals(b.number)) {
                    vatbill = true;
                } else if (konsumationsbon) {
                    vatbill = false;
                }

                // These texts are read again for each bill as the defaults. The vatsplit option
                // may then replace them.
                String nametoprint = this.systemService
                        .getProperty("customer_name");
                String uidtoprint = this.systemService
                        .getProperty("customer_uid");
                String headtoprint = this.systemService
                        .getProperty("customer_head");
                String headertoprint = this.systemService
                        .getProperty("bill_header");
                String billtitel = this.systemService
                        .getProperty("bill_title");

                // With vatsplit on, company 2 and 3 switch to their own name, UID, head and header
                // properties. Company 1 re-reads the default keys, and any other company value
                // keeps the defaults.
                if (this.systemService.optionEnabled("vatsplit")) {

                    if (b.company == 1) {
                        nametoprint = this.systemService
                                .getProperty("customer_name");
                        uidtoprint = this.systemService
                                .getProperty("customer_uid");
                        headtoprint = this.systemService
                                .getProperty("customer_head");
                        headertoprint = this.systemService
                                .getProperty("bill_header");
                    } else if (b.company == 2) {
                        nametoprint = this.systemService
                                .getProperty("customer_name2");
                        uidtoprint = this.systemService
                                .getProperty("customer_uid2");
                        headtoprint = this.systemService
                                .getProperty("customer_head2");
                        headertoprint = this.systemService
                                .getProperty("bill2_header");
                    } else if (b.company == 3) {
                        nametoprint = this.systemService
                                .getProperty("customer_name3");
                        uidtoprint = this.systemService
                                .getProperty("customer_uid3");
                        headtoprint = this.systemService
                                .getProperty("customer_head3");
                        headertoprint = this.systemService
                                .getProperty("bill3_header");
                    }

                }
                // Unlike the header texts, company 1 gets its own footer key here. Any company
                // value other than 1 to 3 keeps bill_footer.
                String footertoprint = this.systemService
                        .getProperty("bill_footer");
                if (this.systemService.optionEnabled("vatsplit")) {
                    if (b.company == 1) {
                        footertoprint = this.systemService
                                .getProperty("bill1_footer");
                    } else if (b.company == 2) {
                        footertoprint = this.systemService
                                .getProperty("bill2_footer");
                    } else if (b.company == 3) {
                        footertoprint = this.systemService
                                .getProperty("bill3_footer");
                    }

                }

                // Collects the tax amount per VAT rate for this bill only. TreeMap iterates keys
                // in ascending order, so the summary lists rates from lowest to highest.
                Map<Double, Double> vat = new TreeMap<Double, Double>();
                POSPrinter printer = null;
                // Each bill opens, initializes and closes its own connection, so one bill's output
                // is finished and closed before the next starts.
                try {
                    printer = new POSPrinter();
                    printer.connectBtPrinter(defaultPrinter.btAddress);
                    printer.init();
                    // Vat bills get title, company head, name, address, header and UID. Other
                    // bills get only a fixed label instead.
                    if (vatbill) {
                        if (billtitel != null && billtitel.length() > 0) {
                            printer.println(billtitel);
                        }
                        if (bill_head1) {
                            printer.println(headtoprint);
                        }
                        if (bill_head2) {
                            printer.println(nametoprint);
                        }
                        if (bill_address) {
                            printer.println(this.systemService
                                    .getProperty("customer_address"));
                            printer.println(this.systemService
                                    .getProperty("customer_place"));
                        }

                        // As a Java regex, the pattern matches the literal four characters
                        // backslash, r, backslash, n. A header stored with escaped line breaks is
                        // thereby split into real lines using the platform line separator.
                        if (headertoprint != null && headertoprint.length() > 0) {
                            printer.println(headertoprint.replaceAll(
                                    "\\\\r\\\\n", System
                                            .getProperty("line.separator")));
                        }
                        // The UID line is added only when the configured value is non-empty.
                        if (uidtoprint != null && uidtoprint.length() > 0) {
                            printer.println("UID: " + uidtoprint);
                        }
                    } else {
                        printer.println("Konsumationsbon");

                    }
                    // Separator between the header and the customer and bill details.
                    printer.println("-----------------");

                    // The customer block is printed only when a customer is attached with an id of
                    // zero or more. A negative id skips it.
                    if (b.customer != null && b.customer.id > -1) {

                        Customer c = b.customer;
                        if (c.form != null && c.form.length() > 0) {
                            printer.println(c.form);
                        }
                        if (c.company != null && c.company.length() > 0) {
                            printer.println(c.company);
                        }
                        // Builds the name as title, name2 and then name1, with a space after the
                        // first two when present. Title "Dr" with name2 "A" and name1 "B" gives
                        // "Dr A B". The line is printed even when empty, which leaves a blank
                        // line.
                        String name = "";
                        if (c.title != null && c.title.length() > 0) {
                            name += c.title + " ";
                        }
                        if (c.name2 != null && c.name2.length() > 0) {
                            name += c.name2 + " ";
                        }
                        if (c.name1 != null && c.name1.length() > 0) {
                            name += c.name1;
                        }
                        printer.println(name);
                        if (c.address != null && c.address.length() > 0) {
                            printer.println(c.address);
                        }
                        // Same pattern for postal code and city. Postal code "1010" with an empty
                        // city gives "1010 ", and an empty result still prints a blank line.
                        String city = "";
                        if (c.postalCode != null && c.postalCode.length() > 0) {
                            city += c.postalCode + " ";
                        }
                        if (c.city != null && c.city.length() > 0) {
                            city += c.city;
                        }
                        printer.println(city);
                        // Looks up the key "country_" plus the code, for example "country_de". If
                        // the lookup returns the key itself, it is treated as unknown and the
                        // "country_at" text is printed instead.
                        if (c.country != null) {
                            String key = "country_" + c.country;
                            String p_country = i18nService.getString(key);
                            if (p_country.equals(key))
                                p_country = i18nService.getString("country" +
                                        "_at"); // Default
                            else
                                p_country = i18nService
                                        .getString("country_" + c.country);
                            printer.println(p_country);
                        }
                        if (c.uid != null && c.uid.length() > 0) {
                            printer.println("UID " + c.uid);
                        }
                        printer.println("");
                    }

                    // Bill Hq Register Id
                    if (b.cashRegisterSecurity != null) {
                        // Prints the localized register id label, a colon, and the bill's register
                        // id.
                        printer.println(i18nService.getString("Terminal" +
                                ".RegisterId") + ":" +
                                b.cashRegisterSecurity.registerId);

                    }
                    // Bill Hq Register Id - End

                    if (vatbill)
                        printer.println("Rechnung Nr. " + b.number);
                    else
                        printer.println("Datum: "
                                + timeDateFormatter.format(b.billingDate
                                .getTime()));

                    // On vat bills the date follows the bill number on its own line. Other bills
                    // already showed it in the "Datum:" line.
                    if (vatbill)
                        printer.println(timeDateFormatter.format(b.billingDate
                                .getTime())
                                + "");

                    // Joins the enabled parts with ", ". With all three switches on and table
                    // "T5", party 2 and user U, it gives "T5, Partie 2, U". With the table switch
                    // off but party on, the line starts with ", Partie".
                    String tableString = "";

                    if (bill_table) {
                        tableString = b.table.name;
                    }
                    if (bill_partie) {
                        tableString = tableString + ", Partie " + b.party;
                    }
                    if (bill_servicename) {
                        tableString = tableString + ", " + b.user;
                    }
                    printer.println(tableString);
                    printer.println("");

                    // Column heading right-aligned in 32 characters, the width used for full-width
                    // lines throughout this layout.
                    printer.println(StringUtils.prependSpaces(
                            this.context.getResources().getString(
                                    R.string.amount) + " in "
                                    + this.systemService.getCurrencyCode(),
                            32));

                    // Running gross sum of count times price for every position not skipped by the
                    // zero-price rule. Positions that are processed but not printed still count.
                    double total = 0;
                    int itemLen = 32;
                    this.systemService
                            .getProperty("bill_recipe").equals("on");

                    // With the indicator on, the name column shrinks to 30, so the two-character
                    // prefix added later keeps the name line at 32 characters.
                    boolean isFreePriceDiscountIndicatorOn = systemService.getProperty
                            ("free_price_discount_indicator").equals("on");
                    if (isFreePriceDiscountIndicatorOn)
                        itemLen = 30;
                    // Counts processed positions, so the printer is flushed after every fifth one.
                    int loop = 0;
                    for (BillPositionHq position : b.positions) {
                        // The unit label comes from the system size list indexed by itemSize.
                        // "St." is shown as no unit, and any other label gets a leading space.
                        String sizeString = this.systemService.getSizes()[position.itemSize];
                        // discount type 1 marks a free price discount
                        boolean isFreePriceDiscount = position.discountType
                                == 1;
                        if (sizeString.equals("St.")) {
                            sizeString = "";
                        } else {
                            sizeString = " " + sizeString;
                        }
                        // Gross amount of the position, for example count 2 at price 3.50 gives
                        // 7.00.
                        double positionPrice = position.count * position.price;
                        // When printzeroprice is off, a zero-price position is skipped entirely.
                        // It is not printed, not added to total or tax, and not counted for
                        // flushing.
                        if (position.price == 0 && printzeroprice == false) {
                            // nothing gets printed
                        } else
                        {
                            String itemLine = "";
                            String formatedPrice = "";
                            // Gram items carry a price per gram, shown multiplied by 1000 as the
                            // price per kilogram: price 0.012 prints as 12. The detail columns are
                            // 4 + 4 + 4 + 12 + 8 = 32 characters wide.
                            if (sizeString.trim().equals("g")) {
                                // gram items show the price per kilogram
                                formatedPrice = StringUtils.formatNumber(
                                        position.price * 1000, null, this.currCode);
                                itemLine = StringUtils.appendSpaces(
                                        position.itemName, itemLen) +
                                        "\n" +
                                        StringUtils.prependSpaces(this.systemService.getItemCountFormat
                                                ().format(position.count), 4) +
                                        StringUtils.appendSpaces(sizeString, 4) +
                                        StringUtils.prependSpaces(this.vatIdentifiers.get
                                                        (position.vat),
                                                4) +
                                        StringUtils
                                                .prependSpaces(formatedPrice, 12)
                                        +
                                        StringUtils.prependSpaces(StringUtils
                                                .formatNumber3Decimal(
                                                        positionPrice,
                                                        null,
                                                        this.currCode), 8);
                            } else {
                                // The standard detail line has count, "x", unit, VAT label, unit
                                // price and amount in columns of 4 + 1 + 5 + 3 + 11 + 8 = 32
                                // characters.
                                formatedPrice = StringUtils.formatNumber3Decimal(
                                        position.price, null, this.currCode);
                                itemLine = StringUtils.appendSpaces(
                                        position.itemName, itemLen) +
                                        "\n" +
                                        StringUtils.prependSpaces(this.systemService.getItemCountFormat
                                                ().format(position.count), 4) +
                                        "x" +
                                        StringUtils.appendSpaces(sizeString, 5) +
                                        StringUtils.prependSpaces(this.vatIdentifiers.get
                                                        (position.vat),
                                                3) +
                                        StringUtils
                                                .prependSpaces(formatedPrice, 11)
                                        +
                                        StringUtils.prependSpaces(StringUtils
                                                .formatNumber3Decimal(
                                                        positionPrice,
                                                        null,
                                                        this.currCode), 8);
                            }

                            // A "* " marks discount type 1, and two spaces keep other lines
                            // aligned with it.
                            if (isFreePriceDiscountIndicatorOn) {
                                if (isFreePriceDiscount)
                                    itemLine = "* " + itemLine;
                                else
                                    itemLine = "  " + itemLine;
                            }

                            // The line is printed only if at least one of these holds. A
                            // zero-price position with order 0, group id other than 0, on a table
                            // that is neither a promotion nor of that type, is still added to
                            // total and tax but not shown.
                            if (position.order > 0
                                    || b.table.promotion
                                    || position.price != 0
                                    || position.group.id == 0
                                    || "GASSENVERKAUF".equals(b.table.type)) {

                                // A blank line separates an ordered zero-price position from the
                                // line before it.
                                if (position.order > 0 && position.price == 0) {
                                    printer.println("");
                                }
                                printer.println(itemLine);
                            }
                            total += positionPrice;

                            // Extracts the tax from the gross amount as gross minus gross / (1 +
                            // rate / 100). For 12.00 at 20 the net is 10.00 and 2.00 is added
                            // under rate 20. Only vat bills collect tax.
                            if (vatbill && !vat.containsKey(position.vat)) {
                                double net = positionPrice
                                        / ((position.vat / 100.0) + 1);
                                vat.put(position.vat, positionPrice - net);
                            } else if (vatbill) {
                                double net = positionPrice
                                        / ((position.vat / 100.0) + 1);
                                vat.put(position.vat, vat.get(position.vat)
                                        + (positionPrice - net));
                            }
                            loop++;
                            // Flushing every fifth processed position sends the buffered lines to
                            // the printer in batches.
                            if (loop % 5 == 0) {
                                printer.flush();
                            }
                        }

                    }
                    // Rule under the amount column before the totals.
                    printer.println(StringUtils.prependSpaces(
                            "--------", 32));

                    // Set when a discount, printed voucher or tip follows. Then a subtotal, the
                    // adjustments, a rule and a labeled total are printed instead of the bare
                    // total line.
                    boolean printTotalString = false;

                    // The voucher condition here must match the one that adds the voucher below,
                    // or a subtotal could be printed without a voucher line or the reverse.
                    if (b.discountPercent > 0
                            || (!this.systemService
                            .getProperty("bill_donotprintvoucher").equals("on") &&
                            b.voucher != 0)
                            || b.service > 0) {
                        printer.println(
                                StringUtils.prependSpaces(
                                        this.i18nService
                                        .getString("Bill.Intermediate_Sum") + " "
                                        + this.systemService.getCurrencyCode()
                                        + " ",
                                24) +
                                        StringUtils.prependSpaces(
                                                StringUtils
                                                        .formatNumber3Decimal(total, null,
                                                                this.currCode),
                                                8));

                        printTotalString = true;
                    }

                    if (b.discountPercent > 0) {
                        // The discount is taken from the positions sum before voucher and tip are
                        // added. Total 50.00 at 10% gives 5.00 off and 45.00, and each collected
                        // tax amount is cut by the same 10%.
                        double rabpr = total * (b.discountPercent / 100.0);
                        total = total - rabpr;
                        printer.println(
                                StringUtils.prependSpaces(
                                        StringUtils.formatNumber(
                                                b.discountPercent, null, this.currCode)
                                        + "% "
                                        + this.i18nService
                                        .getString("Bill.Discount")
                                        + " "
                                        + this.systemService.getCurrencyCode() + " ",
                                24) +
                                        StringUtils.prependSpaces(
                                                "-" + StringUtils
                                                        .formatNumber3Decimal(rabpr, null,
                                                                this.currCode),
                                                8));
                        Iterator<Double> iterator = vat.keySet().iterator();
                        while (iterator.hasNext()) {
                            double d = iterator.next();
                            vat.put(
                                    d,
                                    vat.get(d)
                                            - (vat.get(d) * (b.discountPercent / 100.0)));
                        }
                    }
                    if (!this.systemService.getProperty("bill_donotprintvoucher")
                            .equals("on") &&
                            b.voucher != 0) {
                        // The voucher is added with its sign, so a negative voucher lowers the
                        // total. It does not change the tax amounts.
                        total = total + b.voucher;

                        printer.println(StringUtils
                                .prependSpaces(
                                        this.i18nService.getString("Bill" +
                                                ".Voucher") + " "
                                                + this.systemService.getCurrencyCode()
                                                + " ",
                                        24) +
                                StringUtils.prependSpaces(
                                        StringUtils.formatNumber3Decimal(b.voucher, null,
                                                this.currCode),
                                        8));
                    }

                    if (b.service > 0) {
                        // The tip is added after the discount, so it is never discounted, and it
                        // adds nothing to the tax amounts.
                        total = total + b.service;

                        printer.println(StringUtils
                                .prependSpaces(i18nService
                                                .getString("Bill.Tip") + " "
                                                + systemService.getCurrencyCode() +
                                                " ",
                                        24) +
                                StringUtils.prependSpaces(StringUtils
                                                .formatNumber3Decimal(b.service, null,
                                                        currCode),
                                        8));
                    }

                    if (printTotalString) {
                        printer.println(StringUtils.prependSpaces("--------", 32));
                        String text = this.i18nService.getString("Bill.ToPay");

                        // A negative result switches the label from the pay text to the return
                        // text. Positions of 10.00 with a voucher of -15.00 give -5.00 under the
                        // return label.
                        if (total < 0) {
                            text = this.i18nService.getString("Bill.Return");
                        }

                        printer.println(
                                (StringUtils
                                        .prependSpaces(text + " " + this.systemService
                                                        .getCurrencyCode() + " ",
                                                24) +
                                        StringUtils.prependSpaces(
                                                StringUtils.formatNumber3Decimal(
                                                        total, null, currCode), 8)) + "\n");
                    } else {
                        // With no adjustments, only the currency code precedes the total,
                        // right-aligned in the 24-character label column.
                        printer.println(
                                (StringUtils
                                        .prependSpaces(
                                                        this.systemService.getCurrencyCode() +
                                                                " ",
                                                24)
                                        +
                                        StringUtils.prependSpaces(
                                                StringUtils.formatNumber3Decimal(
                                                        total, null, this.currCode), 8)) +
                                        "\n");
                    }

                    // The summary needs a vat bill and at least one collected rate. bill_vat_hide
                    // is compared case-insensitively, unlike the other switches, so "ON" also
                    // hides it.
                    if (vatbill
                            && vat.keySet().size() > 0
                            && systemService.getProperty("bill_vat_hide")
                            .equalsIgnoreCase("on") == false) {
                        String vattext = "darin enthaltene Mwst:";
                        printer.println(StringUtils.prependSpaces(vattext, 32));

                        Iterator<Double> iterator = vat.keySet().iterator();
                        while (iterator.hasNext()) {
                            double d = iterator.next();
                            // Zero tax amounts are left out unless vat0 is on. The rate is printed
                            // with Double's default text, so 20 appears as "20.0%" followed by its
                            // label in parentheses.
                            if (vat.get(d) == 0.0 && vat0 != true) {
                                continue;
                            }
                            printer.println(
                                    StringUtils.prependSpaces(
                                            d + "% (" + vatIdentifiers.get(d) + "):",
                                            24) +
                                            StringUtils.prependSpaces(StringUtils
                                                            .formatNumber(vat.get(d), null,
                                                                    this.currCode),
                                                    8));
                        }
                        printer.println("");
                    }
                    // Print the bill footers
                    if (b.footer != null && b.footer.length() > 0) {
                        // Unlike the configured header and footer, this pattern matches a real
                        // carriage return and line feed. They become newlines, and each resulting
                        // line is printed with its own println.
                        String tempstr = b.footer.replaceAll("\\r\\n", "\n");
                        String[] newstr = tempstr.split("\\n");
                        for (String s : newstr) {
                            printer.println(s);
                        }
                    }
                    // The configured footer prints only on vat bills, with the same escaped line
                    // break handling as the header. The extra blank line is added only when no
                    // security block follows.
                    if (vatbill && footertoprint != null && footertoprint.length()
                            > 0) {
                        printer.println(footertoprint.replaceAll("\\\\r\\\\n",
                                System.getProperty("line.separator")) + "\n");
                        if (b.cashRegisterSecurity == null) {
                            printer.println("");
                        }
                    }

                    // Settlement lines are skipped when the type is missing or "UNKNOWN".
                    if (b.settlementType != null && !b.settlementType.equals
                            ("UNKNOWN")) {

                        // Cash gets no settlement line. Other types print a localized label from
                        // the key "Bill.Settlement." plus the type, for example
                        // "Bill.Settlement.ROOMCREDIT".
                        if (!b.settlementType.equals("CASH")) {
                            String settlement = this.i18nService
                                    .getString("Bill.Settlement")
                                    + ": "
                                    + this.i18nService
                                    .getString("Bill.Settlement."
                                            + b.settlementType.toString());

                            // The account is appended only when it is not blank after trimming.
                            if (b.settlementAccount != null
                                    && !"".equals(b.settlementAccount.trim())) {

                                settlement += " " + b.settlementAccount;

                            }

                            // The font chosen here stays in effect for the following lines of this
                            // block until init is called again at its end.
                            printer.setFont(2);

                            printer.feed(1);

                            printer.println(settlement);
                            printer.feed(1);
                        }

                        if (b.settlementType.equals("ROOMCREDIT")
                                && b.guestName != null
                                && b.guestName.length() > 0) {

                            printer.println(this.i18nService
                                    .getString("Bill.Settlement.GuestName")
                                    + ": " + b.guestName);
                        }

                        // Four feeds leave empty space above the signature label for the guest to
                        // sign.
                        if (b.settlementType.equals("ROOMCREDIT")) {

                            printer.feed(4);
                            printer.println(this.i18nService
                                    .getString("Bill.Settlement.Signature"));
                            printer.feed(1);
                        }

                        // Unpaid credit bills get a signature label followed by an underline to
                        // write on.
                        if (b.settlementType.equals("CREDITUNPAID")) {

                            printer.println(this.i18nService
                                    .getString("Bill.Signature") + ":"
                                    + "________________");
                            printer.feed(1);
                        }

                        // Runs only after a settlement block, before the cancellation and security
                        // lines.
                        printer.init();

                    }

                    // Cancelled bills, marked by the value 1, get the localized reason label and
                    // the stored reason, left-aligned.
                    if (b.cancelled == 1) {
                        printer.setAlignment("LEFT");
                        printer.println(i18nService.getString
                                ("CancellationReason") + " : " + b
                                .cancellationReason);
                    }

                    if (b.cashRegisterSecurity != null) {
                        // Reference bill, signature device failure and QR code

                        if (b.adjustmentBill == 1) {
                            // Adjustment bills, marked by the value 1, show the referenced bill
                            // number.
                            printer.setAlignment("LEFT");
                            printer.println(i18nService.getString
                                    ("ReferenceBill") + " : " + b
                                    .refBillNum);
                        }

                        // When the signature device failed, a centered notice is printed after one
                        // line feed.
                        if (b.cashRegisterSecurity.isSignatureDeviceDamage) {
                            printer.feed(1);
                            printer.setAlignment("CENTER");
                            printer.println(i18nService
                                    .getString("SmartCard.DeviceFailed"));
                        }

                        // The QR code is built from the bill's security data at size 150. A null
                        // result means no image is printed.
                        Bitmap qrCode = CardUtil.getQRCode(b
                                .cashRegisterSecurity, 150);

                        if (qrCode != null) {

                            printer.setAlignment("CENTER");
                            printer.printBitmap(qrCode);
                            printer.feed(3);
                        }

                    }
                    // Every bill ends with a feed, a cut and a pulse, and then its connection is
                    // closed before the next bill or copy starts.
                    printer.feed(1);
                    printer.cut();
                    printer.pulse("0", "0");
                    printer.close();
                }
                catch (Exception e) {
                    // Any exception from any bill ends the whole call. Bills already printed stay
                    // printed, the remaining bills and copies are not printed, and the failure
                    // string is returned after the connection is closed.
                    Log.e(TAG, "printBills() - " + e.toString());
                    e.printStackTrace();
                    try {
                        printer.close();
                    } catch (IOException e1) {
                        // An IOException from closing is only printed to the stack trace, so the
                        // failure string is still returned.
                        e1.printStackTrace();
                    }
                    return "Print Failed.";
                }
            }
        }
        // Reached only after every copy of every bill printed without an exception.
        return "Print Successful.";
    }

    public void printComBillsConnected(List<Bill> bills, String ipnr){

    }

	public String printString(Bill requestedBill) {
		return null;
	}

	public void printCopy(String tempfilename, Date date2, String ipnr) {
		
	}
}
