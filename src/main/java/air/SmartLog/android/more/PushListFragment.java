/*
 * Shows the push-notification list, grouped by sender. When the view is created, it sends a server
 * request with id 8, then reads stored messages from the local database and shows them. The server
 * result arrives in onComplete, where each entry is normalized, inserted into the database and the
 * list rebuilt through Refresh. Delete buttons carry tags: a String tag belongs to a sender header
 * and an Integer tag to a single message. Either delete confirms with a dialog, then requeries the
 * database and rebuilds the list.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.PushHeaderListAdapter;
import air.SmartLog.android.adapter.PushListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.PushMessage;
import air.SmartLog.android.dialog.DialogYesNo;
import air.SmartLog.android.http.PushService;
import air.SmartLog.android.util.Util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

/*
 * 공유/알림 > 알림 리스트 관리를 담당
 *
 */
public class PushListFragment extends BaseContainerFragment implements View.OnClickListener, PushService.OnCompleteListener  {
	private ListView 		    mListPush;
    private PushHeaderListAdapter mPushAdapter;
	private DBProc 				mDb;
	private TextView 			mTxtNodata;



    /**
     * Passed to PushHeaderListAdapter for sender headers. The tag is cast to String and given to
     * the String overload of deletePush. The list is reloaded and the toast shown only when the
     * dialog returns "true" and deletePush reports more than zero.
     */
    View.OnClickListener user_delete =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() != null){
                final String friend_id = (String) v.getTag();
                final DialogYesNo dialog = DialogYesNo.newInstance(R.string.PUSH_MSG08);
                dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                    @Override
                    public void onDialogFinish(BaseDialog baseDialog, Object object) {
                        String jsonReturn = (String) object;
                        if ("true".equals(jsonReturn)) {
                            if (mDb.deletePush(friend_id) > 0) {
                                ArrayList<PushMessage> push = mDb.queryPush();
                                setList(push);
                                Util.showToast(mActivity, R.string.PUSH_MSG10);
                            }
                        }
                    }
                });
                dialog.show(mActivity.getFragmentManager(), "dialog");
            }
        }
    };

    /**
     * Passed to every PushListAdapter for message rows. The tag is cast to Integer, so a
     * non-Integer tag throws ClassCastException, and it goes to the int overload of deletePush.
     */
    View.OnClickListener msg_delete =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() != null) {
                final int idx = (Integer) v.getTag();
                final DialogYesNo dialog = DialogYesNo.newInstance(R.string.PUSH_MSG09);
                dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                    @Override
                    public void onDialogFinish(BaseDialog baseDialog, Object object) {
                        String jsonReturn = (String) object;
                        if ("true".equals(jsonReturn)) {
                            if (mDb.deletePush(idx) > 0) {
                                ArrayList<PushMessage> push = mDb.queryPush();
                                setList(push);
                                Util.showToast(mActivity, R.string.PUSH_MSG10);
                            }
                        }
                    }
                });
                dialog.show(mActivity.getFragmentManager(), "dialog");
            }
        }
    };

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_pushlist, container, false);
		
		// Returning true consumes every touch event that reaches the root layout.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Must come before requestPushList and setList, since both the result handler and the list
		// reload read mDb.
		mDb = mApp.getDatabase();
		
		// Opens a progress indicator that onComplete closes.
		requestPushList(); // 푸쉬 확인을 위해 웹서버에 요청
		
		initView(layout);

		// Shows what is already stored locally; server entries are added to the list later, from
		// onComplete.
		ArrayList<PushMessage> push = mDb.queryPush(); // 로컬 DB에서 알림 리스트 읽기
		setList(push);
		
		return layout;
	}
	
	private void initView(LinearLayout layout) {
		layout.findViewById(R.id.btn_back).setOnClickListener(this);
		
		mListPush = (ListView) layout.findViewById(R.id.list_push);
		mTxtNodata = (TextView) layout.findViewById(R.id.txt_nodata);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	        case R.id.btn_back: // 이전 버튼
	        	backFragment();
	        	break;
		}
	}
	
	@Override
	protected void Refresh() {
		ArrayList<PushMessage> push = mDb.queryPush(); // 로컬 DB에서 알림 리스트 조회
		setList(push);
	}

	//푸쉬 메시지 리스트 셋팅
	private void setList(ArrayList<PushMessage> list) {

        // Clears the previous sections so deleted or old rows do not remain. On an empty list the
        // cleared adapter is kept, and its count decides whether the no-data text shows.
        if (mPushAdapter != null) {
            mPushAdapter.clear();
        }

        if (list != null && list.size() > 0) {

            mListPush.setVisibility(View.VISIBLE);
            //연속된 같은 from_id 의 메시지를 하나의 섹션으로 묶어 사용자별로 출력한다.
            mPushAdapter = new PushHeaderListAdapter(mActivity, user_delete);

            PushMessage tmp_user = null;
            ArrayList<PushMessage> tmp_list = null;
            for(int i = 0 ; i < list.size() ; i++){
                PushMessage msg = list.get(i);

                // Only consecutive messages are grouped, and nothing is sorted. For from_id
                // sequence A, A, B, A this yields three sections: A with two rows, B with one, A
                // with one. Each header is the first message of its run.
                if(tmp_user == null || !msg.from_id.equals(tmp_user.from_id)){

                    //새로운 from_id 가 나오면 여태까지 모은 tmp_list 를 이전 사용자의 섹션으로 추가
                    if(tmp_list != null && tmp_list.size() > 0) {
                        PushListAdapter tmp_Adapter = new PushListAdapter(mActivity, R.layout.push_list_item, tmp_list, msg_delete);
                        mPushAdapter.addSection(tmp_user, tmp_Adapter);
                    }

                    //다시 초기화 하고.. 하나의 from_id 그룹 리스트를 모은다.
                    tmp_list = new ArrayList<PushMessage>();
                    tmp_user = msg;
                }

                tmp_list.add(msg);
            }

            // Flushes the last run, which the loop never adds because no later from_id change
            // follows it.
            if (tmp_user != null && tmp_list != null && tmp_list.size() > 0) {
                PushListAdapter tmp_Adapter = new PushListAdapter(mActivity, R.layout.push_list_item, tmp_list, msg_delete);
                mPushAdapter.addSection(tmp_user, tmp_Adapter);
            }
        }

        // If the very first call gets an empty list, mPushAdapter is still null, so the no-data
        // text shows and setAdapter receives null.
        if (mPushAdapter != null && mPushAdapter.getCount() > 0) {
            mListPush.setVisibility(View.VISIBLE);
            mTxtNodata.setVisibility(View.GONE);
        } else {
            mListPush.setVisibility(View.GONE);
            mTxtNodata.setVisibility(View.VISIBLE);
        }

        mListPush.setAdapter(mPushAdapter);
	}
	
//  서버의 알림 리스트 가져오기	
	private void requestPushList() {
		try {
			Util.showProgress(getActivity());
			PushService service = new PushService(mApp);
			// The stored client id is sent to the server as user_id.
			final String user_id = Util.getPreference(mActivity, "push_clientid");
			service.addParam("user_id", user_id);
			// 8 is the request id matched by the switch in onComplete.
			service.execute(8, this);
		} catch (Exception e) {
			e.getMessage();
		}
	}

	@Override
	public void onComplete(int id, String res) {
		Util.closeProgress();
		Hashtable<String, String> result = Util.toHashtable(res);
		
		// A response is dropped unless it parses and has a "status" key. The status value itself
		// is not checked.
		if (result != null && result.get("status") != null) {
			switch (id) {
			
				case 8: // 알림 리스트 요청 결과
					// Entries are read from the "glucoseData" array of the response.
					ArrayList<Hashtable<String, String>> pushList = Util.toArrayList(res, "glucoseData");
					if (pushList != null && pushList.size() > 0) {
						
						for (int i = 0; i < pushList.size(); i++) {
							PushMessage msg = new PushMessage();
							msg.glucose = pushList.get(i).get("glucose");
							msg.from_id = pushList.get(i).get("from_id");
							// Each field falls back to an alternative key: from for from_id, name
							// for from_name, and message for msg.
							if (msg.from_id == null) msg.from_id = pushList.get(i).get("from");
							msg.from_name = pushList.get(i).get("from_name");
							if (msg.from_name == null) msg.from_name = pushList.get(i).get("name");
							msg.createdate = pushList.get(i).get("datetime");
							// A missing datetime falls back to the current time, passed to
							// getDateTime in seconds.
							if (msg.createdate == null) msg.createdate = Util.getDateTime(mActivity, System.currentTimeMillis() / 1000);
							
							// Turns spaces into '+' so an offset written with a space can match
							// the Z in the parse pattern.
							msg.createdate = msg.createdate.replace(" ", "+");
							// The parsed value is multiplied by 1000 before formatting, so
							// getTimeMillis is treated as returning seconds.
							long createdate = Util.getTimeMillis(msg.createdate, "yyyy-MM-dd'T'HH:mm:ssZ")*1000;
							// Output is a date plus a 12-hour time with an AM/PM marker, in the
							// default locale and time zone.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd a hh:mm");
							msg.createdate = sdf.format(createdate);
							
							msg.message = pushList.get(i).get("msg");
							if (msg.message == null) msg.message = pushList.get(i).get("message");
							
							try {
								// Each entry is inserted and the list rebuilt one at a time. A
								// failure is logged and the loop goes on with the next entry.
								if (mDb != null) mDb.insertPush(msg);
								Refresh(); // 화면 갱신
							} catch (Exception e) {
								Util.log(e.getMessage());
							}
						}
					}		
					break;
					
				default:
					break;
			}
		}
	}
}
