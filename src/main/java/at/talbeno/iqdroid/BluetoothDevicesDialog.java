/*
 * Shows a dialog where the user turns Bluetooth printing on or off, picks a 58 mm or 80 mm paper
 * width and chooses one paired Bluetooth device, then stores these choices. The constructor builds
 * the views, fills the list from the bonded devices and restores the stored printer and the
 * preference flag. The chosen device lives only in selectedBTaddress: a row tap sets it and
 * redraws the list, the adapter greys the matching row, and OK looks that address up again in the
 * adapter before saving. Saving writes the flag to preferences and to a static field, then adds or
 * updates the single printer record through the printer service.
 */
package at.talbeno.iqdroid;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import at.talbeno.dto.Printer;
import at.talbeno.printer.impl.PrinterServiceImpl;
import at.talbeno.printer.interfaces.IPrinterService;
import at.talbeno.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BluetoothDevicesDialog extends Dialog implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,DialogInterface.OnDismissListener {

	/**
	 * Log tag for every message from this dialog.
	 */
	private final String TAG = BluetoothDevicesDialog.class.getSimpleName();
	private IPrinterService printerService;
	private Context context;
	private ListView listViewBluetoothDevices;
	private Button buttonOK, buttonCancel;
	private RadioButton radioBtn58mm, radioBtn80mm;
	private CheckBox chkBoxUseBTprinter;
	private TextView textViewPrintertype, textViewBTdevices;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mmDevice;
	private Adapter adapter;
	/**
	 * Starts empty, so no row matches and none is highlighted until initData restores a stored
	 * address or a row is tapped.
	 */
	private String selectedBTaddress = "";
	/**
	 * Private preferences file holding the USE_BLUETOOTH_PRINTER flag, read in initData and
	 * written in savePrinter.
	 */
	private SharedPreferences sp;

	public BluetoothDevicesDialog(Context context) {
		super(context);
		try {
			// Must come before setContentView, because Android rejects window features requested
			// after content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.bluetooth_device_dialog);
			this.context = context;
			this.printerService = PrinterServiceImpl.getInstance(context);
			this.sp = context.getSharedPreferences("at.talbeno.util.constants.prefs", Context.MODE_PRIVATE);
			// initComponents must run before initData, because initData checks the radio buttons
			// and the checkbox and refreshes the adapter that initComponents creates.
			setOnDismissListener(this);
			initComponents();
			initData();
		} catch (Exception e) {
			Log.e(TAG, "BluetoothDevicesDialog() - " + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	public interface IBluetoothDevice {

		public void onDialogClose();

		public void updateBluetoothDevice(String address);
	}

	private void initComponents() {
		try {
			listViewBluetoothDevices = (ListView) findViewById(R.id.listViewBluetoothDevice);
			buttonOK = (Button) findViewById(R.id.buttonOK);
			buttonCancel = (Button) findViewById(R.id.buttonCancel);

			buttonOK.setOnClickListener(this);
			buttonCancel.setOnClickListener(this);

			// Clearing the transformation drops any text transform, such as a theme's all-caps, so
			// the labels show as written.
			buttonOK.setTransformationMethod(null);
			buttonCancel.setTransformationMethod(null);
			radioBtn58mm = (RadioButton) findViewById(R.id.radioBtn58mm);
			radioBtn80mm = (RadioButton) findViewById(R.id.radioBtn80mm);
			textViewPrintertype = (TextView) findViewById(R.id.textViewPrinterType);
			textViewBTdevices = (TextView) findViewById(R.id.textViewSelectBTdevice);
			chkBoxUseBTprinter = (CheckBox) findViewById(R.id.chkBoxUseBTprinter);
			chkBoxUseBTprinter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					enableSettings(isChecked);
				}
			});

			// The paired list is read once here and is not reloaded while the dialog stays open.
			adapter = new Adapter(context, R.layout.bluetooth_device_row, getPairedList());
			listViewBluetoothDevices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listViewBluetoothDevices.setAdapter(adapter);
			listViewBluetoothDevices.setOnItemSelectedListener(this);
			listViewBluetoothDevices.setOnItemClickListener(this);

		} catch (Exception e) {
			Log.e(TAG, "initComponents() - " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * true shows the printer settings and false hides them. INVISIBLE
	 * keeps the hidden views' layout space, so the dialog size does not change.
	 */
	private void enableSettings(boolean enable){
		radioBtn58mm.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		radioBtn80mm.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		listViewBluetoothDevices.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		textViewBTdevices.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		textViewPrintertype.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	private void initData(){
		try{
			// The same lookup savePrinter uses to choose between add and update; a null result
			// means no printer is stored yet.
			Printer printer = printerService.getPrinter(null);
			if(printer != null){
				// Any type other than "MM58" checks the 80 mm button.
				if(printer.type.equals("MM58"))
					radioBtn58mm.setChecked(true);
				else
					radioBtn80mm.setChecked(true);
				
				chkBoxUseBTprinter.setChecked(sp.getBoolean("USE_BLUETOOTH_PRINTER", false));
				// Called directly because setChecked(false) on an unchecked box does not fire the
				// change listener, and the settings would then stay visible.
				enableSettings(chkBoxUseBTprinter.isChecked());
				selectedBTaddress = printer.btAddress;
				// Redraws the rows so the restored address gets its grey background.
				adapter.notifyDataSetInvalidated();
			}else{
				// With no stored printer the settings are hidden, 58 mm is preselected and the
				// checkbox stays unchecked.
				enableSettings(false);
				radioBtn58mm.setChecked(true);
			}
		}catch(Exception e){
			Log.e(TAG, "initData() - " + e.toString());
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		if (buttonOK == v) {
			// With no paired devices OK only shows the toast and saves nothing, even when
			// Bluetooth printing is switched off.
			if(listViewBluetoothDevices.getCount() > 0){
				String deviceName = null, deviceAdd = null;
				// Scans every row without stopping, so the last row whose address equals
				// selectedBTaddress wins; with no match both values stay null.
				for (int i = 0; i < adapter.getCount(); i++) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) adapter.getItem(i);
					if (map.get("address").equals(selectedBTaddress)) {
						deviceName = map.get("name");
						deviceAdd = map.get("address");
					}
				}
				// With the checkbox unchecked and no device chosen, the save still goes ahead with
				// a null name and address, so switching Bluetooth printing off needs no device.
				if(deviceAdd == null && deviceName == null && chkBoxUseBTprinter.isChecked()){
					Toast.makeText(context, R.string.pls_select_bt_device, Toast.LENGTH_SHORT).show();
					return;
				}
				savePrinter(deviceName, deviceAdd);
				Log.i(TAG, "bluetooth device selected : " + deviceName + " : "+ deviceAdd);
			}else{
				Toast.makeText(context, R.string.pls_select_bt_device, Toast.LENGTH_LONG)
				.show();
			}

		} else if (buttonCancel == v)
			dismiss();
		
	}
	
	/**
	 * The flag is written to preferences and to Constants before the record is saved, so the flag
	 * changes even when the add or update returns false.
	 */
	private void savePrinter(String deviceName, String deviceAddress){
		try {
			Printer printer = new Printer();
			printer.btAddress = deviceAddress;
			printer.name = deviceName;
			printer.type = radioBtn58mm.isChecked() ? "MM58" : "MM80";
			printer.connection = new Printer.Connection();
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("USE_BLUETOOTH_PRINTER", chkBoxUseBTprinter.isChecked());
			// commit writes to storage synchronously and its returned result is not checked.
			editor.commit();
			// Static copy of the flag so the rest of the app can read the setting without opening
			// preferences.
			Constants.USE_BLUETOOTH_PRINTER = chkBoxUseBTprinter.isChecked();
			Printer p = printerService.getPrinter(null);
			boolean isSaved = false;
			if(p == null){
				isSaved = printerService.addPrinter(printer);
			}else{
				// Reusing the stored id makes the update replace the one existing record instead
				// of adding a second printer.
				printer.id = p.id;
				isSaved = printerService.updatePrinter(printer);
			}
			if(!isSaved){
				Toast.makeText(context, R.string.printer_save_failed, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, R.string.printer_save_success, Toast.LENGTH_SHORT).show();
				// The dialog closes only after a successful save; on failure it stays open so the
				// user can try again.
				dismiss();
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	

	/**
	 * Inner class, so getView reads the dialog's current selectedBTaddress each time a row is
	 * drawn; each item is a map with "name" and "address" keys.
	 */
	class Adapter extends ArrayAdapter<HashMap<String, String>> {

		private final Context context;
		private final List<HashMap<String, String>> btMapList;

		public Adapter(Context context, int textViewResourceId,	List<HashMap<String, String>> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.btMapList = objects;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled row view when the list provides one and inflates a new row only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.bluetooth_device_row, null);
			}

			HashMap<String, String> map = btMapList.get(position);
			if (map != null) {
				TextView textViewBTName = (TextView) v.findViewById(R.id.textViewBluetoothDeviceName);
				TextView textViewBTAddress = (TextView) v.findViewById(R.id.textViewBluetoothDeviceAddress);
				textViewBTName.setText(map.get("name"));
				textViewBTAddress.setText(map.get("address"));
				// Both branches set a colour, so a recycled row that was highlighted before turns
				// white again.
				if (selectedBTaddress != null && selectedBTaddress.equals(map.get("address")))
					v.setBackgroundColor(Color.LTGRAY);
				else
					v.setBackgroundColor(Color.WHITE);
			}
			
			return v;
		}
	}
	
	
	
	

	/**
	 * Turns each bonded device into a map with "name" and "address"; if anything throws, the catch
	 * logs it and whatever was collected, usually an empty list, is returned.
	 */
	private List<HashMap<String, String>> getPairedList() {
		
		List<HashMap<String, String>> deviceList = new ArrayList<HashMap<String, String>>();
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.e(TAG, "No bluetooth adapter available");
			}

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice bluetoothDevice : pairedDevices) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", bluetoothDevice.getName());
					map.put("address", bluetoothDevice.getAddress());
					deviceList.add(map);
				}
			} else {
				Log.i(TAG, "getPairedList() - no paired device found");
			}

		} catch (Exception e) {
			Log.e(TAG, "getPairedList() - " + e.toString());
			e.printStackTrace();
		}
		return deviceList;

	}
	
	/**
	 * A tap is what changes the selection that OK saves; the name is read only for the log line.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) adapter
		.getItem(position);
		String deviceName = map.get("name");
		String deviceAdd = map.get("address");
		selectedBTaddress = deviceAdd;
		// Invalidating makes every visible row redraw, moving the grey highlight to the tapped
		// address.
		adapter.notifyDataSetInvalidated();
		
		Log.i(TAG, "bluetooth device selected c: " + deviceName + " : "+ deviceAdd);
	}

	/**
	 * Keyboard or trackball selection only marks the row as checked and leaves selectedBTaddress
	 * unchanged, so OK still uses the last tapped device.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) adapter
		.getItem(position);
		String deviceName = map.get("name");
		String deviceAdd = map.get("address");
		listViewBluetoothDevices.setItemChecked(position, true);
		
		Log.i(TAG, "bluetooth device selected s: " + deviceName + " : "+ deviceAdd);
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}
}
