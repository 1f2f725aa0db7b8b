/*
 * Flattens sections supplied by a subclass into the single row list a ListView needs. getCount
 * builds rows lazily from getSectionCount, getSectionTitle and getChildCount, puts a header row
 * before each section whose title is non-null, and caches the total in itemCount.
 * notifyDataSetChanged resets that cache so the next getCount rebuilds. The other position-based
 * methods index rows directly, so they rely on getCount having run first. Headers are drawn and
 * disabled here, while item rows go to getItemView, getItemType and isItemEnabled.
 */
package app.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

public abstract class SectionedAdapter extends BaseAdapter
{
	public static final int NONE = -1;
	
	public final LayoutInflater inflater;
	
	/**
	 * A negative value means rows are stale and getCount must rebuild them before any position is
	 * read.
	 */
	public int itemCount = NONE;
	
	public ArrayList<ListRow> rows;

	public SectionedAdapter(Context context)
	{
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public abstract int getSectionCount();
	
	public abstract String getSectionTitle(int section);
	
	public abstract int getChildCount(int section);
	
	public abstract int getItemType(ListRow row);
	
	public boolean
		isItemEnabled(ListRow row)
	{
		return true;
	}
	
	public abstract View
		getItemView(ListRow row, View convertView, ViewGroup parent);
	
	public class
		ListRow
	{
		public int sectionIndex;
		public int itemIndex;
		
		public boolean
			isHeader()
		{
			// Header rows store -1 as itemIndex, and child rows store their 0-based index within
			// the section.
			return itemIndex == -1;
		}
	}
	
	@Override
	public abstract int
		getViewTypeCount();

	@Override
	public final int
		getCount()
	{
		// For example, section 0 titled with 2 children and section 1 with a null title and 1
		// child give rows [(0,-1), (0,0), (0,1), (1,0)] and itemCount 4.
		if (itemCount < 0)
		{
			itemCount = 0;
			
			rows = new ArrayList<ListRow>();
			int sectionCount = getSectionCount();
			for (int i = 0; i < sectionCount; i++)
			{
				String headerTitle = getSectionTitle(i);
				// A null title adds no header row, but the section's children are still listed.
				if (headerTitle != null)
				{ 
					itemCount++; // Add header
					// Add header to list
					ListRow row = new ListRow();
					row.sectionIndex = i;
					row.itemIndex = -1;
					rows.add(row);
				}
				int childrenInSection = getChildCount(i);
				itemCount += childrenInSection;
				for (int j = 0; j < childrenInSection; j++)
				{
					ListRow row = new ListRow();
					row.sectionIndex = i;
					row.itemIndex = j;
					rows.add(row);
				}
			}
		}
		return itemCount;
	}

	public final ListRow
		getRow(int position)
	{
		// Returns null before the first getCount or when position is at or past the end.
		return rows != null && rows.size() > position ? rows.get(position) : null;
	}

	@Override
	public final Object
		getItem(int position)
	{
		return rows.get(position);
	}

	@Override
	public final long
		getItemId(int position)
	{
		return position;
	}

	@Override
	public final int
		getItemViewType(int position)
	{
		ListRow row = rows.get(position);
		
		if (row.isHeader())
		{
			// -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle header
			// views, and getViewTypeCount only needs to count item types.
			return NONE;
		}
		return getItemType(row);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public final View
		getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		ListRow row = rows.get(position);
		if (row.isHeader())
		{
			// Header
			if (v == null)
			{
				// The background is applied only on a fresh inflate, but the title text and color
				// are set on every bind.
				v = inflater.inflate(R.layout.row_section_header, null);
				v.setBackgroundColor(CLApplication.getColorConfig().getColor0());
			}
			TextView text = (TextView) v.findViewById(R.id.titleTextView);
			text.setText(getSectionTitle(row.sectionIndex));
			text.setTextColor(CLApplication.getColorConfig().getColor19OrDefault());
		}
		else
		{
			v = getItemView(row, v, parent);
		}
		return v;
	}
	
	@Override
	public final boolean
		isEnabled(int position)
	{
		ListRow row = rows.get(position);
		return row.isHeader() ? false : isItemEnabled(getRow(position));
	}

	@Override
	public final void
		notifyDataSetChanged()
	{
		// The reset must come before super, because observers notified there call getCount, which
		// then rebuilds rows.
		itemCount = -1; // Recalc
		super.notifyDataSetChanged();
	}

}
