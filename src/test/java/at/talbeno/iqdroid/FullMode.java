package at.talbeno.iqdroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import at.talbeno.backend.BackendServer;
import java.net.InetAddress;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Base of the full-mode tests and their helpers: the backend replacement on a free port, and the app set up against it. */
public abstract class FullMode {
	/** The address that the seed's androidMobiles lists. */
	public static final String DEVICE_IP = "10.0.2.15";

	private static ServiceController<ReachabilityService> reachability;

	/** The backend replacement, started before each test and stopped after it. */
	protected BackendServer server;

	@Before
	public void backendUp() throws Exception {
		server = startBackend();
	}

	@After
	public void backendDown() {
		stop(server);
	}

	/** Starts the backend replacement and gives the device the address it knows. */
	public static BackendServer startBackend() throws Exception {
		Screens.reset();
		BackendServer server = BackendServer.start(0);
		setDeviceAddress(DEVICE_IP);
		return server;
	}

	/** Stops the reachability service that online() ran, and the backend. */
	public static void stop(BackendServer server) {
		if (reachability != null) {
			reachability.destroy();
			reachability = null;
		}
		server.stop();
	}

	/** Runs the ReachabilityService that login started as the system would (Robolectric runs no started service), until the app sees the backend. */
	public static void online() {
		Intent started;
		do {
			started = shadowOf(Screens.app()).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(ReachabilityService.class.getName()));
		reachability = Robolectric.buildService(ReachabilityService.class, started).create().startCommand(0, 1);
		awaitReachability(true);
	}

	/** Waits up to ten seconds for "serverReachability" to hold the answer expected. */
	public static void awaitReachability(boolean expected) {
		Screens.await(() -> reachable() == expected);
	}

	public static boolean reachable() {
		return Screens.app().getSharedPreferences("sharedPref", Context.MODE_PRIVATE).getBoolean("serverReachability", false);
	}

	public static void setDeviceAddress(String ip) throws Exception {
		WifiManager wifi = (WifiManager) Screens.app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Setup as a user does it: the launcher, "full version", host and port on Settings, OK. */
	public static LoginActivity setUp(BackendServer server) {
		Robolectric.buildActivity(SplashScreen.class).setup();
		Screens.next(ModeSelectionActivity.class).findViewById(R.id.full_version).performClick();
		Settings settings = Screens.next(Settings.class);
		((EditText) settings.findViewById(R.id.host_name)).setText("127.0.0.1");
		((EditText) settings.findViewById(R.id.port_no)).setText(String.valueOf(server.port()));
		settings.findViewById(R.id.ok).performClick();
		return Screens.next(LoginActivity.class);
	}

	/** Setup and login, with the reachability service that login starts running. */
	protected TableLayoutsActivity login(String user, String pin) {
		LoginActivity login = setUp(server);
		online();
		return login(login, user, pin);
	}

	/** Taps the table on the plan, which opens its order page. */
	public static OrderPage open(TableLayoutsActivity plan, int table) {
		plan.findViewById(table).performClick();
		return Screens.next(OrderPage.class);
	}

	/** Taps the user on the login list and types the PIN when one is asked; null PIN for none. */
	public static TableLayoutsActivity login(LoginActivity login, String user, String pin) {
		ListView users = (ListView) login.findViewById(R.id.l1);
		for (int i = 0; i < users.getAdapter().getCount(); i++) {
			if (user.equals(((HashMap<?, ?>) users.getAdapter().getItem(i)).get("txt"))) {
				shadowOf(users).performItemClick(i);
			}
		}
		Screens.idle();
		if (pin != null) {
			android.app.Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.pin_no)).setText(pin);
			dialog.findViewById(R.id.ok).performClick();
		}
		return Screens.next(TableLayoutsActivity.class);
	}
}
