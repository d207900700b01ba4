package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.NewsListAdapter;
import air.SmartLog.android.http.PushService;
import air.SmartLog.android.util.Util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

public class NewsListFragment extends BaseContainerFragment implements View.OnClickListener{
	
	private ListView mListNews;
	private TextView mTxtNodata;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_more_newslist, container, false);
		// Returning true consumes every touch that reaches the root layout, so taps on empty space
		// are not passed on to views beneath this fragment.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		
		initView(view);
		readNews();
		return view;
	}
	
	private void initView(LinearLayout view) {
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		
		mTxtNodata = (TextView) view.findViewById(R.id.txt_nodata);
		// Neither the list nor the no-data text shows until the callback in readNews picks one of
		// them.
		mTxtNodata.setVisibility(View.GONE);
		mListNews = (ListView) view.findViewById(R.id.list_news);
		mListNews.setVisibility(View.GONE);
		
		mListNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				@SuppressWarnings("unchecked")
				Hashtable<String, String> item = (Hashtable<String, String>) parent.getItemAtPosition(position);
				if(item != null && item.get("html").startsWith("http://")) {
					showWeb(item.get("html"));
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.btn_back) {
			backFragment();
		}
	}
	
	private void readNews() {
		PushService http = new PushService(mApp);
		// The same "last_id" value of "0" is sent on every call; the "last_news" id saved below is
		// not read back here.
		http.addParam("last_id", "0");
		http.execute(13, new PushService.OnCompleteListener() {

			@Override
			public void onComplete(int resultCode, String result) {
				if(result == null) {
					mListNews.setVisibility(View.GONE);
					mTxtNodata.setVisibility(View.VISIBLE);
					return;
				} else {
					Hashtable<String, String> ret = Util.toHashtable(result);
					// Only the presence of a "status" key is checked, not its value; a missing key
					// is handled like a failed request.
					if(ret == null || ret.get("status") == null) {
						mListNews.setVisibility(View.GONE);
						mTxtNodata.setVisibility(View.VISIBLE);
						return;	
					}
				}
				
				// The raw result string is parsed a second time, under the "news" key, separately
				// from the status check above.
				ArrayList<Hashtable<String, String>> newslist = Util.toArrayList(result, "news");
				NewsListAdapter adapter = null;
				if(newslist != null && newslist.size() > 0) {
					// The first entry's "id" is stored as "last_news"; with entries
					// [{id:"42"},{id:"41"}] the stored value is "42".
					Util.setPreference(mApp, "last_news", newslist.get(0).get("id"));
					adapter = new NewsListAdapter(mActivity, R.layout.news_list_item, newslist);
					mListNews.setAdapter(adapter);
				}
				
				// The adapter stays null when the list is null or empty, which falls through to
				// the no-data branch.
				if(adapter != null && adapter.getCount() > 0) {
					mListNews.setVisibility(View.VISIBLE);
					mTxtNodata.setVisibility(View.GONE);
				} else {
					mListNews.setVisibility(View.GONE);
					mTxtNodata.setVisibility(View.VISIBLE);
				}
			}
			
		});
	}
	
	private void showWeb(String url) {
		Intent act = new Intent();
		act.setAction(Intent.ACTION_VIEW);
		act.setData(Uri.parse(url));
		try {
			startActivity(act);
		} catch(ActivityNotFoundException e) {
			// no app can open the link; ignored
		}
	}
	
}
