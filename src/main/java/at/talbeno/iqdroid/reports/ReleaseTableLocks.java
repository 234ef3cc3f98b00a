/*
 * Releases table locks as soon as this screen opens, then shows a fixed status text. onCreate does
 * all the work in order: it sets up the window, reads the hostName extra into a Configuration, and
 * asks the report facade to release locks for this device's IP address. It then tries to parse the
 * reply, sets the message text and wires the cancel button. Exceptions are printed and, when the
 * debug property is on, appended to an error file.
 */
package at.talbeno.iqdroid.reports;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReleaseTableLocks extends Activity {

    Resources res;
    Button cancel;
    Button start, stop;
    Button print;
    Configuration con;
    String hostName;
    ErrorObj errorObj;
    ReportFacade reportFacade;
    DeviceDetails deviceDetails;
    TextView msg;
    ListView listView ;
    private SystemService systemService;

    /**
     * Left empty so the hardware back key does nothing; the cancel button's finish() is the only
     * way to leave this screen.
     */
    @Override
   public void onBackPressed() {
   }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so the no-title and fullscreen
		// setup comes before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_table_locks);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		systemService= SystemService.getInstance(this);
		cancel = (Button)findViewById(R.id.cancel);		
		msg = (TextView)findViewById(R.id.msg);		
		
		Intent intent=getIntent();
		// The caller must start this activity with extras holding a hostName string; getExtras
		// returns null otherwise, and this line sits outside the try block.
		hostName = intent.getExtras().getString("hostName");
		con= new Configuration(this); 		
		con.baseRestUrl=hostName;
		
	    res = getResources();
	    deviceDetails = new DeviceDetails(this);
	    reportFacade = new ReportFacade();
	  
	    JSONObject obj = null;		
		try {
			
			// Blocking call made directly in onCreate on the UI thread, with the device's IP
			// address as its only argument.
			errorObj = reportFacade.releaseTableLocks(deviceDetails.getIPAddress());
			
			if(errorObj.status.equals("success") && errorObj.validJson) {
				try {
					// nextValue is cast to JSONObject, so a reply whose top level is an array or
					// plain value throws ClassCastException; the inner catch does not handle it,
					// and the outer catch logs it.
					obj = (JSONObject) new JSONTokener(errorObj.resultString).nextValue();
					obj.getString("heading");
				} catch (JSONException e) {
					e.printStackTrace();
					if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
						StringUtils.appendErrorToFile(e);
					}
				}					
			} else	{
										DeviceDetails.showAlert(this,String.format(res.getString(R.string.description))); 
			}
			
			Resources res = getResources();
            String heading="";
            // The label is always this resource string, whichever branch ran above, so nothing
            // from the reply reaches the screen.
            heading+=String.format(res.getString(R.string.System_Button_locks));

            msg.setText(heading);

			
		} catch (Exception e) {
			e.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
				StringUtils.appendErrorToFile(e);
			}
		}	
					
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}	
}
