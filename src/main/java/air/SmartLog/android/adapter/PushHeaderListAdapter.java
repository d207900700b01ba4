/*
 * Merges per-sender PushListAdapter sections into one list, with a header row from a
 * PushHeaderAdapter before each section's messages. Sections live in a LinkedHashMap keyed by
 * sender id, so iteration follows insertion order and the n-th key lines up with the n-th header
 * added by addSection. getItem, getItemViewType and getView all walk the sections the same way.
 * Each step subtracts the section's size plus one header until the position falls inside a
 * section. Headers take view type 0 and are not clickable, and item types are offset so each
 * section keeps distinct types.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.PushMessage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class PushHeaderListAdapter extends BaseAdapter {
	public static final int TYPE_SECTION_HEADER = 0;
	
	private PushHeaderAdapter headers;
	private Map<String, PushListAdapter> sections = new LinkedHashMap<String, PushListAdapter>();
	
	public PushHeaderListAdapter(Context context, View.OnClickListener listener) {
		headers = new PushHeaderAdapter(context, R.layout.push_list_header, listener);
	}
	
	/**
	 * Adds the header and its section together. If a from_id repeats, the map keeps the key in its
	 * first slot and only replaces the adapter, while headers still gains a new row.
	 */
	public void addSection(PushMessage data, PushListAdapter adapter) {
		headers.add(data);
		sections.put(data.from_id, adapter);
	}
	
	@Override
	public Object getItem(int position) {
		// Example with section A of 2 messages and B of 3: position 0 is A's header, positions 1
		// and 2 are A's items 0 and 1, and position 3 becomes 0 after subtracting 3, which gives
		// B's header. For a header position the sender id key is returned, not a message.
		for(Object section:sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			if(position == 0)
				return section;
			
			if(position < size) 
				return adapter.getItem(position-1);
			
			position -= size;
		}
		
		return null;
	}
	
	/**
	 * Returns the section of the most recently added header, or null when no headers exist.
	 */
	public PushListAdapter getLastSection() {
		PushListAdapter adapter = null;
		
		// sections are keyed by the sender id of their header message
		if(headers != null && headers.getCount() > 0)
			adapter = sections.get(headers.getItem(headers.getCount()-1).from_id);
		
		return adapter;
	}
	
	public PushListAdapter getSectionAdapter(String userid) {
		return sections.get(userid);
	}
	
	@Override
	public int getCount() {
		int total = 0;
		for(Adapter adapter:sections.values()) 
			total += adapter.getCount() + 1;
		
		return total;
	}
	
	/**
	 * Counts messages only, leaving out the one header row per section that getCount includes.
	 */
	public int getItemCount() {
		int total = 0;
		for(Adapter adapter:sections.values()) 
			total += adapter.getCount();
		
		return total;
	}
	
	@Override
	public int getViewTypeCount() {
		// One type for headers, plus each section's own number of types.
		int total = 1;
		for(Adapter adapter:sections.values())
			total += adapter.getViewTypeCount();
		
		return total;
	}
	
	@Override
	public int getItemViewType(int position) {
		// If sections A and B each use one type, headers report 0, A's rows 1 and B's rows 2. This
		// works because type grows by A's type count once the walk moves past A.
		int type = 1;
		for(Object section:sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			if(position == 0)
				return TYPE_SECTION_HEADER;
			
			if(position < size) 
				return type + adapter.getItemViewType(position - 1);
			
			position -= size;
			type += adapter.getViewTypeCount();
		}
		
		return -1;
	}
	
	public boolean areAllItemsSelectable() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so they cannot be selected or clicked.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// The recycled view is passed on unchanged. ListView offers only views matching
		// getItemViewType, so header views reach the header adapter and message views reach the
		// section adapters.
		View view = v;
		int headerIndex = 0;
		
		for(Object section:sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if(position == 0)
				return headers.getView(headerIndex, view, parent);
			
			if(position < size)
				return adapter.getView(position-1, view, parent);
			
			position -= size;
			headerIndex++;
		}
		
		return null;
	}
	
	/**
	 * Empties every section adapter before dropping the map, then clears the headers.
	 */
	public void clear() {
		if(sections != null) {
			for(Object section:sections.keySet()) 
				sections.get(section).clear();
			sections.clear();
			
		}
		
		if(headers != null)
			headers.clear();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
}
