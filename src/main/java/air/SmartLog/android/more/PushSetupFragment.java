/*
 * Lets the user create or delete a push account, send share requests to friends and list or remove
 * friends. The push_clientid and push_nickname preferences decide the starting state: an empty id
 * hides the friend panels and leaves the nickname editable, otherwise the friend list is fetched.
 * Every server call is a PushService request with a numeric id (0 create, 1 delete account, 2
 * share request, 4 friend list, 5 unfriend) whose reply comes back through onComplete. onComplete
 * updates the views, the preferences and mPushClientid according to that id. The three toggle
 * buttons and three panels are index-aligned arrays, and checkBtnOpen keeps each button's selected
 * state matched to its panel's visibility.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.dialog.DialogYesNo;
import air.SmartLog.android.http.PushService;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Hashtable;

public class PushSetupFragment extends BaseContainerFragment 
	implements View.OnClickListener, PushService.OnCompleteListener {
	
	private Button 						mBtnCreateId;
	private EditText 					mEdtNick;
	private EditText 					mEdtId;
	private EditText 					mEdtId2;
	/**
	 * Index 0 is the my-account panel, 1 the friend-account panel, 2 the friend panel; mLayoutOpen
	 * uses the same indexes.
	 */
	private ImageButton[] 				mBtnOpen = new ImageButton[3];
	private LinearLayout[] 				mLayoutOpen = new LinearLayout[3];
	
	private LinearLayout 				mLayoutFriend;
	private LinearLayout.LayoutParams 	mContentsParams;
	
	/**
	 * Both an empty string from preferences and null after a successful delete mean no account;
	 * the click handlers test both.
	 */
	private String 						mPushClientid;
	private String 						mPushNickname;
	/**
	 * Friend id of the pending unfriend request, used by the id-5 reply to find the row to remove.
	 */
	private String 						mSelectedId;

    /**
     * If any character in the inserted text is an OTHER_SYMBOL or a SURROGATE (for example half of
     * an emoji pair), returning "" rejects the whole insertion; returning null keeps the input
     * unchanged.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }
    };
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_push_setup, container, false);
		
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mPushClientid = Util.getPreference(mActivity, "push_clientid");
		mPushNickname = Util.getPreference(mActivity, "push_nickname");
		
		initView(layout);
		
		// Without a saved client id only the nickname panel is usable and the button requests
		// creation; with one, the nickname is locked, the button deletes, and the friend list is
		// fetched.
		if (mPushClientid.length() == 0) {
			mLayoutOpen[1].setVisibility(View.GONE);
			mLayoutOpen[2].setVisibility(View.GONE);
			mEdtNick.setEnabled(true);
			mBtnCreateId.setText(R.string.PUSH_REQUEST);
		} else {
			mLayoutOpen[1].setVisibility(View.VISIBLE);
			mLayoutOpen[2].setVisibility(View.VISIBLE);
			mEdtNick.setEnabled(false);
			mBtnCreateId.setText(R.string.PUSH_DELETE);
			requestFriendlist();
		}

		// Sets the toggle buttons' selected state to match the panel visibility just chosen.
		checkBtnOpen();
		
		return layout;
	}

	private void initView(LinearLayout layout) {
		layout.findViewById(R.id.btn_back).setOnClickListener(this);
		layout.findViewById(R.id.btn_request_share).setOnClickListener(this);
		
		mBtnCreateId = (Button) layout.findViewById(R.id.btn_request);
		mBtnCreateId.setOnClickListener(this);
		
		mBtnOpen[0] = (ImageButton) layout.findViewById(R.id.btn_myaccount);
		mBtnOpen[1] = (ImageButton) layout.findViewById(R.id.btn_friendaccount);
		mBtnOpen[2] = (ImageButton) layout.findViewById(R.id.btn_friendlist);
		for (int i = 0 ; i < 3 ; i++) {
			mBtnOpen[i].setOnClickListener(this);
		}
		
		mLayoutOpen[0] = (LinearLayout) layout.findViewById(R.id.layout_myaccount);
		mLayoutOpen[1] = (LinearLayout) layout.findViewById(R.id.layout_friendaccount);
		mLayoutOpen[2] = (LinearLayout) layout.findViewById(R.id.layout_friend);
		
		mLayoutFriend = (LinearLayout) layout.findViewById(R.id.layout_friendlist);
	
		mEdtNick = (EditText) layout.findViewById(R.id.edt_nickname);
		mEdtId = (EditText) layout.findViewById(R.id.edt_id);
		mEdtId2 = (EditText) layout.findViewById(R.id.edt_id2);
		//닉네임은 20자 이내, 기호 및 서로게이트 문자 입력 제한
        mEdtNick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), filter});
		
		mEdtId.setText(mPushClientid);
		mEdtNick.setText(mPushNickname);
		// An existing client id cannot be edited.
		if(mPushClientid.length() > 0) {
			mEdtId.setEnabled(false);
		}
		
		// Shared layout params for every friend row: full width, wrap height and a bottom margin
		// of 10 pixels.
		mContentsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mContentsParams.setMargins(0, 0, 0, 10);
	}
	
	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
	        case R.id.btn_back:
	        	imm.hideSoftInputFromWindow(mEdtNick.getWindowToken(), 0);
	        	backFragment();
	        	break;
	        
	        case R.id.btn_request:
	        	// With an account the button deletes it after a yes/no dialog; without one it
	        	// creates an account from the trimmed nickname, and a blank nickname only shows a
	        	// warning and focuses the field.
	        	if (mPushClientid != null && mPushClientid.length() > 0) {
	        		DialogYesNo dialog = DialogYesNo.newInstance(R.string.DataDeletePopup);
		        	dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
						@Override
						public void onDialogFinish(BaseDialog dialog, Object result) {
							String jsonReturn = (String) result;
							if ("true".equals(jsonReturn)) {
								deleteId();
							}
						}
					});
	        		dialog.show(mActivity.getFragmentManager(), "dialog");
	        	} else {
	        		if (mEdtNick.getText().toString().trim().length() == 0) {
	        			Util.showToast(mActivity, R.string.ValidationWarningPopup_23);
	        			mEdtNick.requestFocus();
	        			return;
	        		}
	        		imm.hideSoftInputFromWindow(mEdtNick.getWindowToken(), 0);
	        		createId(mEdtNick.getText().toString().trim());
	        	}
	        	
	        	break;
	        	
	        case R.id.btn_request_share:
	        	if (mPushClientid != null && mPushClientid.length() > 0) {
	        		
	        		// Share requests stop at 5 friends, counted from the rows currently displayed,
	        		// so the limit depends on the last fetched list.
	        		if (mLayoutFriend.getChildCount() >= 5) {
	        			Util.showToast(mActivity, R.string.PUSH_MSG13);
	        			return;
	        		}
	        		
	        		String friend_id = mEdtId2.getText().toString().trim();
	        		if (friend_id.length() == 0) {
	        			Util.showToast(mActivity, R.string.ValidationWarningPopup_28);
	        			mEdtId2.requestFocus();
	        			return;
	        		}
	        		imm.hideSoftInputFromWindow(mEdtId2.getWindowToken(), 0);
	        		// The text sent with the request is the localized PUSH_MSG05 string.
	        		requestFriend(friend_id, mActivity.getResources().getString(R.string.PUSH_MSG05));
	        	} else {
	        		Util.showToast(mActivity, R.string.PUSH_MSG19);
	        	}
	        	
	        	break;
	        	
	        case R.id.btn_myaccount:
	        	mLayoutOpen[0].setVisibility(mLayoutOpen[0].getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	        	checkBtnOpen();
	        	break;
	        	
	        case R.id.btn_friendaccount:
	        	if (mPushClientid != null && mPushClientid.length() > 0) {
	        		mLayoutOpen[1].setVisibility(mLayoutOpen[1].getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	        	} else {
	        		Util.showToast(mActivity, R.string.PUSH_MSG19);
	        	}
	        	checkBtnOpen();
	        	
	        	break;
	        	
	        case R.id.btn_friendlist:
        		// Closing the friend panel is immediate, but opening it goes through the server;
        		// the id-4 reply shows it only if there is at least one friend.
        		if (mLayoutOpen[2].getVisibility() == View.VISIBLE) {
        			mLayoutOpen[2].setVisibility(View.GONE);
        			mBtnOpen[2].setSelected(false);
        		} else {
		        	if (mPushClientid != null && mPushClientid.length() > 0) {
		        		requestFriendlist();
		        	} else {
		        		Util.showToast(mActivity, R.string.PUSH_MSG19);
		        	}
        		}
	        	break;
		}
	}
	
	@Override
	protected void Refresh() {
		requestFriendlist();
	}

	// 친구 리스트 요청
	private void requestFriendlist() {
		try {
			PushService service = new PushService(mApp);
			service.addParam("user_id", mPushClientid);
			// Request failures here, and in deleteId, requestFriend and deleteFriend, are silently
			// dropped.
			service.execute(4, this);
		} catch (Exception e) {}
	}
	
	// 신규 사용자 계정 생성 요청
	private void createId(String nickname) {
		try {
			PushService service = new PushService(mApp);
			service.addParam("name", nickname);
			service.execute(0, this);
		} catch (Exception e) { // 생성 요청 실패
			Util.log(e.toString());
		}
	}
	
	// 사용자 계정 삭제 요청
	private void deleteId() {
		try {
			PushService service = new PushService(mApp);
			service.addParam("user_id", mPushClientid);
			service.execute(1, this);
		} catch (Exception e) {}
	}
	
	// 친구 공유 요청
	private void requestFriend(String id, String message) {
		try {
			PushService service = new PushService(mApp);
			service.addParam("user_id", mPushClientid);
			service.addParam("friend_id", id);
			service.addParam("message", message);
			service.execute(2, this);
		} catch (Exception e) {}
	}
	
	// 친구 관계 해지 확인 후 요청
	View.OnClickListener listener = 
		new View.OnClickListener() { public void onClick(View v) {
			final String fid = (String) v.getTag();
			DialogYesNo dialog = DialogYesNo.newInstance(R.string.PUSH_MSG06);
        	dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
				@Override
				public void onDialogFinish(BaseDialog dialog, Object result) {
					String jsonReturn = (String) result;
					if ("true".equals(jsonReturn)) {
						deleteFriend(fid);
					}
				}
			});
        	dialog.show(mActivity.getFragmentManager(), "dialog");
		}
	};
	
	// 친구 관계 해지 요청
	private void deleteFriend(String id) {
		try {
			// Stored before sending because the reply carries only status; a second unfriend sent
			// before the first reply overwrites it.
			mSelectedId = id;
			PushService service = new PushService(mApp);
			service.addParam("user_id", mPushClientid);
			service.addParam("friend_id", id);
			service.execute(5, this);
		} catch (Exception e) {}
	}

	@Override
	public void onComplete(int id, String res) {
		// A null reply changes the screen only for the friend-list request, where the friend panel
		// is hidden.
		if (res == null) {
			if (id == 4) {
				mLayoutOpen[2].setVisibility(View.GONE);
			}
			return;
		}
		
		Hashtable<String, String> result = Util.toHashtable(res);
		
		if (result != null && result.get("status") != null) {
			switch (id) {
			case 0: // 생성 요청 결과
				if (result.get("status").equals("completed")) { // 정상적으로 생성
					// On success the new id and name from the reply's user object go into the
					// field, mPushClientid and both preferences, and the friend panels open.
					Hashtable<String, String> user = Util.toHashtable(res, "user");
					
					mEdtId.setText(user.get("id"));
					mPushClientid = user.get("id");
					mEdtNick.setEnabled(false);
					mBtnCreateId.setText(R.string.PUSH_DELETE);
					mLayoutOpen[1].setVisibility(View.VISIBLE);
					mLayoutOpen[2].setVisibility(View.VISIBLE);
					
					Util.setPreference(mActivity, "push_clientid", mPushClientid);
					Util.setPreference(mActivity, "push_nickname", user.get("name"));
					Util.showToast(mActivity, R.string.ValidationWarningPopup_24);
					
				} else { // 생성 요청시 오류
					Util.showToast(mActivity, R.string.ValidationWarningPopup_25);
				}
				
				checkBtnOpen();
				break;
			case 1: // 삭제 요청 결과
				if (result.get("status").equals("completed")) { // 정상적으로 삭제
					// Clearing the id to null, the preferences to "" and push_on to false returns
					// the screen to the no-account state.
					mPushClientid = null;
					Util.setPreference(mActivity, "push_on", false);
					Util.setPreference(mActivity, "push_clientid", "");
					Util.setPreference(mActivity, "push_nickname", "");
					mEdtId.setText("");
					mEdtNick.setText("");
					mEdtNick.setEnabled(true);
					
					mLayoutFriend.removeAllViews();
					
					mBtnCreateId.setText(R.string.PUSH_REQUEST);
					mLayoutOpen[1].setVisibility(View.GONE);
					mLayoutOpen[2].setVisibility(View.GONE);
					
					Util.showToast(mActivity, R.string.ValidationWarningPopup_26);
					
				} else { // 삭제 요청시 오류
					Util.showToast(mActivity, R.string.ValidationWarningPopup_27);
				}
				checkBtnOpen();
				break;
				
			case 2: // 친구 공유 요청 결과
				// Status maps to messages: completed sent, duplicated already requested, self is
				// the user's own id, anything else a generic failure.
				if (result.get("status").equals("completed")) {
					Util.showToast(mActivity, R.string.PUSH_MSG05);
				} else if (result.get("status").equals("duplicated")) {
					Util.showToast(mActivity, R.string.PUSH_MSG15);
				} else if (result.get("status").equals("self")) {
					Util.showToast(mActivity, R.string.PUSH_MSG16);
				} else {
					Util.showToast(mActivity, R.string.PUSH_MSG12);
				}
				checkBtnOpen();
				break;
				
			case 4: // 친구 리스트 요청 완료
				// Rows are always rebuilt from scratch so repeated fetches never duplicate
				// friends.
				mLayoutFriend.removeAllViews();
				ArrayList<Hashtable<String, String>> friends = Util.toArrayList(res, "friends");
				if (friends != null && friends.size() > 0) {
					for (int i = 0; i < friends.size(); i++) {
						FriendListView friendView = new FriendListView(mActivity, mContentsParams, friends.get(i), listener);
						mLayoutFriend.addView(friendView);
					}
					mLayoutOpen[2].setVisibility(View.VISIBLE);
				} else {
					mLayoutOpen[2].setVisibility(View.GONE);
					Util.showToast(mActivity, R.string.NODATA_FRIENDS);
				}
				
				checkBtnOpen();
				break;
				
			case 5: // 친구 관계 해지 요청 완료
				if (result.get("status").equals("completed")) { // 친구 관계 해지 성공
					Util.showToast(mActivity, R.string.PUSH_MSG07);
					// Only the first row whose friend id matches mSelectedId is removed, and the
					// panel hides once no rows remain.
					for (int i = 0 ; i < mLayoutFriend.getChildCount() ; i++) {
						FriendListView friendView = (FriendListView) mLayoutFriend.getChildAt(i);
						if (friendView.getFriendId().equals(mSelectedId)) {
							mLayoutFriend.removeViewAt(i);
							break;
						}
					}
					if (mLayoutFriend.getChildCount() == 0) {
						mLayoutOpen[2].setVisibility(View.GONE);
					}
				} else { // 친구 관계 해지 실패
					Util.showToast(mActivity, R.string.PUSH_MSG11);
				}
				checkBtnOpen();
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * The friend-list button is forced unselected when there are no friend rows, even if its panel
	 * is visible.
	 */
	void checkBtnOpen() {
		for (int i = 0 ; i < 3 ; i++) {
			mBtnOpen[i].setSelected(mLayoutOpen[i].getVisibility() == View.VISIBLE);
		}
		if (mLayoutFriend.getChildCount() == 0) {
			mBtnOpen[2].setSelected(false);
		}
	}
}
