package at.talbeno.iqdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import at.talbeno.backend.BackendServer;
import at.talbeno.dto.Configuration;
import at.talbeno.util.ReachabilityTest;
import java.time.Duration;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Trial mode and offline mode on the local database, and the upload of offline orders. */
@RunWith(RobolectricTestRunner.class)
public class TrialOfflineTest {

	@Test
	public void trialOrderIsSavedLocallyAndShownAgain() {
		TableLayoutsActivity plan = trialLogin();
		OrderPage page = open(plan, 1);
		System.out.println(Screens.dump(page));
		page.findViewById(101).performClick();
		page.findViewById(101).performClick();
		Screens.idle();
		System.out.println(Screens.dump(page));
		page.findViewById(R.id.ok).performClick();
		plan = Screens.next(TableLayoutsActivity.class);
		System.out.println(query("SELECT * FROM order_head"));
		System.out.println(query("SELECT * FROM order_pos"));
		System.out.println(query("SELECT table_id, offline_status FROM table_names"));
		page = open(plan, 1);
		System.out.println(Screens.dump(page));
	}

	@Test
	public void trialBillsLocally() {
		TableLayoutsActivity plan = trialLogin();
		OrderPage page = open(plan, 2);
		page.findViewById(101).performClick();
		page.findViewById(R.id.immidiate_bill).performClick();
		plan = Screens.next(TableLayoutsActivity.class);
		System.out.println(query("SELECT * FROM bill_head"));
		System.out.println(query("SELECT * FROM bill_pos"));
		System.out.println(query("SELECT * FROM order_head"));
		System.out.println(query("SELECT table_id, offline_status FROM table_names"));

		page = open(plan, 1);
		page.findViewById(102).performClick();
		page.findViewById(103).performClick();
		page.findViewById(R.id.ok).performClick();
		page = open(Screens.next(TableLayoutsActivity.class), 1);
		page.findViewById(R.id.immidiate_bill).performClick();
		BillActivity bill = Screens.next(BillActivity.class);
		System.out.println(Screens.dump(bill));
		bill.findViewById(R.id.ok).performClick();
		BillPropertiesActivity props = Screens.next(BillPropertiesActivity.class);
		System.out.println(Screens.dump(props));
		props.findViewById(R.id.ok).performClick();
		plan = Screens.next(TableLayoutsActivity.class);
		System.out.println(query("SELECT * FROM bill_head"));
		System.out.println(query("SELECT * FROM bill_pos"));
		System.out.println(query("SELECT * FROM order_head"));
		System.out.println(query("SELECT table_id, offline_status FROM table_names"));
	}

	@Test
	public void offlineOrdersAreUploadedWhenTheBackendAnswersAgain() throws Exception {
		BackendServer server = FullMode.startBackend();
		server.setProperty("enable_android_offline_mode", "1");
		LoginActivity login = FullMode.setUp(server);
		System.out.println("reach " + reachable());
		TableLayoutsActivity plan = FullMode.login(login, "Anna", "1111");
		System.out.println(query("SELECT table_id, offline_status, status FROM table_names"));
		int port = server.port();
		server.stop();
		System.out.println("reach " + reachable());
		OrderPage page = open(plan, 1);
		System.out.println(Screens.dump(page));
		page.findViewById(11).performClick();
		page.findViewById(12).performClick();
		page.findViewById(R.id.ok).performClick();
		plan = Screens.next(TableLayoutsActivity.class);
		System.out.println(query("SELECT * FROM order_head"));
		System.out.println(query("SELECT * FROM order_pos"));
		System.out.println(query("SELECT table_id, offline_status, status FROM table_names"));
		server = BackendServer.start(port);
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Intent service = shadowOf(Screens.app()).getNextStartedService();
			System.out.println("service " + service);
			while (service != null && !service.getComponent().getClassName().equals(OrderSynchService.class.getName())) {
				service = shadowOf(Screens.app()).getNextStartedService();
				System.out.println("service " + service);
			}
			Robolectric.buildService(OrderSynchService.class, service).create().startCommand(0, 1);
			for (int i = 0; i < 100 && server.printLog().isEmpty(); i++) {
				Screens.idle();
				Screens.sleep(50);
			}
			System.out.println(server.orders().size() + " " + server.printLog());
			System.out.println(query("SELECT * FROM order_head"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void trialSplitBill() {
		TableLayoutsActivity plan = trialLogin();
		OrderPage page = open(plan, 3);
		page.findViewById(101).performClick();
		page.findViewById(102).performClick();
		page.findViewById(103).performClick();
		page.findViewById(R.id.ok).performClick();
		page = open(Screens.next(TableLayoutsActivity.class), 3);
		page.findViewById(R.id.immidiate_bill).performClick();
		BillActivity bill = Screens.next(BillActivity.class);
		System.out.println(Screens.dump(bill));
		ListView rows = (ListView) bill.findViewById(R.id.listviewItem);
		shadowOf(rows).performItemClick(0);
		Screens.idle();
		System.out.println(Screens.dump(bill));
		bill.findViewById(R.id.ok).performClick();
		BillPropertiesActivity props = Screens.next(BillPropertiesActivity.class);
		System.out.println(Screens.dump(props));
		props.findViewById(R.id.ok).performClick();
		bill = Screens.next(BillActivity.class);
		System.out.println(Screens.dump(bill));
		System.out.println(query("SELECT * FROM bill_pos"));
		System.out.println(query("SELECT * FROM order_head"));
		System.out.println(query("SELECT * FROM order_pos"));
		System.out.println(query("SELECT table_id, offline_status FROM table_names"));
	}

	static boolean reachable() {
		return ReachabilityTest.isURLReachable(Screens.app(), Configuration.baseRestUrl);
	}

	static TableLayoutsActivity trialLogin() {
		Screens.reset();
		Robolectric.buildActivity(SplashScreen.class).setup();
		Screens.next(ModeSelectionActivity.class).findViewById(R.id.trial_version).performClick();
		LoginActivity login = Screens.next(LoginActivity.class);
		return FullMode.login(login, "Max", null);
	}

	static OrderPage open(TableLayoutsActivity plan, int tableId) {
		plan.findViewById(tableId).performClick();
		return Screens.next(OrderPage.class);
	}

	static String query(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Screens.app().getDatabasePath("Orderman").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder out = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					out.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
				}
				out.append('\n');
			}
		} finally {
			db.close();
		}
		return out.toString();
	}
}
