package at.talbeno.iqdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import at.talbeno.backend.BackendServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Setup, login, admin entry and settings against the backend replacement (full mode). */
@RunWith(RobolectricTestRunner.class)
public class SetupLoginTest {
	private BackendServer server;

	@Before
	public void startBackend() throws Exception {
		server = FullMode.startBackend();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	@Test
	public void fullSetupListsTheServersUsersAndAWaiterLogsIn() {
		LoginActivity login = FullMode.setUp(server);
		ListView users = (ListView) login.findViewById(R.id.l1);
		assertEquals(3, users.getAdapter().getCount());
		TableLayoutsActivity tables = FullMode.login(login, "Anna", "1111");
		System.out.println(Screens.dump(tables));
		assertEquals("Anna", ((IQDroidApplication) tables.getApplication()).getCurrentUser());
	}
}
