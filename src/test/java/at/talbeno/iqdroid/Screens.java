package at.talbeno.iqdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

/** Test helpers: follow the app from screen to screen as a phone would, and read what a screen shows. */
public final class Screens {
	private Screens() {
	}

	/** Forgets the process-wide singletons of an earlier test, as a new process would. */
	public static void reset() {
		try {
			for (Class<?> type : new Class<?>[] {at.talbeno.services.SystemService.class,
					at.talbeno.printer.impl.PrinterServiceImpl.class, at.talbeno.printer.impl.PrinterSpoolerService.class,
					at.talbeno.util.I18nServiceImpl.class}) {
				java.lang.reflect.Field field = type.getDeclaredField("singleInstance");
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		at.talbeno.dto.Configuration.baseRestUrl = null;
		at.talbeno.util.Constants.USE_BLUETOOTH_PRINTER = false;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what the main looper has due, waiting up to ten seconds for background threads to post. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until an activity was started, then starts it as the system would. */
	public static <T extends Activity> T next(Class<T> expected) {
		Intent intent = null;
		for (int i = 0; i < 200 && intent == null; i++) {
			idle();
			intent = shadowOf(app()).getNextStartedActivity();
			if (intent == null) {
				sleep(50);
			}
		}
		assertNotNull("no activity was started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		idle();
		return activity;
	}

	/** The bill screen, once its background task has loaded the order and shows the total. */
	public static BillPropertiesActivity billProperties() {
		BillPropertiesActivity properties = next(BillPropertiesActivity.class);
		TextView total = (TextView) properties.findViewById(R.id.total);
		await(() -> total.getText().length() > 0);
		return properties;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void await(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			sleep(50);
			idle();
		}
		org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The activity's name, then every visible text and button of its window, one a line. */
	public static String dump(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		dump(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void dump(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String kind = view instanceof android.widget.Button ? "[button] " : "";
			out.append("  ").append(kind).append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), out);
			}
		}
	}
}
