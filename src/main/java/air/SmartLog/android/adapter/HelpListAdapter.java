/*
 * Shows an expandable list of entries, each a Hashtable with "title", "contents" and "isopen"
 * keys. The constructor marks every entry closed; getView draws the title and shows the contents
 * only for open entries. Tapping a row calls toggle, which flips that entry's "isopen" flag and
 * redraws the list. Contents that contain an http or https address are rendered as HTML with
 * clickable links, other contents as plain text.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

public class HelpListAdapter extends ArrayAdapter<Hashtable<String, String>> {
	/** 親Activity */
	private Context mContext;
	/** 表示するViewのリソースID*/
	private int mResource;
	/** 表示するデータ */
	private ArrayList<Hashtable<String, String>> mData;

	/**
	 * リストの内容を保持するクラス
	 */
	public class HelpListHolder
	{
		TextView    txt_subject;
		TextView    txt_contents;
		ImageButton btn_toggle;
	}

	/**
	 * リストの内容を設定するコンストラクタ
	 */
	public HelpListAdapter(Context context, int resource, ArrayList<Hashtable<String, String>> items) {
		super(context, resource, items);

		mContext = context;
		mResource = resource;
		// The "isopen" key is written into the caller's own maps, so every entry starts closed and
		// getView can always read the flag.
		if ( items != null )
		{
			for ( int ii = 0 ; ii < items.size() ; ii++ )
			{
				items.get(ii).put("isopen", "N");
			}
		}
		mData = items;
	}
	
	@Override
	public Hashtable<String, String> getItem(int position) {
		return mData.get(position);
	}

	public int getCount() {
		return (mData != null) ? mData.size() : 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		HelpListHolder holder;
		View view;

		if (convertView == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            view = li.inflate(mResource, parent, false);

			holder = new HelpListHolder();
			holder.txt_subject = (TextView)view.findViewById(R.id.txt_subject);
			holder.txt_contents = (TextView)view.findViewById(R.id.txt_contents);
			holder.btn_toggle = (ImageButton)view.findViewById(R.id.btn_open);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (HelpListHolder)view.getTag();
		}

		// Each entry must hold a "contents" value, since the checks below call methods on it.
		Hashtable<String, String> item = getItem(position);

		holder.txt_subject.setText(item.get("title"));
		if ( !item.get("contents").contains("http://") && !item.get("contents").contains("https://") )	{
			holder.txt_contents.setText(item.get("contents"));
		}	else {
			holder.txt_contents.setText(Html.fromHtml(item.get("contents")));
			holder.txt_contents.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// The open flag drives both the toggle button's selected state and whether the contents
		// are visible.
		if ( item.get("isopen").equals("Y") )
		{
			holder.btn_toggle.setSelected(true);
			holder.txt_contents.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.btn_toggle.setSelected(false);
			holder.txt_contents.setVisibility(View.GONE);
		}

		// The listener captures this bind's position, and it is replaced on every bind, so a
		// recycled row toggles the entry it now shows.
		view.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				toggle(position);
			}
		});
		return(view);
	}

	/**
	 * リストの開閉を変更
	 * 
	 * @param position (i)クリックされたリストのposition
	 */
	public void toggle(int position) {

		// "N" becomes "Y" and any other value becomes "N"; notifyDataSetChanged then makes the
		// list rebind, so the new state shows through getView.
		mData.get(position).put("isopen", mData.get(position).get("isopen").equals("N") ? "Y" : "N");

		notifyDataSetChanged();
	}
}
