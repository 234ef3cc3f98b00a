package at.talbeno.iqdroid.reports;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import at.talbeno.dto.Configuration;
import at.talbeno.facades.ReportFacade;
import at.talbeno.iqdroid.R;
import at.talbeno.services.SystemService;
import at.talbeno.util.DeviceDetails;
import at.talbeno.util.ErrorObj;
import at.talbeno.util.StringUtils;

/**
 * Shows the current business day and, on "yes", asks the server to close it, passing the device
 * IP; the screen closes once the server has closed the day, else an alert shows.
 */
public class DayClosure extends Activity {
	Configuration con;
	String hostName;
	Button cancel, yes, no, print;
	ReportFacade reportFacade;
	TextView businessDay;
	ListView listView;
	DeviceDetails deviceDetails;
	ErrorObj errorObj;
	Resources res;
	private SystemService systemService;

	@Override
	public void onBackPressed() { }

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.day_closure);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		systemService=SystemService.getInstance(this);
		cancel=(Button) findViewById(R.id.cancel);
		businessDay=(TextView) findViewById(R.id.day);
		yes=(Button) findViewById(R.id.yes);
		no=(Button) findViewById(R.id.no);

		Intent intent = getIntent();
		// The "hostName" extra is required. It becomes the shared static base URL before
		// ReportFacade is used.
		hostName = intent.getExtras().getString("hostName");
		con = new Configuration(this);
		con.baseRestUrl = hostName;
		deviceDetails = new DeviceDetails(this);
		reportFacade=new ReportFacade();
		res = getResources();
		try {
			errorObj=reportFacade.GetDayClosure();
			if(errorObj.status.equals("success") && errorObj.validJson){
				// This strips the first and last characters, which are the quotes of a JSON string
				// result: "\"X\"" becomes "X". It needs a result at least two characters long.
				businessDay.setText(businessDay.getText().toString() + " " +errorObj.resultString.substring(1,errorObj.resultString.length() - 1));		
			}else{
				DeviceDetails.showAlert(DayClosure.this,String.format(res.getString(R.string.description)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
				StringUtils.appendErrorToFile(e);
			}
		}
		
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		  });
		
		no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// This reuses the result fetched in onCreate. The business day is not fetched
					// again before closing, and validJson is not checked here. The screen closes only
					// when the server carried out the closing; otherwise the alert shows.
					if(errorObj.status.equals("success") && reportFacade.closeDayClosure(DeviceDetails.getIPAddress()).status.equals("success")){
						finish();
					}else{
						DeviceDetails.showAlert(DayClosure.this,String.format(res.getString(R.string.description)));
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
						StringUtils.appendErrorToFile(e);
					}
				}
			}
		});
	}
	
}
