/*
 * Merges several DailyGlucoseListAdapter sections into one flat list in which each section is a
 * header row followed by its own rows. Section titles go into an ArrayAdapter that draws the
 * header views, and the child adapters are kept in a LinkedHashMap so both follow insertion order.
 * getItem, getItemViewType and getView all walk the sections in that order, subtracting each
 * section's size (its rows plus one header) until the position falls inside one. With sections of
 * 2 and 3 items there are 7 positions, and position 4 skips the first section's 3 rows and lands
 * on the second section's first item.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 血糖値データ用のListAdapter
 * 1セクションが{@link DailyGlucoseListAdapter}１つに対応します
 * 日付単位のヘッダデータを取得する機能のみ定義し、UIの処理は子のDailyGlucoseListAdapterクラスに委譲します
 */
public class GlucoseHeaderListAdapter extends BaseAdapter {
	/** セクションデータのLinkedHashMap */
	private Map<String, DailyGlucoseListAdapter> sections = new LinkedHashMap<String, DailyGlucoseListAdapter>();
	/** セクションヘッダの配列 */
	private ArrayAdapter<String> headers;
	/** セクションごとのヘッダViewの種別 */
	public final static int TYPE_SECTION_HEADER = 0;

	public GlucoseHeaderListAdapter(Context context) {
		// The header adapter draws each title with the glucose_list_header layout; its index
		// matches the section order in the map.
		headers = new ArrayAdapter<String>(context, R.layout.glucose_list_header);
	}

	/**
	 * セクションを追加 <br>
	 * ヘッダデータの次のセクションに指定したセクションを追加します
	 * @param section セクションデータ
	 * @param adapter セクションデータを保持するListAdapter
	 */
	public void addSection(String section, DailyGlucoseListAdapter adapter) {
        // Title and adapter are added together so the header index and the map order stay aligned
        // for getView's sectionnum.
        headers.add(section);
        sections.put(section, adapter);
	}

	/** 指定したpositionの項目(ヘッダまたはデータ)を取得します */
	public Object getItem(int position) {
		for (Object section : sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// Position 0 within a section is its header, so the title string is returned instead
			// of a data item.
			if (position == 0) return section;
			if (position < size) return adapter.getItem(position - 1);
			position -= size;
		}
		// Positions past the last section give null.
		return null;
	}

	/** ヘッダを含めた全行数を取得します */
	public int getCount() {
		int total = 0;
		// Each section counts its rows plus one for its header.
		for(Adapter adapter : sections.values()) total += adapter.getCount() + 1;
		return total;
	}

	public DailyGlucoseListAdapter getLastSection() {
		// The last title added to the header adapter gives the newest section; with no sections
		// this returns null.
		if (headers == null || headers.getCount() <= 0) return null;
		return sections.get(headers.getItem(headers.getCount() - 1));
	}
	
	public DailyGlucoseListAdapter getSectionAdapter(String section) {
		return sections.get(section);
	}
	
	/**
	 * Counts data rows only, leaving out the header rows that getCount includes.
	 */
	public int getItemCount() {
		int total = 0;
		for(Adapter adapter : sections.values()) total += adapter.getCount();
		Util.log("total="+total);
		return total;
	}

	/**  ListViewに表示する種別の数 */
	public int getViewTypeCount() {
		// One type for headers plus every child's types, so the ListView keeps a separate recycle
		// pool for each.
		int total = 1;
		for (Adapter adapter : sections.values()) total += adapter.getViewTypeCount();
		return total;
	}

	/**指定したpositionのViewの種別を取得する */
	public int getItemViewType(int position) {
		// Child types are shifted past 0 and past earlier sections' types, so header type 0 never
		// clashes; with two single-type sections, headers are 0, the first section's rows are 1
		// and the second's are 2.
		int type = 1;
		for (Object section : sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) return TYPE_SECTION_HEADER;
			if (position < size) return type + adapter.getItemViewType(position - 1);

			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Positions past the end give -1.
		return -1;
	}

	/**
	 * 全項目が選択可能かを取得する
	 */
	public boolean areAllItemsSelectable() {
		return false;
	}

	/**
	 * 指定したpositionのViewはEnableかを取得する
	 */
	public boolean isEnabled(int position) {
		// Header rows are disabled, so only data rows react to selection.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	/**指定したpositionのViewを取得する */
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			// sectionnum counts sections passed so far, which is also the header's index in the
			// headers adapter.
			if (position == 0) return headers.getView(sectionnum, convertView, parent);

			if (position < size) return adapter.getView(position - 1, convertView, parent);
			
			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Empties each child adapter before dropping the sections, then clears the titles so
	 * getLastSection returns null afterwards.
	 */
	public void clear() {
		if ( sections != null )
		{
			for (Object section : this.sections.keySet()) {
				DailyGlucoseListAdapter adapter = sections.get(section);
				adapter.clear();
			}
			sections.clear();
		}
		if (headers != null) headers.clear();
	}
}
