package at.talbeno.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Background work behind a progress dialog: shown before the work, dismissed after it.
 */
public class BaseTask extends AsyncTask<Object, Object, Object> {
	protected Activity activity;
	private final String title;
	private final String message;
	private final boolean showDialog;
	private ProgressDialog progressDialog;

	public BaseTask(Activity activity, String title, String message, boolean showDialog) {
		this.activity = activity;
		this.title = title;
		this.message = message;
		this.showDialog = showDialog;
	}

	@Override
	protected void onPreExecute() {
		if (showDialog && !activity.isFinishing()) {
			progressDialog = ProgressDialog.show(activity, title, message);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
