/*
 * Starts and stops remote maintenance from two buttons, and closes from a cancel button. onCreate
 * only sets up the window, reads the hostName extra into a Configuration and attaches the three
 * click listeners, so no request is sent until a button is tapped. Each tap overwrites the shared
 * errorObj field with the latest reply. A status other than success shows the generic description
 * alert. Exceptions are printed and, with the debug property on, appended to an error file.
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

public class RemoteMaintenance extends Activity {

    Resources res;
    Button cancel;
    Button start, stop;
    Button print;
    Configuration con;
    String hostName;
    ErrorObj errorObj;
    ReportFacade reportFacade;
    TextView businessDay;
    ListView listView ;
    private SystemService systemService;

    /**
     * Empty so the back key does nothing; the cancel button is the way out.
     */
    @Override
   public void onBackPressed() {
   }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_maintenance);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        systemService= SystemService.getInstance(this);
        cancel = (Button)findViewById(R.id.cancel);
        // The layout's yes and no buttons act as the start and stop controls.
        start = (Button)findViewById(R.id.yes);
        stop = (Button)findViewById(R.id.no);

        res = getResources();
		
		Intent intent=getIntent();
		// Requires a hostName extra; without extras getExtras returns null, and this line is
		// outside any try block.
		hostName = intent.getExtras().getString("hostName");
		con= new Configuration(this); 		
		con.baseRestUrl=hostName;
        			
	    reportFacade = new ReportFacade();
	  
		
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                   // Runs on the UI thread when tapped. A failed call shows the alert.
                   errorObj = reportFacade.startMaintenance();
                   if(!errorObj.status.equals("success")){
                       // RemoteMaintenance.this is needed because a plain this inside the listener
                       // refers to the anonymous OnClickListener, which is not a Context.
                       DeviceDetails.showAlert(RemoteMaintenance.this,res.getString(R.string.description));
                   }
                }  catch (Exception e) {
                    e.printStackTrace();
                    // A null reply or null status also ends up here, because calling equals on it
                    // throws.
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                        StringUtils.appendErrorToFile(e);
                    }
                }
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                   // Cleared first so that if stoptMaintenance throws, errorObj holds null rather
                   // than the reply from an earlier start tap.
                   errorObj = null;
                   errorObj = reportFacade.stoptMaintenance();
                   if(!errorObj.status.equals("success")){
                       DeviceDetails.showAlert(RemoteMaintenance.this,res.getString(R.string.description));
                   }
                }  catch (Exception e) {
                    e.printStackTrace();
                    if(systemService.getDebugProperty().trim().equalsIgnoreCase("on")){
                        StringUtils.appendErrorToFile(e);
                    }
                }
            }

        });
	}	
}
