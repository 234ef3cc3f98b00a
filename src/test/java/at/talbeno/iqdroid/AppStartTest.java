package at.talbeno.iqdroid;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import at.talbeno.services.SystemService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start, from the launcher intent as a phone would; prints each screen it lands on. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshInstallGoesToModeSelectionAndTrialToLoginWithDemoUsers() {
		Screens.reset();
		Intent launch = Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName());
		Robolectric.buildActivity(SplashScreen.class, launch).setup();
		ModeSelectionActivity mode = Screens.next(ModeSelectionActivity.class);
		System.out.println(Screens.dump(mode));
		// before setup there is no host row and no android_debug property: the currency is unknown
		assertNull(SystemService.getInstance(mode).getCurrencyCode());

		mode.findViewById(R.id.trial_version).performClick();
		LoginActivity login = Screens.next(LoginActivity.class);
		String screen = Screens.dump(login);
		System.out.println(screen);
		ListView users = (ListView) login.findViewById(R.id.l1);
		assertTrue(users.getAdapter().getCount() >= 2);
	}
}
