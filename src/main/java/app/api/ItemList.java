/*
 * List of menu entries mapped from repeated item elements, plus flags that are only set from
 * outside except by createSelected. items starts empty, so lookups also work on a list that was
 * never mapped.
 */
package app.api;

import java.util.ArrayList;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class ItemList extends BaseModel {
	private static final long serialVersionUID = 1L;
	@FieldMapping(type= MapperType.TagAsList, name="item", clazz=StoreMenuEntry.class)
	public ArrayList<StoreMenuEntry> items=new ArrayList<StoreMenuEntry>();
	public boolean selected, closed;
	public boolean needsUpdate;
	
	public static ItemList createSelected(){
		ItemList root=new ItemList();
		root.selected=true;
		return root;
	}

	@Override
	public void afterLoad(){
	}
	
	/**
	 * A null code returns the items list itself rather than a copy, so changes to the result
	 * change this list; otherwise it returns a new list of the entries whose headCode equals code.
	 */
	public ArrayList<StoreMenuEntry> itemsByCode(String code){
		if(code==null)return items;
		ArrayList<StoreMenuEntry> entries=new ArrayList<StoreMenuEntry>();
		for(StoreMenuEntry entry:items)
			if(code.equals(entry.headCode))
				entries.add(entry);
		return entries;
	}
	
	/**
	 * An entry matches only when both headCode and itemId are equal; returns the first stored
	 * match or null.
	 */
	public StoreMenuEntry findMatchingItem(StoreMenuEntry someItem){
		for(StoreMenuEntry existing:items)
			if(existing.headCode.equals(someItem.headCode) && existing.itemId.equals(someItem.itemId))
				return existing;
		return null;
	}
}
