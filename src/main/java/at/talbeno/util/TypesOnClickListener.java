/*
 * Handles a pick in OrderPage's type popup, much like the size popup. It adds a list row and an
 * order position for the current item, with the type mapped by Configuration.GetType, and both
 * share a uniqueId made from the current time in milliseconds. When orderPage.additionList is not
 * empty, the row label is marked with "*" and the list is passed to addOrderPosition. plusFlag or
 * minusFlag choose a "+1x" or "-1x" quantity and link the previous row to the new position. At the
 * end both flags are cleared and the quantity button is reset to "1x".
 */
package at.talbeno.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import at.talbeno.dto.Configuration;
import at.talbeno.iqdroid.OrderPage;
import at.talbeno.iqdroid.R;

import java.util.HashMap;

public class TypesOnClickListener implements View.OnClickListener {

	@Override
		public void onClick(View v) {
			
			Context mContext = v.getContext();
			OrderPage orderPage=(OrderPage)mContext;
			orderPage.immidiateBill.setEnabled(true);
			orderPage.billDetails.setEnabled(true);
			Configuration configuration = new Configuration(mContext);
			configuration.initializeConfig(mContext);
		    Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
		    fadeInAnimation.setDuration(10);
		    v.startAnimation(fadeInAnimation);
		    orderPage.pwindo.dismiss();  
		    String itemType =((TextView) v).getText().toString() ;
		    HashMap<String, String> temp1;
		   	 temp1 = new HashMap<String, String>();
		   	 // The type "St." adds no prefix to the item name; any other type is written before
		   	 // it, so type "Gr." and name "Cola" give "Gr. Cola", or "*Gr. Cola" when additions
		   	 // are pending.
		   	 if(itemType.equals("St.")){
		   		if(orderPage.additionList.size()>0){
		   			temp1.put("item", "*"+orderPage.itemName);	
		   		}
		   		else{
		   			temp1.put("item", orderPage.itemName);
		   		}
		   		 
		   	 }
		   	 else{
		   		if(orderPage.additionList.size()>0){
		   			temp1.put("item", "*"+itemType+" "+orderPage.itemName);
		   		}
		   		else{
		   			temp1.put("item", itemType+" "+orderPage.itemName);
		   		}
		   		 
		   	 }
		     
		     if(orderPage.plusFlag==1){
		    	 // Both flag branches set connected to "true", and the numeric connected value
		    	 // replaces it once the position has been added.
		    	 temp1.put("connected", "true");		 
		    	 temp1.put("quantity", "+"+String.valueOf(1)+"x");
		     }
		     else if(orderPage.minusFlag==1){
						temp1.put("quantity", "-1x");
						temp1.put("connected", "true");

		     }else{	     
		    	 temp1.put("quantity", orderPage.quantity_butt.getText().toString());
		    	 orderPage.plus.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.plus1));
						orderPage.minus.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.minus));
		     }
		     temp1.put("itemId", String.valueOf(orderPage.itemClass.id));
		     String uniqueId = System.currentTimeMillis()+"";
		     temp1.put("uniqueId", uniqueId);
		     orderPage.aList.add(temp1);
		     orderPage.adapter.notifyDataSetChanged();
		     orderPage.listView.setSelection(orderPage.adapter.getCount()-1);  
		     // additionList is passed on only when it has entries; in both branches the row then
		     // takes the new position's connected value as connected and connectedCount.
		     if(orderPage.additionList.size()>0){
		    	 orderPage.addOrderPosition(orderPage.itemClass, configuration.GetType(itemType), orderPage.additionList, null,uniqueId); 
		    	 temp1.put("connected", String.valueOf(orderPage.orderPosition.connected));
					temp1.put("connectedCount", String.valueOf(orderPage.orderPosition.connected));
		     }else{
		     orderPage.addOrderPosition(orderPage.itemClass, configuration.GetType(itemType), null, null,uniqueId);		     
		    	
					temp1.put("connected", String.valueOf(orderPage.orderPosition.connected));
					temp1.put("connectedCount", String.valueOf(orderPage.orderPosition.connected));
		     }
				if(orderPage.plusFlag==1 || orderPage.minusFlag==1){
					// link the preceding list entry to the new position
					HashMap<String, String> temp2;
				    // aList.size()-2 is the row before the one just added, so the list needs at
				    // least two rows here.
				    temp2= orderPage.aList.get(orderPage.aList.size()-2);
				    temp2.put("connectedCount", String.valueOf(orderPage.orderPosition.connected));
				    orderPage.aList.set(orderPage.aList.size()-2,temp2);
				    orderPage.adapter.notifyDataSetChanged();
				}
		     	orderPage.plusFlag=0;
		     	orderPage.minusFlag=0;
		    	 orderPage.quantity_butt.setText(String.valueOf(1)+"x");
		  }
}
