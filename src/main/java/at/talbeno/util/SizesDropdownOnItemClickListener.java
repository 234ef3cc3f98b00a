/*
 * Handles a pick in OrderPage's size popup: it dismisses the popup and adds a list row labelled
 * with the size and item name. It also records an order position through addOrderPosition, with
 * the size mapped by Configuration.GetType. Row and position share a uniqueId made from the
 * current time in milliseconds. plusFlag or minusFlag choose a "+1x" or "-1x" quantity and a link
 * to the previous row, and both flags are cleared at the end.
 */
package at.talbeno.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import at.talbeno.dto.Configuration;
import at.talbeno.iqdroid.OrderPage;
import at.talbeno.iqdroid.R;

import java.util.HashMap;

public class SizesDropdownOnItemClickListener implements AdapterView.OnItemClickListener {
	String TAG = "SizesDropdownOnItemClickListener.java";

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		 
		 Context mContext = v.getContext();
			OrderPage orderPage=(OrderPage)mContext;
			orderPage.immidiateBill.setEnabled(true);
			orderPage.billDetails.setEnabled(true);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
	    fadeInAnimation.setDuration(10);
	    v.startAnimation(fadeInAnimation);
	    orderPage.popupWindowSize.dismiss();
	    // The view's text is the size; its tag is only shown in the closing toast.
	    String itemSize = ((TextView) v).getText().toString();
	    	String itemText = ((TextView) v).getTag().toString();
		     HashMap<String, String> temp1;
		   	 temp1 = new HashMap<String, String>();
		     temp1.put("item", itemSize+" "+orderPage.itemName);
		     temp1.put("itemId", String.valueOf(orderPage.itemClass.id));
		     
		    
		     if(orderPage.plusFlag==1){
					temp1.put("quantity", "+"+String.valueOf(1)+"x");	
		     }
		     else if(orderPage.minusFlag==1){
						temp1.put("quantity", "-1x");
						temp1.put("connected", "true");

		     }else{
		    	 // Without either flag the quantity is read from the quantity button before it is
		    	 // reset to "1x", and the plus and minus buttons get their plain backgrounds back.
		    	 temp1.put("quantity", orderPage.quantity_butt.getText().toString());
		    	 orderPage.plus.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.plus1));
						orderPage.minus.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.minus));
		     }
		     orderPage.quantity_butt.setText(String.valueOf(1)+"x");
		     String uniqueId = System.currentTimeMillis()+"";
		     temp1.put("uniqueId", uniqueId);
		     orderPage.aList.add(temp1);
		     orderPage.adapter.notifyDataSetChanged();
		     orderPage.listView.setSelection(orderPage.adapter.getCount()-1);  
		     Configuration configuration = new Configuration(mContext);
						configuration.initializeConfig(mContext);
						orderPage.addOrderPosition(orderPage.itemClass, configuration.GetType(itemSize), null, null,uniqueId);
						if(orderPage.plusFlag==1 || orderPage.minusFlag==1){
							// link the preceding list entry to the new position
							HashMap<String, String> temp2;
						    // aList.size()-2 is the row before the one just added, so at least two
						    // rows must be in the list.
						    temp2= orderPage.aList.get(orderPage.aList.size()-2);
						    temp2.put("connectedCount", String.valueOf(orderPage.orderPosition.connected));
							orderPage.aList.set(orderPage.aList.size()-2,temp2);
							orderPage.adapter.notifyDataSetChanged();
						}
						// temp1 is already in aList, so these values, which replace the "true" set
						// by the minus branch, appear when the adapter next redraws; they are read
						// only after addOrderPosition has run.
						temp1.put("connected", String.valueOf(orderPage.orderPosition.connected));
						temp1.put("connectedCount", String.valueOf(orderPage.orderPosition.connected));
						
					     orderPage.plusFlag=0;
					     orderPage.minusFlag=0;
					     Toast.makeText(mContext, "item is: " + itemText, Toast.LENGTH_SHORT).show();
	}

}
