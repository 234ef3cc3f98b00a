// Replacement of the backend REST server, for development and tests only (never shipped): the reports it
// computes from its bills and open orders, and a plain stand-in for the cash register's signing unit.
package at.talbeno.backend;

import static at.talbeno.backend.BackendServer.map;

import at.talbeno.dto.BillHq;
import at.talbeno.dto.BillPositionHq;
import at.talbeno.dto.CashRegisterSecurity;
import at.talbeno.dto.Group;
import at.talbeno.dto.Item;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.TypeOfReceipt;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the server's report data from its bills and open orders. lines() is the base: it spreads
 * a bill's percentage discount and its fixed discount over the positions in proportion to each
 * position's gross, and the other methods add up its columns. A bill counts only if it is not
 * cancelled and belongs to the server's current business day; every open order counts.
 * userTurnover collects all VAT rates before any user entry is made, so every taxMap holds every
 * rate as a key. The signing fields are filled without any signature: the compact JWS uses the
 * "none" algorithm and a fixed text as its third part.
 */
class Reports {

	/** Per position of a bill: gross after discount, net, VAT and the discount. */
	static double[][] lines(BillHq b) {
		double sum = 0;
		for (BillPositionHq p : b.positions)
			sum += p.count * p.price;
		double[][] lines = new double[b.positions.size()][];
		for (int i = 0; i < lines.length; i++) {
			BillPositionHq p = b.positions.get(i);
			double g = p.count * p.price, off = g * b.discountPercent / 100 + (sum == 0 ? 0 : b.discount * g / sum);
			double net = b.vatIncluded ? (g - off) * 100 / (100 + p.vat) : g - off;
			double gross = b.vatIncluded ? g - off : net * (1 + p.vat / 100);
			lines[i] = new double[] { gross, net, gross - net, b.vatIncluded ? off : off * (1 + p.vat / 100) };
		}
		return lines;
	}

	static double total(BillHq b) {
		double total = 0;
		for (double[] line : lines(b))
			total += line[0];
		return r2(total);
	}

	/** VAT of a bill per rate. */
	static Map<Double, Double> vat(BillHq b) {
		Map<Double, Double> vat = new TreeMap<>();
		double[][] lines = lines(b);
		for (int i = 0; i < lines.length; i++)
			vat.merge(b.positions.get(i).vat, lines[i][2], (x, y) -> r2(x + y));
		return vat;
	}

	/** Fills the signing fields with plain, unsigned values; gross amounts per rate 20, 10, 13, 19 and 0. */
	static CashRegisterSecurity security(BillHq b) {
		double[] amounts = new double[5];
		double[][] lines = lines(b);
		for (int i = 0; i < lines.length; i++) {
			double rate = b.positions.get(i).vat;
			amounts[rate == 20 ? 0 : rate == 10 ? 1 : rate == 13 ? 2 : rate == 0 ? 4 : 3] += lines[i][0];
		}
		CashRegisterSecurity s = new CashRegisterSecurity();
		s.billid = b.id;
		s.id = b.id;
		s.registerId = "STUB-1";
		s.receiptNo = b.number;
		s.receiptDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(b.billingDate);
		s.receiptDateTimeInLong = b.billingDate.getTime();
		s.amtRateStandard = r2(amounts[0]);
		s.amtRateReduced1 = r2(amounts[1]);
		s.amtRateReduced2 = r2(amounts[2]);
		s.amtRateSpecial = r2(amounts[3]);
		s.amtRateZero = r2(amounts[4]);
		s.statusSalesCounter = s.sigPreviousReceipt = "STUB";
		s.plainDataString = String.format(Locale.ROOT, "_R1-AT0_%s_%s_%s_%.2f_%.2f_%.2f_%.2f_%.2f_STUB_0_STUB", s.registerId,
				s.receiptNo, s.receiptDateTime, amounts[0], amounts[1], amounts[2], amounts[4], amounts[3]);
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		s.jwsCompact = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ base64.encodeToString(s.plainDataString.getBytes(StandardCharsets.UTF_8)) + "."
				+ base64.encodeToString("unsigned stand-in".getBytes(StandardCharsets.UTF_8));
		s.typeOfReceipt = TypeOfReceipt.STANDARD_BELEG;
		s.isSignatureDeviceDamage = false;
		return s;
	}

	/** Per group, item and unit: billed quantity, net, VAT and margin, and the value still open in orders. */
	static Object currentDaySales(BackendServer s) {
		Map<String, double[]> rows = new TreeMap<>();
		for (BillHq b : s.bills)
			if (counts(s, b)) {
				double[][] lines = lines(b);
				for (int i = 0; i < lines.length; i++) {
					BillPositionHq p = b.positions.get(i);
					double[] r = rows.computeIfAbsent(key(p.groupName, p.group, p.itemName, p.item, p.unit), k -> new double[6]);
					r[0] += p.count;
					r[1] += lines[i][1];
					r[2] += lines[i][2];
					r[3] = p.vat;
					r[5] += lines[i][1] - p.buyPrice * p.count;
				}
			}
		for (Order o : s.orders)
			for (OrderPosition p : o.positions) {
				double[] r = rows.computeIfAbsent(key(p.groupName, p.group, p.itemName, p.item, p.unit), k -> new double[6]);
				r[3] = p.vat;
				r[4] += p.count * p.price;
			}
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, double[]> e : rows.entrySet()) {
			String[] k = e.getKey().split("\t", -1);
			double[] r = e.getValue();
			list.add(map("groupName", k[0], "itemName", k[1], "unit", k[2], "chargeQuantity", r[0], "netAmount", r2(r[1]),
					"vat", r2(r[2]), "taxPercent", r[3], "noChargeAmount", r2(r[4]), "margin", r2(r[5])));
		}
		return map("dailySalesReports", list);
	}

	/** Per user the gross billed per VAT rate, tips, deposits, billed, open and total; per group the sales. */
	@SuppressWarnings("unchecked")
	static Object userTurnover(BackendServer s) {
		List<String> rates = new ArrayList<>();
		for (String r : s.properties.getOrDefault("vatRates", "").split(","))
			if (!r.trim().isEmpty()) rates.add(r.trim());
		for (BillHq b : s.bills)
			for (BillPositionHq p : b.positions)
				rate(rates, p.vat);
		Map<String, Map<String, Object>> users = new LinkedHashMap<>();
		Map<String, double[]> groups = new TreeMap<>();
		for (BillHq b : s.bills)
			if (counts(s, b)) {
				Map<String, Object> u = user(users, b.user, rates);
				double[][] lines = lines(b);
				for (int i = 0; i < lines.length; i++) {
					BillPositionHq p = b.positions.get(i);
					add((Map<String, Object>) u.get("taxMap"), rate(rates, p.vat), lines[i][0]);
					add(u, "billed", lines[i][0]);
					double[] g = groups.computeIfAbsent(group(p.groupName, p.group), k -> new double[5]);
					for (int j = 0; j < 4; j++)
						g[j] += lines[i][j];
					g[4] += lines[i][1] - p.buyPrice * p.count;
				}
				add(u, b.settlementType == null || "CASH".equals(b.settlementType) ? "TIPCash" : "TIPNonCash", b.service);
				add(u, "voucherRedeemed", b.voucher);
				add(u, "advancedCash", b.cashDeposit);
				add(u, "advancedCredit", b.creditDeposit);
			}
		for (Order o : s.orders)
			for (OrderPosition p : o.positions)
				add(user(users, o.user, rates), "open", p.count * p.price);
		for (Map<String, Object> u : users.values())
			u.put("total", r2((Double) u.get("billed") + (Double) u.get("open")));
		List<Object> sales = new ArrayList<>();
		for (Map.Entry<String, double[]> e : groups.entrySet()) {
			double[] g = e.getValue();
			sales.add(map("groupname", e.getKey(), "gross", r2(g[0]), "net", r2(g[1]), "vat", r2(g[2]), "discount", r2(g[3]), "margin", r2(g[4])));
		}
		return map("vatRates", rates, "turnoverList", users.values(), "salesList", sales);
	}

	private static Map<String, Object> user(Map<String, Map<String, Object>> users, String name, List<String> rates) {
		return users.computeIfAbsent(name == null ? "" : name, n -> {
			Map<String, Object> taxMap = new LinkedHashMap<>();
			for (String r : rates)
				taxMap.put(r, 0.0);
			return map("user", n, "taxMap", taxMap, "voucherSold", 0.0, "voucherRedeemed", 0.0, "advancedCash", 0.0, "advancedCredit", 0.0,
					"TIPCash", 0.0, "TIPNonCash", 0.0, "billed", 0.0, "open", 0.0, "total", 0.0, "print", "1");
		});
	}

	/** The entry of rates for a VAT rate, added when missing: 20.0 gives "20". */
	private static String rate(List<String> rates, double vat) {
		for (String r : rates)
			if (Double.parseDouble(r) == vat) return r;
		String r = vat == Math.rint(vat) ? String.valueOf((long) vat) : String.valueOf(vat);
		rates.add(r);
		return r;
	}

	private static void add(Map<String, Object> m, String key, double x) {
		m.put(key, r2((Double) m.get(key) + x));
	}

	private static String key(String groupName, Group group, String itemName, Item item, String unit) {
		return group(groupName, group) + "\t" + (itemName != null ? itemName : item != null ? item.name : "") + "\t" + (unit != null ? unit : "");
	}

	private static String group(String groupName, Group group) {
		return groupName != null ? groupName : group != null ? group.name : "";
	}

	private static boolean counts(BackendServer s, BillHq b) {
		return b.cancelled == 0 && s.businessDay.equals(BackendServer.day(b.businessDate));
	}

	static double r2(double x) {
		return Math.round(x * 100) / 100.0;
	}
}
