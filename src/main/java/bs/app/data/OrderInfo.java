/*
 * Keeps a record of orders in Android SharedPreferences. One global file holds the next slot
 * number and an all-removed flag, and each order lives in its own file named by the item prefix
 * plus its slot number. loadOrders rebuilds the in-memory maps from those files, add takes the
 * next slot and registers the new order, and saveOrder writes back whatever was changed in the map
 * held under that order's key. Removing only sets flags, so details stay on disk, while erase and
 * eraseAll clear files. In-memory maps are keyed by ORDER_ID followed by the slot number, such as
 * ID3 for slot 3.
 */
package bs.app.data;

import android.content.SharedPreferences;

import bs.app.BasketList;
import bs.app.MainList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores list of current orders in SharedPreferences
 */
public class OrderInfo {
	/**
	 * Name of the SharedPreferences file holding the NEXT_ID counter and the ALL REMOVED flag.
	 */
	public final static String STORAGE_GLOBAL = "SG";
	/**
	 * Prefix of the per-order files; the order in slot 2 is stored in SI2.
	 */
	public final static String STORAGE_ITEM = "SI";
	public final static String ORDER_NEXT_ID = "NEXT_ID";
	public final static String ALL_ORDERS_REMOVED = "ALL REMOVED";
	public final static String ORDER_BOOK_ID = "BID";
	public final static String ORDER_ID = "ID";
	public final static String ORDER_NAME = "NAME";
	public final static String ORDER_USER_ID = "UID";
	public final static String ORDER_URL = "URL";
	public final static String ORDER_LAST_CHECK_TIMESTAMP = "CHECKPOINT";
	public final static String ORDER_LAST_ACCESS_TIMESTAMP = "TIME";
	public final static String ORDER_FILE_SIZE = "SIZE";
	public final static String ORDER_READY_2_DOWNLOAD = "R2D";
	public final static String ORDER_PROGRESS = "PROGRESS";
	public final static String ORDER_NOT_EXISTS = "NOT EXISTS";
	public final static String ORDER_REMOVED = "REMOVED";
	
	// list for current active orders
	private static HashMap<String, HashMap<String, String>> orders_map = new HashMap<String, HashMap<String,String>>();
	
	// list for removed orders
	private static HashMap<String, HashMap<String, String>> removed_orders_map = new HashMap<String, HashMap<String,String>>();

	/**
	 * Placeholder put under ALL_ORDERS_REMOVED in the removed map to signal that everything was
	 * removed; nothing in this class adds entries to it.
	 */
	private static HashMap<String, String> remove_all = new HashMap<String, String>();
	
	/**
	 * Returns the live map itself, so callers see later changes, and their own changes affect this
	 * class.
	 */
	public static HashMap<String, HashMap<String, String>> getRemoved() {
		return removed_orders_map;
	}

	/**
	 * Load orders and their details from SharedPreferences
	 */
	public static List loadOrders() {
		List<Map<String, String>> data = new ArrayList<Map<String,String>>();
		
		SharedPreferences sp1 = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_GLOBAL, 0);
		int next_id = sp1.getInt(OrderInfo.ORDER_NEXT_ID, 0);
		// After removeAll, no slot is read at all; callers get an empty list, and the removed map
		// gets the placeholder entry.
		if (sp1.getBoolean(OrderInfo.ALL_ORDERS_REMOVED, false)) {
			removed_orders_map.put(OrderInfo.ALL_ORDERS_REMOVED, remove_all);
			return data;
		}
		
		// Slots run from 0 up to, but not including, the stored counter, so slot files left beyond
		// a counter reset by eraseAll are never read.
		for (int i = 0; i < next_id; ++i) {
			SharedPreferences sp2 = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_ITEM + i, 0);
			String name = sp2.getString(OrderInfo.ORDER_NAME, OrderInfo.ORDER_NOT_EXISTS);
			// A slot with no stored name, as after erase, is skipped.
			if (name.equals(OrderInfo.ORDER_NOT_EXISTS))
				continue;

			HashMap<String, String> order_info = new HashMap<String, String>();  //order details
			order_info.put(OrderInfo.ORDER_ID, i + "");
			order_info.put(OrderInfo.ORDER_NAME, name);
			// Missing fields fall back to defaults; the user ID defaults to the current user from
			// MainList.
			order_info.put(OrderInfo.ORDER_USER_ID, sp2.getString(OrderInfo.ORDER_USER_ID, MainList.getUserID()));
			order_info.put(OrderInfo.ORDER_BOOK_ID, sp2.getString(OrderInfo.ORDER_BOOK_ID, "0"));
			order_info.put(OrderInfo.ORDER_URL, sp2.getString(OrderInfo.ORDER_URL, ""));
			order_info.put(OrderInfo.ORDER_READY_2_DOWNLOAD, sp2.getString(OrderInfo.ORDER_READY_2_DOWNLOAD, "false"));
			order_info.put(OrderInfo.ORDER_FILE_SIZE, sp2.getString(OrderInfo.ORDER_FILE_SIZE, "0"));
			order_info.put(OrderInfo.ORDER_PROGRESS, sp2.getString(OrderInfo.ORDER_PROGRESS, "0"));
			order_info.put(OrderInfo.ORDER_LAST_ACCESS_TIMESTAMP, sp2.getString(OrderInfo.ORDER_LAST_ACCESS_TIMESTAMP, "0"));
			order_info.put(OrderInfo.ORDER_LAST_CHECK_TIMESTAMP, sp2.getString(OrderInfo.ORDER_LAST_CHECK_TIMESTAMP, "0"));
			
			// Removed orders are still kept in memory so they can be reported, but they are left
			// out of the returned list.
			if (sp2.getBoolean(OrderInfo.ORDER_REMOVED, false)) {
				removed_orders_map.put(OrderInfo.ORDER_ID + i, order_info);
			} else {
				// Each active order is inserted at index 0, which reverses slot order: for active
				// slots 0, 1 and 2 the list is [2, 1, 0], newest first.
				orders_map.put(OrderInfo.ORDER_ID + i, order_info);
				
				//by default we add new order at the beginning of the list				
				data.add(0, order_info);
			}
		}
		
		return data;
	}
	
	/**
	 * Is an order with that book id exists?
	 */
	public static boolean exists(String bid) {
		SharedPreferences sp1 = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_GLOBAL, 0);
		int next_id = sp1.getInt(OrderInfo.ORDER_NEXT_ID, 0);
		// Every slot below the counter is checked, including orders flagged as removed, and the
		// ALL REMOVED flag is not consulted, so a removed order still counts as existing.
		for (int i = 0; i < next_id; ++i) {
			SharedPreferences sp2 = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_ITEM + i, 0);
			String bid2 = sp2.getString(OrderInfo.ORDER_BOOK_ID, "");
			// Book IDs match regardless of case.
			if (bid2.equalsIgnoreCase(bid)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Add new order details to the list and to SharedPreferences
	 * @return details of the new order
	 */
	public static HashMap<String, String> add(String name, String url, String bid, String uid, int totalSize) {
		SharedPreferences sp1 = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_GLOBAL, 0);
		int next_id = sp1.getInt(OrderInfo.ORDER_NEXT_ID, 0);
		
		SharedPreferences.Editor ed1 = sp1.edit();
		// The counter is advanced and committed first, and the value read before it becomes this
		// order's ID; for example, a counter of 4 gives slot SI4 and leaves the counter at 5.
		ed1.putInt(OrderInfo.ORDER_NEXT_ID, next_id + 1);
		ed1.commit();

		SharedPreferences sp2 = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_ITEM + next_id, 0);
		SharedPreferences.Editor ed2 = sp2.edit();
		// The slot may be reused after eraseAll; nothing of its former order, such as the removed
		// flag, stays.
		ed2.clear();
		ed2.putString(OrderInfo.ORDER_NAME, name);
		ed2.putString(OrderInfo.ORDER_USER_ID, uid);
		ed2.putString(OrderInfo.ORDER_BOOK_ID, bid);
		ed2.putString(OrderInfo.ORDER_URL, url);
		ed2.putString(OrderInfo.ORDER_READY_2_DOWNLOAD, "false");
		ed2.putString(OrderInfo.ORDER_FILE_SIZE, totalSize + "");
		ed2.putString(OrderInfo.ORDER_PROGRESS, "0");

		// The last-access time is the current time in milliseconds, kept as a string like every
		// other field.
		ed2.putString(OrderInfo.ORDER_LAST_ACCESS_TIMESTAMP, System.currentTimeMillis() + "");
		ed2.putString(OrderInfo.ORDER_LAST_CHECK_TIMESTAMP, "0");
		ed2.commit();

		HashMap<String, String> new_order = new HashMap<String, String>();
		new_order.put(OrderInfo.ORDER_ID, next_id + "");
		new_order.put(OrderInfo.ORDER_NAME, name);
		new_order.put(OrderInfo.ORDER_USER_ID, uid);
		new_order.put(OrderInfo.ORDER_BOOK_ID, bid);
		new_order.put(OrderInfo.ORDER_URL, url);
		new_order.put(OrderInfo.ORDER_READY_2_DOWNLOAD, "false");
		new_order.put(OrderInfo.ORDER_FILE_SIZE, totalSize + "");
		new_order.put(OrderInfo.ORDER_PROGRESS, "0");
		new_order.put(OrderInfo.ORDER_LAST_ACCESS_TIMESTAMP, System.currentTimeMillis() + "");
		new_order.put(OrderInfo.ORDER_LAST_CHECK_TIMESTAMP, "0");
		
		// The returned map is the same object held in orders_map, so edits to it are what
		// saveOrder later writes.
		orders_map.put(OrderInfo.ORDER_ID + next_id, new_order);

		return new_order;
	}

	/**
	 * Save state of an order to SharedPreferences
	 */
	public static void saveOrder(int order_id) {
		SharedPreferences sp = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_ITEM + order_id, 0);
		SharedPreferences.Editor ed2 = sp.edit();

		// The order must already be in orders_map, through loadOrders or add; otherwise order is
		// null and the first get throws NullPointerException.
		HashMap<String, String> order = orders_map.get(OrderInfo.ORDER_ID + order_id);
		ed2.putString(OrderInfo.ORDER_NAME, order.get(OrderInfo.ORDER_NAME));
		ed2.putString(OrderInfo.ORDER_USER_ID, order.get(OrderInfo.ORDER_USER_ID));
		ed2.putString(OrderInfo.ORDER_BOOK_ID, order.get(OrderInfo.ORDER_BOOK_ID));
		ed2.putString(OrderInfo.ORDER_URL, order.get(OrderInfo.ORDER_URL));
		ed2.putString(OrderInfo.ORDER_READY_2_DOWNLOAD, order.get(OrderInfo.ORDER_READY_2_DOWNLOAD));
		ed2.putString(OrderInfo.ORDER_FILE_SIZE, order.get(OrderInfo.ORDER_FILE_SIZE));
		ed2.putString(OrderInfo.ORDER_PROGRESS, order.get(OrderInfo.ORDER_PROGRESS));
		ed2.putString(OrderInfo.ORDER_LAST_ACCESS_TIMESTAMP, order.get(OrderInfo.ORDER_LAST_ACCESS_TIMESTAMP));
		ed2.putString(OrderInfo.ORDER_LAST_CHECK_TIMESTAMP, order.get(OrderInfo.ORDER_LAST_CHECK_TIMESTAMP));
		// Only the listed keys are written, so a REMOVED flag already set in the file stays set.
		ed2.commit();
	}

	/**
	 * Mark all orders as removed in SharedPreferences
	 */
	public static void removeAll() {
		SharedPreferences sp1 = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_GLOBAL, 0);
		SharedPreferences.Editor ed1 = sp1.edit();
		// Slot files are not touched; this flag alone makes loadOrders return nothing.
		ed1.putBoolean(OrderInfo.ALL_ORDERS_REMOVED, true);
		ed1.commit();

		// Earlier removed entries are dropped and replaced by the single placeholder; orders_map
		// is left as it is.
		removed_orders_map.clear();
		removed_orders_map.put(OrderInfo.ALL_ORDERS_REMOVED, remove_all);
	}

	/**
	 * Clears the global file, which resets the counter to 0 and drops the ALL REMOVED flag; slot
	 * files stay on disk but lie at or beyond the counter, so they are ignored until add reuses
	 * and clears them.
	 */
	public static void eraseAll() {
		SharedPreferences sp1 = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_GLOBAL, 0);
		SharedPreferences.Editor ed1 = sp1.edit();
		ed1.clear();
		ed1.commit();
	}

	/**
	 * "Remove" order from list and mark it as removed in SharedPreferences
	 */
	public static void remove(HashMap<String, String> removed_order) {
		// "remove" order
		String order_id = removed_order.get(OrderInfo.ORDER_ID);
		// The order is only added to the removed map; it stays in orders_map, so saveOrder still
		// works for it.
		removed_orders_map.put(OrderInfo.ORDER_ID + order_id, removed_order);
		
		// but keep its details in SharedPreferences
		SharedPreferences sp2 = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_ITEM + order_id, 0);
		SharedPreferences.Editor ed2 = sp2.edit();
		// Only the REMOVED flag is added, so loadOrders later puts this order, with all its
		// details, into the removed map.
		ed2.putBoolean(OrderInfo.ORDER_REMOVED, true);
		ed2.commit();
	}

	/**
	 * Clears every key of slot i, so loadOrders skips it for lack of a name; the counter is
	 * unchanged, so add does not hand this slot number out again.
	 */
	public static void erase(int i) {
		SharedPreferences sp2 = BasketList.getInstance().getSharedPreferences(OrderInfo.STORAGE_ITEM + i, 0);
		SharedPreferences.Editor ed2 = sp2.edit();
		ed2.clear();
		ed2.commit();		
	}
}
