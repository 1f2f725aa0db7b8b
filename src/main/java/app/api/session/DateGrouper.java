/*
 * Sorts and groups objects by a Date field read through reflection, so any class with a declared
 * Date field can be grouped without a shared interface. sortByDate orders the list in place;
 * groupByMonth then walks it and starts a new list each time the year or month changes, keying
 * each list by the first day of that month in a TreeMap. sortAndGroupByMonth runs the two in that
 * order, which groupByMonth needs to see each month as one run.
 */
package app.api.session;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeMap;

public class DateGrouper {

    /**
     * ORDER_DESC puts later dates first; any other value, not only ORDER_ASC, gives ascending
     * order.
     */
    public static final int ORDER_DESC = 0, ORDER_ASC = 1;

	/**
	 * Expects obj_list already ordered by data_field. A month that appears in two separate runs
	 * gets a new list whose put replaces the earlier list under the same key. A missing field
	 * gives an empty map.
	 */
	public static TreeMap<java.util.Date, ArrayList<Object>> groupByMonth(ArrayList<?> obj_list, final Class<?> obj_class, String data_field, int order){
		Comparator<Date> comp;
		if ( order == ORDER_DESC) {
	    	comp = new Comparator<Date>(){
	    		public int compare(Date lhs, Date rhs) {
	    			long lhs_l = lhs.getTime();
	    			long rhs_l = rhs.getTime();
	    			if (lhs_l == rhs_l) return 0;
	    			else return (lhs_l > rhs_l) ? -1 : 1;
	    		}
	    	};
		} else {
			comp = new Comparator<Date>(){
				public int compare(Date lhs, Date rhs) {
	    			long lhs_l = lhs.getTime();
	    			long rhs_l = rhs.getTime();
	    			if (lhs_l == rhs_l) return 0;
	    			else return (lhs_l < rhs_l) ? -1 : 1;
	    		}
			};
		}
		
    	// The comparator decides iteration order: with ORDER_DESC, a March key comes before a
    	// January key of the same year.
    	TreeMap<Date, ArrayList<Object>> cand = new TreeMap<Date, ArrayList<Object>>(comp);
		Field field;
		try {
			// getDeclaredField only finds fields declared on obj_class itself, not inherited ones.
			field = obj_class.getDeclaredField(data_field);
		} catch (NoSuchFieldException e) {
			return cand;
		}
    	ArrayList<Object> monthGroup = null;
    	// -1 never equals a real year or month, so the first object always opens a group.
    	int last_year = -1, last_month = -1;
    	Calendar calendar = Calendar.getInstance();
		for (Object object : obj_list) {
			try {
				// 値を読み込む
        		calendar.setTime((Date)field.get(object));
        		if ((last_year != calendar.get(Calendar.YEAR)) || (last_month != calendar.get(Calendar.MONTH))){
        			// 月ごとのリストを作る
        			monthGroup = new ArrayList<>();
        			// 年月を記録
        			last_year = calendar.get(Calendar.YEAR);
        			last_month = calendar.get(Calendar.MONTH);
        			// 月初日にする
        			calendar.clear();
					// After clear, only year, month and day are set, so the key is midnight on the
					// first of the month; objects from the fifth and the twentieth of a month
					// share one key.
					calendar.set(last_year, last_month, 1);
        			// 作りなおす場合のみAdd
        			cand.put(calendar.getTime(), monthGroup);
        		}    
        		// レコード追加
				monthGroup.add(object);
			} catch (Exception e) {}
		}
		return cand;
	}
	public static TreeMap<Date, ArrayList<Object>> sortAndGroupByMonth(ArrayList<?> candidates, Class<?> candClass, String watchDate, int groupOrder, int sortOrder) {
		sortByDate(candidates, candClass, watchDate, sortOrder);
		return groupByMonth(candidates, candClass, watchDate, groupOrder);
	}	

	/**
	 * Sorts candidates in place; if the field is missing the list is left unchanged.
	 */
	public static void sortByDate(ArrayList<?> candidates, Class<?> candClass, String watchDate, int sortOrder) {
		Comparator<Object> compDate;
		final Field dateField;
		try {
			dateField = candClass.getDeclaredField(watchDate);
		} catch (NoSuchFieldException e) {
			return;
		}
		if (sortOrder == ORDER_DESC) {
			// 降順
			compDate = new Comparator<Object>() {
				@Override
				public int compare(Object lhs, Object rhs) {
					Date left, right;
					try {
						left = (Date) dateField.get(lhs);
						right = (Date) dateField.get(rhs);
					} catch (Exception e) {
						// A pair whose dates cannot be read compares as equal, so those objects
						// keep their relative order.
						return 0;
					}
					long l_l = left.getTime();
					long r_l = right.getTime();
					if (l_l == r_l) return 0;
					else return (l_l > r_l) ? -1 : 1;
				}
			};
		} else {
			// 昇順
			compDate = new Comparator<Object>() {
				@Override
				public int compare(Object lhs, Object rhs) {
					Date left, right;
					try {
						left = (Date) dateField.get(lhs);
						right = (Date) dateField.get(rhs);
					} catch (Exception e) {
						return 0;
					}
					long l_l = left.getTime();
					long r_l = right.getTime();
					if (l_l == r_l) return 0;
					else return (l_l < r_l) ? -1 : 1;
				}			
			};
		}
		// Collections.sort is stable, so objects with equal dates stay in their original order.
		Collections.sort(candidates,compDate);
	}
}
