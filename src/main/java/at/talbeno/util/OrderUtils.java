/*
 * Merges an order's positions for display or billing. Aggregate and BillAggregate each clone the
 * order, optionally drop unsaved positions, call Sort, then fold matching positions into one entry
 * whose count is the sum. Sort pulls add-on positions out, orders the rest by itemName via
 * sortList, and puts each add-on back after the base position found by
 * getIndexOfListUsingConnected. The merged list is built in the static tempList and becomes the
 * clone's positions.
 */
package at.talbeno.util;

import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class OrderUtils 
{
	private static List <OrderPosition> tempList ;
	
	private static void Sort (Order order)
	{
		LinkedList <OrderPosition> extrasPositions=new LinkedList<OrderPosition>();
		LinkedList <OrderPosition> cloneLinkedPositions = new LinkedList<OrderPosition>();
		LinkedList <OrderPosition> linkedPositions = new LinkedList<OrderPosition>(order.positions);
		cloneLinkedPositions.addAll(linkedPositions);
		extrasPositions.clear();
	
		ListIterator <OrderPosition> iterator = cloneLinkedPositions.listIterator();
		while (iterator.hasNext())
		{
			OrderPosition node= iterator.next();
			// An add-on is itemAdd 6, or itemAdd 5 with a positive connected; addFirst stores them
			// in reverse order, and remove drops the first equal element from linkedPositions.
			if ((node.connected > 0 && node.itemAdd==5) || node.itemAdd==6)
			{
				extrasPositions.addFirst(node);
				if(node!=null){
					linkedPositions.remove(node);
				}
			}
		}
	
	LinkedList <OrderPosition> CloneExtrasPositions = new LinkedList<OrderPosition>();
	CloneExtrasPositions.addAll(extrasPositions);	
	sortList(linkedPositions);
	
	if(CloneExtrasPositions.size()>0)
	{
		// With no base positions left (an order of add-ons only) each add-on goes to the head,
		// which keeps their original order as well.
		int offset = linkedPositions.isEmpty() ? 0 : 1;
		ListIterator <OrderPosition> iterator2 = CloneExtrasPositions.listIterator();
		while(iterator2.hasNext())
		{
			OrderPosition node2= iterator2.next();
			// Each add-on goes directly after its parent and pushes earlier-inserted siblings
			// back: add-ons A, B under parent P are held as B, A, giving P, B and then P, A, B,
			// which restores their original order.
			linkedPositions.add(getIndexOfListUsingConnected(linkedPositions, node2.connected)+offset,node2);
		}
	}
	order.positions=new ArrayList<OrderPosition>(linkedPositions);
	}
	
	public static Order Aggregate(Order order, boolean removeUnsaved) 
			throws Exception
	{
		if (order == null)
			throw new Exception("order");
		
		Order _order = (Order)order.Clone();
		
		if (removeUnsaved ) 
			_order.RemoveUnsavedPositions();
	
		if (_order.positions == null || _order.positions.size() == 0) 
			return _order;
		
		Sort(_order);
		tempList=new ArrayList<OrderPosition>();
		Boolean posFound = false; 
	
		// A position joins the first earlier entry with equal item id, itemSize, itemAdd,
		// connected and price, so three such positions of count 1 become one entry of count 3;
		// counts are added to the Clone() result, not to the position in _order.
		for (final OrderPosition position : _order.positions)
		{					
			for (final OrderPosition tempPos : tempList)
			{
				if (position.item.id ==tempPos.item.id &&
						position.itemSize==tempPos.itemSize
						&& position.itemAdd ==tempPos.itemAdd
						&& tempPos.connected==position.connected 
						&&  tempPos.price == position.price)
				{
					tempPos.count += position.count;
					posFound = true;
					break;
				}
			}
			if (!posFound)
			  tempList.add((OrderPosition)position.Clone());
			// Reset before the next position, or one match would keep every later position out of
			// the list.
			posFound = false;
		}
		
		_order.positions =  tempList;
		return _order;
	}
	public static Order BillAggregate(Order order, boolean removeUnsaved) 
			throws Exception
	{
		if (order == null)
			throw new Exception("order");
		
		Order _order = (Order)order.Clone();
	
		if (removeUnsaved ) 
			_order.RemoveUnsavedPositions();
	
		if (_order.positions == null || _order.positions.size() == 0) 
			return _order;				
		
		Sort(_order);
		tempList=new ArrayList<OrderPosition>();
		Boolean posFound = false; 
	
		for (final OrderPosition position : _order.positions)
		{					
			for (final OrderPosition tempPos : tempList)
			{
				// A recentlyOrdered position never joins an earlier entry and always gets its own,
				// though later positions that are not recently ordered can still merge into it.
				if (position.item.id ==tempPos.item.id && !position.recentlyOrdered)
				{
					if (position.itemSize==tempPos.itemSize
							&& position.itemAdd ==tempPos.itemAdd
							&& tempPos.connected==position.connected 
							&&  tempPos.price == position.price) 
					{
						tempPos.count += position.count;
						posFound = true;
						break;
					}
				}
			}
			if (!posFound)
			  tempList.add((OrderPosition)position.Clone());
			posFound = false;
		}
		
		_order.positions =  tempList;
		return _order;
	}
	public static void sortList(List<OrderPosition> positions) {
		Collections.sort(positions, new Comparator<OrderPosition>() {  
	        public int compare(OrderPosition obj1, OrderPosition obj2) {  
	              // Collections.sort is stable, so names equal ignoring case keep their relative
	              // order.
	              return obj1.itemName.compareToIgnoreCase(obj2.itemName); 
	        }  
	  
		 });
	}
	
	
	/**
	 * Returns 0 when nothing matches, the same as a match at the head, so an add-on without a
	 * parent is placed at index 1 (at the head when Sort has no base positions).
	 */
	public static int getIndexOfListUsingConnected( LinkedList <OrderPosition> sourceList ,long connected)
	{
		int i=0,index=0;
		for (OrderPosition orderPosition : sourceList) 
		{
			// Only a base position (itemAdd 0) with a positive connected matches, so add-ons
			// already put back by Sort are never taken as parents; the first match wins.
			if(orderPosition.connected>0 && orderPosition.connected == connected && orderPosition.itemAdd==0)
			{
				index=i;
				break;
			}
			i++;
		}
		return index;
	}
	
								
}
