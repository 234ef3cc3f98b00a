package at.talbeno.iqdroid;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Item;
import at.talbeno.dto.KitchenMessage;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Table;
import at.talbeno.facades.OrderFacade;
import at.talbeno.services.SystemService;
import at.talbeno.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OrderPage extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener
{
	int length;
	long connected;
	private static final String OrderPosition =null;
	private DatabaseManager dbManager;
	Boolean faxFlg=false;
	Boolean kitchenFlg=false;
	public PopupWindow pwindo;
	public Order _currentOrder;
	public OrderPosition orderPosition;
	public Table _table;
	TableLayout t2;
	public int itemId;
	public  Table table;
	public  String userName;

	Long  groupId;
	public List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	public SimpleAdapter adapter = null;
	private OrderFacade _orderFacade;
	private SystemService systemService;
	Configuration configuration;
	public String name;
	String screen;
	Resources res;
	ListView  specialListView;
	Button ok, cancel;
	Button fax;
	Boolean specialConfigClicked=false;
	Boolean faxClicked = false;
	ArrayList<String> listItems=new ArrayList<String>();
	ArrayList<String> scList=new ArrayList<String>();
	private  ArrayAdapter<String> specialAdapter;

	/**
	 * Shows a full-screen popup to edit the special configuration of the last order position, with
	 * a grid of the choices from Special_configuration for groupId. The database opened here is
	 * closed in the outer finally.
	 */
	private void initiatePopupWindow() 
	{
		try 
		{
			dbManager.openDb();
			// An empty positions list throws here, and the outer catch only logs it, so no popup
			// appears.
			OrderPosition pos = _currentOrder.positions.get(_currentOrder.positions.size()-1);

			if (pos == null) {
				throw new Exception("position");
			}
			Item item = pos.item;		
			// We need to get the instance of the LayoutInflater, use the
			// context of this activity
			final OrderPosition _orderPosition=pos;
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			//Inflate the view from a predefined XML layout
			View layout = inflater.inflate(R.layout.screen_popup, (ViewGroup) findViewById(R.id.popup_element));
			// The popup is focusable, so it takes input until it is dismissed.
			pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			pwindo.showAtLocation(layout,Gravity.CENTER, 0, 0);


			specialListView = (ListView) layout
					.findViewById(R.id.listviewItem);
			Button ok = (Button) layout.findViewById(R.id.ok);
			Button cancel = (Button) layout.findViewById(R.id.cancel);
			TextView item_name = (TextView)layout.findViewById(R.id.item_name);

			item_name.setText(pos.item.name);

			listItems.clear();
			scList.clear();
			if(_orderPosition.specialConfigurationText==null)
			{


			}
			else
			{
				// listItems holds display texts and scList the stored texts, kept index for index;
				// every add and remove touches both lists at the same position.
				listItems.addAll(Arrays.asList(pos.specialConfigurationDisplayText.split("\n")));
				scList.addAll(Arrays.asList(pos.specialConfigurationText.split("\n")));

				specialAdapter = new ArrayAdapter<String>(
						OrderPage.this,
						R.layout.row1, listItems);

				specialListView.setAdapter(specialAdapter);
			}


			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					specialConfigClicked=false;
					if(scList!=null && scList.size()>0)
					{	String extraString = "";
					// Each entry is followed by a newline, so ["a","b"] is stored as "a\nb\n";
					// split("\n") drops the trailing empty string, so reopening gives back the
					// same two entries.
					for(String singleExtra:scList)
					{
						extraString+=singleExtra;
						extraString+="\n";
					}
					extraString.trim();
					_orderPosition.specialConfigurationText=extraString;
					}


					if(listItems!=null && listItems.size()>0)
					{	String extraString = "";
					for(String singleExtra:listItems)
					{
						extraString+=singleExtra;
						extraString+="\n";
					}
					extraString.trim();
					_orderPosition.specialConfigurationDisplayText=extraString;
					}


					// The last row of aList stands for the last order position. It is prefixed
					// with "*" while special texts exist, and loses every "*" once they are gone.
					if(listItems.size()>0)
					{
						HashMap<String, String> hm = aList.get(aList.size() - 1);
						String val= hm.get("item");
						if(!val.contains("*"))
						{
							val="*"+ val;
							hm.put("item", val);
							aList.set(aList.size() - 1, hm);
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						// With an empty list the stored text is cleared only when the row still
						// carries a "*"; otherwise both fields keep their earlier values.
						HashMap<String, String> hm = aList.get(aList.size() - 1);
						String val= hm.get("item");
						if(val.contains("*"))
						{
							val=val.replace("*", "");
							hm.put("item", val);
							_orderPosition.specialConfigurationText=null;
							aList.set(aList.size() - 1, hm);
							adapter.notifyDataSetChanged();
						}
					}

					pwindo.dismiss();
				}
			});   

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					specialConfigClicked=false;
					pwindo.dismiss();
				}
			});  
			// Binding here as well keeps the list live when the position had no special text
			// before.
			specialAdapter = new ArrayAdapter<String>(
					OrderPage.this, R.layout.row1,
					listItems);

			specialListView.setAdapter(specialAdapter);
			specialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					try
					{
						// Removing the same index from both lists keeps display and stored texts
						// paired.
						listItems.remove(position);
						scList.remove(position);

						specialAdapter.notifyDataSetChanged();
					}
					catch(Exception e) 
					{
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
							StringUtils.appendErrorToFile(e);
					}


				}
			});


			// Each tap opens and closes the database by itself, because it runs after this method
			// has already closed it.
			View.OnClickListener specialItemClickLIstener=new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dbManager.openDb();
					Cursor cursor2= null;
					try
					{
						String  theQuery,specialText=null;

						int  itemId = v.getId();
						theQuery = "SELECT name FROM Special_configuration WHERE id='" + itemId + "'";
						cursor2= dbManager.rawQuery(theQuery, null);
						while (cursor2.moveToNext()) 
						{
							specialText = cursor2.getString(cursor2
									.getColumnIndex("name"));
						}

						TextView textViewName=(TextView) layout.findViewById(itemId);

						// A choice with empty display text is not added to either list.
						if(!textViewName.getText().toString().equals(null) && !textViewName.getText().toString().equals(""))
						{	listItems.add(textViewName.getText().toString());
						scList.add(specialText);
						specialAdapter.notifyDataSetChanged();
						specialListView.setSelection(specialAdapter.getCount()-1);
						}
					}catch(Exception e) 
					{
						e.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
							StringUtils.appendErrorToFile(e);
					}
					finally 
					{
						dbManager.closeCursor(cursor2);
						dbManager.closeDb();
					}
				}
			};

			Cursor cursor= null;
			try
			{
				String  theQuery;
				String device=null;
				
				// device stays null when the popup layout has no tag.
				final LinearLayout popUpLayout = (LinearLayout)layout.findViewById(R.id.popup_element); 
				if(popUpLayout.getTag()!=null)
					device=(String)popUpLayout.getTag();

				theQuery = "SELECT * FROM Special_configuration WHERE group_id='"+groupId+"'";
				cursor=dbManager.rawQuery(theQuery, null);
				TableLayout t2=(TableLayout)layout.findViewById(R.id.itemList);
				t2.removeAllViewsInLayout();
				

				// outer for loop
				while(cursor.moveToNext())
				{
					// Each pass builds one table row and takes one cursor row per column: three
					// columns normally, five on a large screen, seven on an extra-large screen
					// unless the device tag is mobile. For example, eight entries on a large
					// screen give rows of five and three.
					TableRow t = new TableRow(OrderPage.this);
					t.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


					// first column of each row
					if(cursor.isAfterLast())
					{

						t2.addView(t, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						break;
					}

					TextView tv = new TextView(OrderPage.this);
					// The id column becomes the view id, and the click handler reads it back to
					// look up the name, so ids must parse as int.
					tv.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));

					tv.setText(cursor.getString(cursor.getColumnIndex("display")));
					if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen"))
					{
						tv.setTextSize(25);
					}
					else
					{
						tv.setTextSize(18);
					}
					tv.setTextColor(0xffffffff);
					tv. setTypeface(null, Typeface.BOLD);

					tv.setPadding(20, 8, 0, 0);
					tv.setOnClickListener(specialItemClickLIstener);
					t.addView(tv);

					// second column of each row
					if(cursor.isAfterLast())
					{
						t2.addView(t, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						break;
					}

					cursor.moveToNext(); 

					TextView tv1 = new TextView(OrderPage.this);

					tv1.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));

					tv1.setText(cursor.getString(cursor.getColumnIndex("display")));
					tv1.setTextColor(0xffffffff);
					tv1. setTypeface(null, Typeface.BOLD);

					tv1.setPadding(30, 8, 0, 0);

					if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen"))
					{
						tv1.setTextSize(25);
					}
					else
					{
						tv1.setTextSize(18);
					}

					tv1.setOnClickListener(specialItemClickLIstener);
					t.addView(tv1);


					// third column

					if(cursor.isAfterLast())
					{
						t2.addView(t, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						break;
					}

					cursor.moveToNext(); 
					TextView tv2 = new TextView(OrderPage.this);
					tv2.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
					tv2.setText(cursor.getString(cursor.getColumnIndex("display")));
					tv2.setTextColor(0xffffffff);
					tv2. setTypeface(null, Typeface.BOLD);
					tv2.setPadding(30, 8, 0, 0);

					if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen"))
					{
						tv2.setTextSize(25);
					}
					else
					{
						tv2.setTextSize(18);
					}
					tv2.setOnClickListener(specialItemClickLIstener);
					t.addView(tv2);


					// fourth column

					if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen") && !device.equalsIgnoreCase("mobile"))
					{
						if(cursor.isAfterLast())
						{
							t2.addView(t, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							break;
						}
						cursor.moveToNext(); 

						TextView tv3 = new TextView(OrderPage.this);
						tv3.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
						tv3.setText(cursor.getString(cursor.getColumnIndex("display")));
						tv3.setTextColor(0xffffffff);
						tv3. setTypeface(null, Typeface.BOLD);
						tv3.setPadding(30, 8, 0, 0);
						if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen"))
						{
							tv3.setTextSize(25);
						}
						else
						{
							tv3.setTextSize(18);
						}
						tv3.setOnClickListener(specialItemClickLIstener);
						t.addView(tv3);
					}



					// fifth cloumn

					if(screen.equalsIgnoreCase("Large screen")||screen.equalsIgnoreCase("Xlarge screen") && !device.equalsIgnoreCase("mobile"))
					{
						if(cursor.isAfterLast())
						{
							t2.addView(t, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							break;
						}
						cursor.moveToNext(); 

						TextView tv3 = new TextView(OrderPage.this);
						tv3.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
						tv3.setText(cursor.getString(cursor.getColumnIndex("display")));
						tv3.setTextColor(0xffffffff);
						tv3. setTypeface(null, Typeface.BOLD);
						tv3.setPadding(30, 8, 0, 0);
						// This column is reached only on large or extra-large screens, so it uses
						// the large text size without checking.
						tv3.setTextSize(25);
						tv3.setOnClickListener(specialItemClickLIstener);
						t.addView(tv3);
					}

					// sixth cloumn

					if( screen.equalsIgnoreCase("Xlarge screen") && !device.equalsIgnoreCase("mobile"))
					{
						if(cursor.isAfterLast())
						{
							t2.addView(t, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							break;
						}

						cursor.moveToNext(); 

						TextView tv4 = new TextView(OrderPage.this);
						tv4.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
						tv4.setText(cursor.getString(cursor.getColumnIndex("display")));
						tv4.setTextColor(0xffffffff);
						tv4. setTypeface(null, Typeface.BOLD);
						tv4.setPadding(30, 8, 0, 0);
						tv4.setTextSize(25);
						tv4.setOnClickListener(specialItemClickLIstener);
						t.addView(tv4);

						if(cursor.isAfterLast())
						{
							t2.addView(t, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							break;
						}
						cursor.moveToNext(); 

						TextView tv5 = new TextView(OrderPage.this);
						tv5.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
						tv5.setText(cursor.getString(cursor.getColumnIndex("display")));
						tv5.setTextColor(0xffffffff);
						tv5. setTypeface(null, Typeface.BOLD);
						tv5.setPadding(30, 8, 0, 0);
						tv5.setTextSize(25);
						tv5.setOnClickListener(specialItemClickLIstener);
						t.addView(tv5);
					}

					// add the row to the TableLayout
					t2.addView(t, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}catch (Exception ex1) 
			{
				ex1.printStackTrace();
				if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
					StringUtils.appendErrorToFile(ex1);
			}
			finally 
			{
				dbManager.closeCursor(cursor);
			}

		}catch (Exception ex1) 
		{
			ex1.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(ex1);
		}
		finally {
			dbManager.closeDb();
		}
	}

	/**to check whether that particular item has at least two non-negative prices
	 * for the configured price level
	 **/

	private Boolean itemTypeCheck(String id)
	{
		Cursor cursor= null;
		try 
		{
			String  theQuery;
			String priceType;
			if(configuration.getPriceLevel().equals("price1"))
			{
				priceType="price1";
			}
			else
			{
				priceType="price2";
			}
			dbManager.openDb();
			theQuery = "SELECT * FROM Price WHERE  item_id=? AND type=?";
			cursor=dbManager.rawQuery(theQuery, new String[] { id, priceType });

			int count=0;
			ArrayList<String> itemPrices=new ArrayList<String>();
			itemPrices.clear();
			while (cursor.moveToNext())
			{
				for(int i=1;i<=20;i++)
				{
					itemPrices.add(cursor.getString(cursor.getColumnIndex("pr"+i)));
				}

			}
			length=0;
			length=itemPrices.size();

			for(int i=0; i<length; i++) 
			{
				// A value that is not numeric makes parseDouble throw, and the catch then returns
				// false.
				if(itemPrices.get(i)!=null && !itemPrices.get(i).isEmpty() && Double.parseDouble(itemPrices.get(i))>=0)
				{
					count++;
				}
				if(count==2)
				{
					break;
				}
			} 
			if(count==2)
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		catch (Exception ex1) {
			ex1.printStackTrace();
		}
		finally {
			dbManager.closeCursor(cursor);
			dbManager.closeDb();

		}
		return false;
	}   

	/**to check whether that particular item has additions 
	 * in Item_addition table of database if true then items has additions
	 **/

	private Boolean itemAdditionCheck(String id)
	{
		Cursor cursor= null; 
		try 
		{
			dbManager.openDb();
			String  theQuery2;
			int rows = 0;
			theQuery2 = "SELECT * FROM Item_addition WHERE  item_id=?";
			cursor=dbManager.rawQuery(theQuery2, new String[] { id });
			while (cursor.moveToNext()) 
			{
				rows++;
				if (rows == 1) 
				{
					break;
				}
			}

			if (rows != 0) 
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception ex1) 
		{
			ex1.printStackTrace();
		}
		finally 
		{
			dbManager.closeCursor(cursor);
			dbManager.closeDb();
		}
		return false;
	}

	/**
	 * Shows a signature-style drawing popup. With faxFlg the drawing is attached to the last order
	 * position; with kitchenFlg it is sent as a kitchen message for the table.
	 */
	public void showFaxWindow() 
	{
		try
		{
			// We need to get the instance of the LayoutInflater, use the
			// context of this activity
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			//Inflate the view from a predefined XML layout
			View layout = inflater.inflate(R.layout.fax,(ViewGroup) findViewById(R.id.layout12));

			final GestureOverlayView  gesture = (GestureOverlayView)layout.findViewById(R.id.gestures);   
			Button  button_save=(Button)layout.findViewById(R.id.save_button); 
			Button  cancel=(Button)layout.findViewById(R.id.cancel);
			Button  clear=(Button)layout.findViewById(R.id.clear);
			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					faxClicked = false;
					pwindo.dismiss();
				}
			});

			clear.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					gesture.cancelClearAnimation();
					gesture.clear(true);
				}   
			});

			final TextView header = (TextView)layout.findViewById(R.id.header);
			String text;
			_table=table;
			if(_currentOrder!=null)	
			{
				// Without a current order, orderPosition keeps whatever it held before.
				orderPosition=_currentOrder.positions.get(_currentOrder.positions.size()-1);
			}
			if(faxFlg)
			{
				header.setText(orderPosition.item.name);
			}
			if ( kitchenFlg)
			{
				res = getResources();
				text = String.format(res.getString(R.string.party));
				text = String.format(res.getString(R.string.kitchen_msg));
				header.setText(table.name+" - "+text);
			}

			// pwindo is shared with the special-configuration popup, so dismiss always closes the
			// one shown last.
			pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			pwindo.showAtLocation(layout,Gravity.CENTER, 0, 0);

			button_save.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try
					{

						faxClicked = false;
						int bottom_pixel, top_pixel,left_pixel,right_pixel;

						gesture.setDrawingCacheEnabled(true);
						bottom_pixel = GetBottomYCoordinate(gesture.getDrawingCache());
						top_pixel = GetTopYCoordinate(gesture.getDrawingCache());
						left_pixel = GetLeftYCoordinate(gesture.getDrawingCache());
						right_pixel = GetRightYCoordinate(gesture.getDrawingCache());

						// The crop is right minus left wide and bottom minus top high.
						// Bitmap.createBitmap throws if either is not positive, and the catch
						// below then leaves the popup open.
						Bitmap bitmapOriginal = Bitmap.createBitmap(gesture.getDrawingCache(),left_pixel,top_pixel,right_pixel-left_pixel,bottom_pixel-top_pixel);
						Bitmap scaledBitmap=null;	
						scaledBitmap = scaleBitmapImg(bitmapOriginal);

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality argument of 100 has no effect.
						scaledBitmap.compress(Bitmap.CompressFormat.PNG,100, bos);
						// Base64.DEFAULT inserts line breaks into the encoded text.
						String encodedData = Base64.encodeToString( bos.toByteArray(), Base64.DEFAULT);

						if(faxFlg)
						{
							header.setText(orderPosition.item.name);
							orderPosition.faxData = encodedData;
							// A position gets a connected value only once: one more than
							// GetMaxConnected returns, and only while it is still 0.
							if (orderPosition.connected == 0)
							{
								long nextConnected = _currentOrder.GetMaxConnected() + 1;
								orderPosition.connected = nextConnected;
								HashMap<String, String> hm = aList.get(aList.size() - 1);
								String val= hm.get("item");
								if(!val.contains("*"))
								{
									val="*"+ val;
									hm.put("item", val);
									aList.set(aList.size() - 1, hm);
									adapter.notifyDataSetChanged();
									faxFlg=false;
								} 
							}
						}

						else
						{ 
							res = getResources();
							String text = String.format(res.getString(R.string.party));
							text = String.format(res.getString(R.string.kitchen_msg));
							header.setText(table.name+" - "+ text);
							KitchenMessage faxMsg = new KitchenMessage();
							faxMsg.table = table;
							faxMsg.faxData = encodedData;
							faxMsg.user = userName;
							_orderFacade.PrintKitchenMessage(faxMsg);
							kitchenFlg=false;
						}
						pwindo.dismiss();
					} catch (Exception ex54)
					{
						ex54.printStackTrace();
						if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
							StringUtils.appendErrorToFile(ex54);
					}

				}   
			});
		}
		catch (Exception ex1) 
		{
			ex1.printStackTrace();
			if(systemService.getDebugProperty().trim().equalsIgnoreCase("on"))
				StringUtils.appendErrorToFile(ex1);
		}
	}
}
