// Replacement of the backend REST server, for development and tests only (never shipped): it serves
// the paths the app calls under /iqos/mvc from in-memory state seeded by stubs/seed.json.
package at.talbeno.backend;

import at.talbeno.dto.BillHq;
import at.talbeno.dto.BillPositionHq;
import at.talbeno.dto.BillProperties;
import at.talbeno.dto.BillType;
import at.talbeno.dto.Booking;
import at.talbeno.dto.Cancelation;
import at.talbeno.dto.CancellationStatus;
import at.talbeno.dto.KitchenMessage;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Table;
import at.talbeno.dto.TableState;
import at.talbeno.dto.User;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer implements HttpHandler {

	static final String BASE = "/iqos/mvc", APK = "/iqos/OrderManager/";
	static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	static final List<String> PRINTS = Arrays.asList("POST /CurrentDaySales/printOnSlip", "POST /CurrentDaySales/print",
			"POST /closedOrders/printOnSlip", "POST /closedOrders/print", "POST /turnover/receipt", "POST /turnover/printOnSlip", "POST /turnover/print",
			"POST /turnover/printTotalOnSlip", "GET /android/salesreport/slip", "POST /cancelations/print");

	/** An order closed by its bill. */
	public static class Closed {
		public Order order;
		public Date closed;
		public BillHq bill;
	}

	private HttpServer http;
	final JsonNode seed;
	final Map<String, String> properties = new HashMap<>();
	final Map<Long, Table> tables = new HashMap<>();
	final List<User> users;
	final List<Booking> bookings;
	final List<Long> outOfStock;
	final List<Order> orders = new ArrayList<>();
	final List<BillHq> bills = new ArrayList<>();
	final List<Closed> closedOrders = new ArrayList<>();
	final List<Cancelation> cancelations = new ArrayList<>();
	final List<KitchenMessage> kitchenMessages = new ArrayList<>();
	final List<Booking> confirmedBookings = new ArrayList<>();
	final List<String> printLog = new ArrayList<>();
	final List<String> requests = new ArrayList<>();
	/** Raw bodies answered instead to requests of a pattern, e.g. "error", which the app reads as a failed call; a null body ends it. */
	final Map<String, String> replies = new HashMap<>();
	/** The clientId cookie last sent from each remote address: plain GETs such as lock carry none. */
	final Map<String, String> clientIds = new HashMap<>();
	LocalDate businessDay = LocalDate.now();
	boolean maintenance;
	long seq = 1000, billNumber;

	BackendServer() throws IOException {
		File file = new File("stubs/seed.json");
		try (InputStream in = file.exists() ? new java.io.FileInputStream(file) : BackendServer.class.getResourceAsStream("/seed.json")) {
			seed = mapper.readTree(in);
		}
		seed.get("properties").fields().forEachRemaining(e -> properties.put(e.getKey(), e.getValue().asText()));
		for (JsonNode layout : layouts(true))
			for (JsonNode t : layout.get("tables"))
				tables.put(t.get("id").asLong(), mapper.convertValue(t, Table.class));
		users = mapper.convertValue(seed.get("users"), new TypeReference<List<User>>() {});
		outOfStock = mapper.convertValue(seed.get("outOfStock"), new TypeReference<List<Long>>() {});
		bookings = new ArrayList<>();
		for (JsonNode b : seed.get("bookings")) {
			Booking booking = mapper.convertValue(b, Booking.class);
			booking.booking = Date.from(LocalDate.now().atTime(LocalTime.parse(b.get("time").asText())).atZone(ZoneId.systemDefault()).toInstant());
			bookings.add(booking);
		}
	}

	public static BackendServer start(int port) throws IOException {
		BackendServer server = new BackendServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server);
		server.http.setExecutor(Executors.newCachedThreadPool());
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend stub listening on http://127.0.0.1:" + server.port() + BASE);
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() {
		http.stop(0);
		((ExecutorService) http.getExecutor()).shutdown();
	}

	public synchronized void setProperty(String name, String value) { properties.put(name, value); }
	public synchronized void reply(String pattern, String body) { if (body == null) replies.remove(pattern); else replies.put(pattern, body); }

	/** Refuses the request with the status from now on; null serves it again. */

	public List<Order> orders() { return orders; }
	public List<BillHq> bills() { return bills; }
	public List<Closed> closedOrders() { return closedOrders; }
	public List<Cancelation> cancelations() { return cancelations; }
	public List<KitchenMessage> kitchenMessages() { return kitchenMessages; }
	public List<Booking> confirmedBookings() { return confirmedBookings; }
	public List<String> printLog() { return printLog; }
	/** Every request received, as "METHOD URI" and its body when there is one. */
	public synchronized List<String> requests() { return new ArrayList<>(requests); }
	public boolean maintenance() { return maintenance; }
	public LocalDate businessDay() { return businessDay; }

	/** Order id to the address that locks it. */
	public synchronized Map<Long, String> locks() {
		Map<Long, String> locks = new HashMap<>();
		for (Order o : orders)
			if (o.lockedBy != null) locks.put(o.id, o.lockedBy);
		return locks;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String remote = ex.getRemoteAddress().getAddress().getHostAddress(), cookie = ex.getRequestHeaders().getFirst("Cookie");
		System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + (body.length() > 300 ? body.substring(0, 300) + "..." : body)));
		synchronized (this) {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
		}
		int status = 200;
		byte[] reply;
		try {
			if (path.startsWith(APK)) {
				// an empty zip archive stands in for the newer APK
				reply = new byte[22];
				reply[0] = 'P'; reply[1] = 'K'; reply[2] = 5; reply[3] = 6;
			} else {
				synchronized (this) {
					if (cookie != null && cookie.startsWith("clientId=") && !cookie.equals("clientId=") && !cookie.equals("clientId=null"))
						clientIds.put(remote, cookie.substring(9));
					Object result = path.startsWith(BASE) ? route(ex.getRequestMethod() + " " + path.substring(BASE.length()), body,
							form(ex.getRequestURI().getRawQuery()), clientIds.getOrDefault(remote, remote), ex.getRequestHeaders().getFirst("Host")) : this;
					if (result == this) {
						status = 404;
						result = map("error", "unknown path " + path);
					}
					reply = result instanceof byte[] ? (byte[]) result : mapper.writeValueAsBytes(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = mapper.writeValueAsBytes(map("error", String.valueOf(e)));
		}
		ex.getResponseHeaders().set("Content-Type", path.startsWith(APK) ? "application/vnd.android.package-archive" : "application/json");
		ex.sendResponseHeaders(status, reply.length);
		ex.getResponseBody().write(reply);
		ex.close();
	}

	/** Answers one request on the state; returns this for an unknown path. */
	private Object route(String req, String body, Map<String, String> query, String caller, String host) throws IOException {
		String[] a;
		for (Map.Entry<String, String> r : replies.entrySet())
			if (match(req, r.getKey()) != null) return r.getValue().getBytes(StandardCharsets.UTF_8);
		// setup, properties and master data
		if (match(req, "GET /properties/getservertime") != null) return System.currentTimeMillis();
		if ((a = match(req, "GET /properties/*")) != null) return properties.getOrDefault(a[0], "");
		if (match(req, "POST /properties/getbypost") != null) return properties.getOrDefault(form(body).get("name"), "");
		if (match(req, "POST /properties/set/bypost") != null) {
			Map<String, String> f = form(body);
			properties.put(f.get("name"), f.get("value"));
			return f;
		}
		if (match(req, "POST /iqDroid/propertiesBulk") != null) {
			List<Object> list = new ArrayList<>();
			for (JsonNode name : mapper.readTree(body).get("property_names"))
				list.add(map("name", name.asText(), "value", properties.getOrDefault(name.asText(), "")));
			return list;
		}
		if (match(req, "GET /ordermanConfiguration") != null) return seed.get("ordermanConfiguration");
		if (match(req, "GET /users") != null) return users;
		if (match(req, "GET /customers") != null) return seed.get("customers");
		if ((a = match(req, "GET /login/*")) != null) return map("user", a[0]);
		if (match(req, "GET /tableLayouts") != null) {
			List<Object> list = new ArrayList<>();
			for (JsonNode layout : layouts(false))
				list.add(map("id", layout.get("id").asLong(), "name", layout.get("name").asText()));
			return list;
		}
		if ((a = match(req, "GET /tableLayouts/*")) != null) {
			for (JsonNode layout : layouts(true))
				if (layout.get("id").asText().equals(a[0])) return layout(layout, caller);
			return null;
		}
		if (match(req, "GET /tables/regulars") != null) return layout(seed.get("regulars"), caller);
		if (match(req, "GET /groupsPDA") != null) {
			List<Object> list = new ArrayList<>();
			for (JsonNode g : seed.get("groups"))
				list.add(group(g));
			return list;
		}
		if ((a = match(req, "GET /groups/*/items")) != null) {
			List<Object> list = new ArrayList<>();
			for (JsonNode g : seed.get("groups"))
				if (g.get("id").asText().equals(a[0]))
					for (JsonNode i : g.get("items")) {
						ObjectNode item = ((ObjectNode) i.deepCopy()).without("additions");
						item.set("group", group(g));
						item.set("viewGroup", group(g));
						list.add(item);
					}
			return list;
		}
		if ((a = match(req, "GET /items/*/additions")) != null) {
			for (JsonNode g : seed.get("groups"))
				for (JsonNode i : g.get("items"))
					if (i.get("id").asText().equals(a[0]) && i.has("additions")) return i.get("additions");
			return new ArrayList<>();
		}
		if ((a = match(req, "GET /specialConfigPrepositions/*")) != null) return groupList(a[0], "prepositions");
		if ((a = match(req, "GET /specialConfigNouns/*")) != null) return groupList(a[0], "nouns");
		if (match(req, "GET /outOfStock") != null) {
			Map<String, Map<String, Boolean>> stock = new HashMap<>();
			for (JsonNode g : seed.get("groups"))
				for (JsonNode i : g.get("items"))
					if (outOfStock.contains(i.get("id").asLong()))
						stock.computeIfAbsent(g.get("id").asText(), k -> new HashMap<>()).put(i.get("id").asText(), true);
			return stock;
		}
		if (match(req, "POST /android/version") != null)
			return map("appURI", "http://" + host + APK + seed.at("/apk/file").asText(),
					"latestVersion", mapper.writeValueAsString(seed.at("/apk/latestVersion").asText()));
		if (match(req, "POST /android/log") != null) return map("logged", true);

		// orders and parties
		if ((a = match(req, "GET /tables/*/orders")) != null) return tableOrders(Long.parseLong(a[0]));
		if ((a = match(req, "GET /tables/*/maxParty")) != null) return maxParty(Long.parseLong(a[0]));
		if (match(req, "GET /orders/unlock") != null) {
			for (Order o : orders)
				if (caller.equals(o.lockedBy)) o.lockedBy = null;
			return map("unlocked", caller);
		}
		if ((a = match(req, "GET /orders/*/lock")) != null) {
			Order o = order(a[0]);
			if (o != null) o.lockedBy = caller;
			return o;
		}
		if ((a = match(req, "GET /orders/*/move/*/*")) != null) {
			Order o = order(a[0]);
			Table t = tables.get(Long.parseLong(a[1]));
			if (o != null && t != null) {
				o.party = maxParty(t.id) + 1;
				o.table = t;
			}
			return t == null ? new ArrayList<>() : tableOrders(t.id);
		}
		if ((a = match(req, "GET /orders/*/merge/*")) != null) {
			Order source = order(a[0]), target = order(a[1]);
			if (source != null && target != null && source != target) {
				target.positions.addAll(source.positions);
				orders.remove(source);
			}
			return target;
		}
		if ((a = match(req, "GET /orders/*/print")) != null) {
			Order o = order(a[0]);
			if (o != null)
				for (OrderPosition p : o.positions)
					p.print = false;
			return print(req, caller);
		}
		if (match(req, "GET /orders/*/printOrderSum") != null) return print(req, caller);
		if ((a = match(req, "GET /orders/*")) != null) return order(a[0]);
		if (match(req, "PUT /orders") != null) return create(mapper.readValue(body, Order.class));
		if (match(req, "POST /orders") != null) {
			Order o = mapper.readValue(body, Order.class), old = order(String.valueOf(o.id));
			ids(o);
			if (old != null) {
				o.lockedBy = old.lockedBy;
				orders.set(orders.indexOf(old), o);
			} else
				orders.add(o);
			return o;
		}
		if ((a = match(req, "DELETE /orders/*")) != null) return orders.remove(order(a[0]));
		if (match(req, "GET /closedOrders") != null) {
			List<Object> list = new ArrayList<>();
			for (Closed c : closedOrders)
				if (businessDay.equals(day(c.bill.businessDate))) list.add(closed(c, true));
			return list;
		}
		if ((a = match(req, "GET /closedOrders/*/*")) != null) {
			List<Object> list = new ArrayList<>();
			for (Closed c : closedOrders)
				if (c.order.table != null && String.valueOf(c.order.table.id).equals(a[0])) list.add(closed(c, false));
			return list;
		}
		if ((a = match(req, "GET /closedOrders/dearchive/*/*")) != null) return dearchive(a[0], a[1]);
		if (match(req, "POST /closedOrder/ajax") != null) return dearchive(form(body).get("id"), null);
		if (match(req, "PUT /kitchenMessages") != null) {
			KitchenMessage m = mapper.readValue(body, KitchenMessage.class);
			kitchenMessages.add(m);
			return print("kitchen message " + (m.table != null ? m.table.name : "") + ": " + m.message, caller);
		}
		if (match(req, "GET /MTScale/getBon/readJournal") != null || match(req, "GET /MTScale/getBon/createBill") != null) {
			print(req + " " + query, caller);
			return map("isSuccess", true);
		}

		// bills and cancellations
		if (match(req, "PUT /bills") != null) {
			BillHq b = bill(mapper.readValue(body, BillProperties.class), caller);
			return map("id", b.id, "number", b.number, "total", Reports.total(b), "tip", b.service, "vat", Reports.vat(b));
		}
		if (match(req, "PUT /iqDroid/bills") != null)
			return Arrays.asList(bill(mapper.readValue(body, BillProperties.class), caller));
		if (match(req, "PUT /cancelations") != null) {
			List<Cancelation> list = mapper.readValue(body, new TypeReference<List<Cancelation>>() {});
			for (Cancelation c : list) {
				c.id = ++seq;
				if (c.time == null) c.time = new Date();
			}
			cancelations.addAll(list);
			return list;
		}
		if ((a = match(req, "GET /cancelations/*")) != null) {
			for (Cancelation c : cancelations)
				if (String.valueOf(c.id).equals(a[0])) return c;
			return null;
		}

		// bookings
		if (match(req, "GET /bookings/current") != null) {
			List<Booking> list = new ArrayList<>();
			for (Booking b : bookings)
				if (current(b)) list.add(b);
			return list;
		}
		if (match(req, "POST /bookings/confirm") != null) {
			Booking confirmed = mapper.readValue(body, Booking.class);
			for (Booking b : bookings)
				if (b.id == confirmed.id) {
					b.tableid = confirmed.tableid;
					b.booked = new Date();
					confirmedBookings.add(b);
					return b;
				}
			return null;
		}

		// reports, business day and administration
		if (match(req, "GET /CurrentDaySales") != null) return Reports.currentDaySales(this);
		if (match(req, "GET /android/userturnover/currentday") != null) return Reports.userTurnover(this);
		if (match(req, "GET /dayclosure") != null) return businessDay.toString();
		if (match(req, "GET /dayclosure/close") != null) {
			LocalDate closed = businessDay;
			businessDay = businessDay.plusDays(1);
			return map("closed", closed.toString(), "businessDay", businessDay.toString());
		}
		if (match(req, "GET /admin/locks") != null) {
			int released = 0;
			for (Order o : orders)
				if (o.lockedBy != null) {
					o.lockedBy = null;
					released++;
				}
			return map("heading", released + " locks released");
		}
		if (match(req, "GET /admin/remote/maintenance/start") != null || match(req, "GET /admin/remote/maintenance/stop") != null) {
			maintenance = req.endsWith("start");
			return map("maintenance", maintenance);
		}
		if (PRINTS.contains(req)) return print(req + (body.isEmpty() ? "" : " " + body), caller);
		return this;
	}

	/** Bills the order of the properties: the order leaves the open orders and becomes a closed order. */
	private BillHq bill(BillProperties p, String caller) {
		Order o = p.order;
		orders.remove(order(String.valueOf(o.id)));
		if (o.id == null || o.id <= 0) o.id = ++seq;
		if (o.positions == null) o.positions = new ArrayList<>();
		if (o.time == null) o.time = new Date();
		ids(o);
		o.lockedBy = null;
		BillHq b = new BillHq(o);
		b.id = ++seq;
		b.rgNum = b.seqNumber = ++billNumber;
		b.number = String.valueOf(billNumber);
		b.user = p.user != null ? p.user : o.user;
		if (p.customer != null) b.customer = p.customer;
		b.numberOfGuests = o.numberOfGuests;
		b.businessDate = Date.from(businessDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
		b.billingDate = p.billingDate != null ? p.billingDate : new Date();
		b.timestamp = System.currentTimeMillis();
		b.discountPercent = p.discountPercent;
		b.discount = p.discount;
		b.service = p.service != null ? p.service : 0;
		b.voucher = p.voucher != null ? p.voucher : 0;
		b.cashDeposit = p.cashDeposit;
		b.creditDeposit = p.creditDeposit;
		b.paymentTerms = p.paymentTerms;
		b.footer = p.footer;
		b.vatIncluded = p.vatIncluded;
		b.vatBill = p.vatBill;
		b.type = BillType.fromInt(p.billType);
		b.cancellationStatus = CancellationStatus.NONE;
		b.terminalId = caller;
		if (p.billSettlement != null) {
			b.settlementType = p.billSettlement.settlementType;
			b.settlementAccount = p.billSettlement.settlementAccount;
			b.settlementDate = b.billingDate;
		}
		b.positions = new ArrayList<>();
		for (OrderPosition pos : o.positions) {
			BillPositionHq bp = new BillPositionHq(pos);
			bp.id = pos.id;
			bp.billid = b.id;
			bp.seqNumber = b.positions.size() + 1;
			b.positions.add(bp);
		}
		b.cashRegisterSecurity = Reports.security(b);
		bills.add(b);
		Closed c = new Closed();
		c.order = o;
		c.closed = new Date();
		c.bill = b;
		closedOrders.add(c);
		if (p.printSlip || Boolean.TRUE.equals(p.printA4))
			print("bill " + b.number + (p.printSlip ? " slip" : "") + (Boolean.TRUE.equals(p.printA4) ? " A4" : "")
					+ (Boolean.TRUE.equals(p.printCopy) ? " copy" : ""), caller);
		return b;
	}

	/** Puts a closed order back on its table as an open order; its bill is cancelled. */
	private Order dearchive(String id, String waiter) {
		for (Closed c : closedOrders)
			if (String.valueOf(c.order.id).equals(id)) {
				closedOrders.remove(c);
				c.bill.cancelled = 1;
				c.bill.cancellationStatus = CancellationStatus.CANCELLED_BY_RESTORE;
				c.bill.cancellationDate = new Date();
				c.bill.cancellationReason = "restored" + (waiter != null ? " by " + waiter : "");
				for (Order o : tableOrders(c.order.table.id))
					if (o.party == c.order.party) c.order.party = maxParty(c.order.table.id) + 1;
				orders.add(c.order);
				return c.order;
			}
		return null;
	}

	private Order create(Order o) {
		o.id = ++seq;
		if (o.party <= 0) o.party = maxParty(o.table.id) + 1;
		if (o.time == null) o.time = new Date();
		if (o.positions == null) o.positions = new ArrayList<>();
		o.newOrder = false;
		o.lockedBy = null;
		ids(o);
		orders.add(o);
		return o;
	}

	/** Gives new positions an id and the order's time. */
	private void ids(Order o) {
		for (OrderPosition p : o.positions) {
			if (p.id == null || p.id <= 0) p.id = ++seq;
			if (p.time == null) p.time = o.time;
			p.recentlyOrdered = false; // the device's mark of a position not yet sent
		}
	}

	private Order order(String id) {
		for (Order o : orders)
			if (String.valueOf(o.id).equals(id)) return o;
		return null;
	}

	List<Order> tableOrders(long tableId) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders)
			if (o.table != null && o.table.id == tableId) list.add(o);
		list.sort((x, y) -> x.party - y.party);
		return list;
	}

	private int maxParty(long tableId) {
		int max = 0;
		for (Order o : tableOrders(tableId))
			max = Math.max(max, o.party);
		return max;
	}

	/** A layout with the state of each table for the caller; orderId is the table's slot, column * 100 + row. */
	private Object layout(JsonNode layout, String caller) {
		List<TableState> states = new ArrayList<>();
		for (JsonNode t : layout.get("tables")) {
			TableState s = new TableState();
			s.table = tables.get(t.get("id").asLong());
			s.orderId = 100 * (states.size() % 3 + 1) + states.size() / 3 + 1;
			List<Order> on = tableOrders(s.table.id);
			for (Booking b : bookings)
				if (current(b) && b.tableid != null && b.tableid.contains("," + s.table.id + ",")) s.booking = b;
			s.numberOfParties = on.size();
			s.tableStatus = on.isEmpty() ? (s.booking != null ? "BOOKED" : "FREE") : "TAKEN";
			// a lock shows only in the order's lockedBy, and a table billed in the last ten minutes is LEAVING
			for (Closed c : closedOrders)
				if (on.isEmpty() && s.booking == null && c.order.table != null && c.order.table.id == s.table.id && c.closed.getTime() > System.currentTimeMillis() - 600000) s.tableStatus = "LEAVING";
			for (User u : users)
				if (!on.isEmpty() && u.name.equals(on.get(0).user)) s.userColor = u.color;
			states.add(s);
		}
		return map("id", layout.get("id").asLong(), "name", layout.get("name").asText(), "tableStates", states);
	}

	private boolean current(Booking b) {
		return b.active && confirmedBookings.stream().noneMatch(c -> c == b) && LocalDate.now().equals(day(b.booking));
	}

	private Map<String, Object> closed(Closed c, boolean isoDates) {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		return map("id", c.order.id, "table", c.order.table, "user", c.order.user, "party", c.order.party,
				"time", isoDates ? iso.format(c.order.time) : c.order.time, "closed", isoDates ? iso.format(c.closed) : c.closed,
				"positions", c.order.positions);
	}

	private ObjectNode group(JsonNode g) {
		return ((ObjectNode) g.deepCopy()).without(Arrays.asList("items", "prepositions", "nouns"));
	}

	private Object groupList(String groupId, String name) {
		for (JsonNode g : seed.get("groups"))
			if (g.get("id").asText().equals(groupId) && g.has(name)) return g.get(name);
		return new ArrayList<>();
	}

	/** The table layouts, and the regulars layout (id 0) when asked. */
	private List<JsonNode> layouts(boolean regulars) {
		List<JsonNode> list = new ArrayList<>();
		seed.get("tableLayouts").forEach(list::add);
		if (regulars) list.add(seed.get("regulars"));
		return list;
	}

	private Object print(String what, String caller) {
		printLog.add(what);
		System.out.println("[print] " + what + " (from " + caller + ")");
		return map("printed", true);
	}

	static LocalDate day(Date date) {
		return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A form body or raw query, k=v&k2=v2, URL-encoded in UTF-8. */
	static Map<String, String> form(String body) {
		Map<String, String> f = new LinkedHashMap<>();
		if (body != null && !body.isEmpty())
			for (String kv : body.split("&")) {
				String[] p = kv.split("=", 2);
				f.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
			}
		return f;
	}

	/** The wildcards of pattern that req matches segment by segment, or null. */
	static String[] match(String req, String pattern) {
		String[] r = req.split("/"), p = pattern.split("/");
		if (r.length != p.length) return null;
		List<String> args = new ArrayList<>();
		for (int i = 0; i < p.length; i++)
			if (p[i].equals("*")) args.add(r[i]);
			else if (!p[i].equals(r[i])) return null;
		return args.toArray(new String[0]);
	}
}
