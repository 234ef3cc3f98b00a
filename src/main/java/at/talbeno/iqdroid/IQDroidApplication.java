package at.talbeno.iqdroid;

import android.app.Application;

/**
 * The application: holds the user that is logged in.
 */
public class IQDroidApplication extends Application {
	private static IQDroidApplication instance;
	private String currentUser;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static IQDroidApplication getApplication() {
		return instance;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}
}
