package at.talbeno.iqdroid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import at.talbeno.dto.Configuration;
import at.talbeno.util.ReachabilityTest;

/**
 * Tests the backend every few seconds while it runs, so that "serverReachability" stays current.
 */
public class ReachabilityService extends Service {
	private static final long INTERVAL = 5000;
	private volatile boolean running;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!running) {
			running = true;
			new Thread(new Runnable() {
				public void run() {
					while (running) {
						ReachabilityTest.isURLReachable(ReachabilityService.this, Configuration.baseRestUrl);
						try {
							Thread.sleep(INTERVAL);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}).start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
