/*
 * One deletable row in a friend list, built from a map holding "name" and "user_id". The
 * four-argument constructor inflates friend_list_item, shows "name(user_id)", and tags the delete
 * button with the user_id so one shared listener can tell rows apart. The one-argument constructor
 * builds no content and leaves mItem null.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;

public class FriendListView extends LinearLayout {
	private Hashtable<String, String> mItem;
	private View.OnClickListener mListener;
	private TextView mTxtFriend;
	
	public FriendListView(Context context) {
		super(context);
	}
	
	public FriendListView(Context context, LinearLayout.LayoutParams params, Hashtable<String, String> item, View.OnClickListener listener) {
		super(context);
		mItem = item;
		mListener = listener;
		init(context, params);
	}
	
	private void init(Context context, LinearLayout.LayoutParams params) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.friend_list_item, null);
        // Null params default to full width and content height.
        if(params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
		layout.setLayoutParams(params);
		
		mTxtFriend = (TextView) layout.findViewById(R.id.txt_friend);
		
		layout.findViewById(R.id.btn_delete).setOnClickListener(mListener);
		
		// For a map with name N and user_id X, the row reads "N(X)". A missing key is concatenated
		// as the text "null".
		mTxtFriend.setText(mItem.get("name") + "(" + mItem.get("user_id") + ")");
		// The delete listener can read this user_id tag to know which friend to remove.
		layout.findViewById(R.id.btn_delete).setTag(mItem.get("user_id"));
		
		this.addView(layout);	
	}
	
	public Hashtable<String, String> getItem() { return mItem; }
	/**
	 * Shortcut for the same user_id used as the delete button's tag.
	 */
	public String getFriendId() { return mItem.get("user_id"); }
}
